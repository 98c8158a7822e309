/*
 * Serves a class's own readObject method from values already taken out of the document. Field
 * assignments arrive as a list of Update entries that defaultReadObject or readFields hands to the
 * deserializer once. Every other read takes the next SpecialHandlingData value in list order.
 * Because one index is shared by all typed reads, calls must match the order and types of the
 * stored values. A wrong type throws ClassCastException, reading past the end throws EOFException,
 * and checkAllDataRead reports any values left over.
 */
package norvinia.xml;

import norvinia.xml.XmlDeserializer.SpecialHandlingData;
import norvinia.xml.XmlDeserializer.Update;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

/**
 * The mirror of XmlObjectOutputStream: gives a class's own readObject method the fields and the
 * Data elements that its writeObject method wrote, in the same order.
 */
public class XmlObjectInputStream extends ObjectInputStream
{
	private XmlDeserializer xmlDeserializer;
	private ArrayList<Update> updates;
	private ArrayList<SpecialHandlingData> datas;
	/**
	 * Position of the next value in datas, shared by every read method and by read() and
	 * checkAllDataRead.
	 */
	private int dataIndex;
	/**
	 * Set the first time the fields are read, so the updates are never executed twice.
	 */
	private boolean fieldsRead;

	/**
	 * The no-argument super constructor makes ObjectInputStream route readObject calls to
	 * readObjectOverride.
	 */
	protected XmlObjectInputStream(XmlDeserializer xmlDeserializer, ArrayList<Update> updates, ArrayList<SpecialHandlingData> datas) throws IOException
	{
		this.xmlDeserializer = xmlDeserializer;
		this.updates = updates;
		this.datas = datas;
	}

	/**
	 * Throws when the readObject method left written Data elements unread.
	 */
	public void checkAllDataRead()
	{
		if (dataIndex < datas.size())
		{
			throw new RuntimeException("Not all data read, " + dataIndex + " of " + datas.size() + ": " + datas);
		}
	}

	private Object nextData() throws IOException
	{
		if (dataIndex >= datas.size())
		{
			throw new EOFException("No more data, " + datas.size() + " read");
		}
		// The index moves past the value, so each value is handed out exactly once.
		return datas.get(dataIndex++).value;
	}

	@Override
	public void defaultReadObject() throws IOException
	{
		if (fieldsRead)
		{
			throw new RuntimeException("Fields have already been read");
		}
		// The flag is set before the updates run, so a second call throws even if the first one
		// failed partway.
		fieldsRead = true;
		xmlDeserializer.executeUpdates(updates);
	}

	@Override
	public GetField readFields() throws IOException
	{
		// The updates are executed first. The returned GetField then reads each value back from
		// the update's object by reflection, not from the document.
		defaultReadObject();
		return new GetField()
		{
			private Update findUpdate(String name)
			{
				for (Update update : updates)
				{
					// Updates with a null field are skipped, and the first update whose field name
					// matches is returned.
					if (update.field != null && update.field.getName().equals(name))
					{
						return update;
					}
				}
				return null;
			}

			private Object get(String name)
			{
				Update update = findUpdate(name);
				try
				{
					return update.field.get(update.object);
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
			}

			@Override
			public ObjectStreamClass getObjectStreamClass()
			{
				// The class comes from the first update's object; with no updates there is no
				// object, so the result is null.
				return updates.isEmpty() ? null : ObjectStreamClass.lookupAny(updates.get(0).object.getClass());
			}

			@Override
			public boolean defaulted(String name)
			{
				// A name that no update carries counts as defaulted, so each typed get returns the
				// caller's default for it.
				return findUpdate(name) == null;
			}

			@Override
			public boolean get(String name, boolean value)
			{
				return defaulted(name) ? value : (Boolean) get(name);
			}

			@Override
			public byte get(String name, byte value)
			{
				return defaulted(name) ? value : (Byte) get(name);
			}

			@Override
			public char get(String name, char value)
			{
				return defaulted(name) ? value : (Character) get(name);
			}

			@Override
			public short get(String name, short value)
			{
				return defaulted(name) ? value : (Short) get(name);
			}

			@Override
			public int get(String name, int value)
			{
				return defaulted(name) ? value : (Integer) get(name);
			}

			@Override
			public long get(String name, long value)
			{
				return defaulted(name) ? value : (Long) get(name);
			}

			@Override
			public float get(String name, float value)
			{
				return defaulted(name) ? value : (Float) get(name);
			}

			@Override
			public double get(String name, double value)
			{
				return defaulted(name) ? value : (Double) get(name);
			}

			@Override
			public Object get(String name, Object value)
			{
				return defaulted(name) ? value : get(name);
			}
		};
	}

	@Override
	protected Object readObjectOverride() throws IOException
	{
		// Because of the no-argument super constructor, readObject calls arrive here and simply
		// take the next stored value.
		return nextData();
	}

	@Override
	public int read() throws IOException
	{
		// -1 is returned only when no values remain; otherwise the next value must be a Byte,
		// because it goes through readUnsignedByte.
		if (dataIndex >= datas.size())
		{
			return -1;
		}
		return readUnsignedByte();
	}

	@Override
	public int read(byte[] byteArray, int offset, int length) throws IOException
	{
		// One stored byte array serves one whole bulk read. For a 10-byte array and length 4, four
		// bytes are copied and 4 is returned; the other six are dropped, not kept for the next
		// read.
		byte[] data = (byte[]) nextData();
		System.arraycopy(data, 0, byteArray, offset, Math.min(length, data.length));
		return Math.min(length, data.length);
	}

	@Override
	public void readFully(byte[] byteArray) throws IOException
	{
		readFully(byteArray, 0, byteArray.length);
	}

	@Override
	public void readFully(byte[] byteArray, int offset, int length) throws IOException
	{
		// A stored array shorter than the request fails here: 3 stored bytes for length 5 gives 3
		// from read, then EOFException.
		if (read(byteArray, offset, length) < length)
		{
			throw new EOFException("Fewer bytes written than " + length);
		}
	}

	@Override
	public boolean readBoolean() throws IOException
	{
		return (Boolean) nextData();
	}

	@Override
	public byte readByte() throws IOException
	{
		return (Byte) nextData();
	}

	@Override
	public int readUnsignedByte() throws IOException
	{
		// The mask removes the sign, so a stored byte of -1 gives 255.
		return readByte() & 0xff;
	}

	@Override
	public char readChar() throws IOException
	{
		return (Character) nextData();
	}

	@Override
	public short readShort() throws IOException
	{
		return (Short) nextData();
	}

	@Override
	public int readUnsignedShort() throws IOException
	{
		// The mask removes the sign, so a stored short of -1 gives 65535.
		return readShort() & 0xffff;
	}

	@Override
	public int readInt() throws IOException
	{
		return (Integer) nextData();
	}

	@Override
	public long readLong() throws IOException
	{
		return (Long) nextData();
	}

	@Override
	public float readFloat() throws IOException
	{
		return (Float) nextData();
	}

	@Override
	public double readDouble() throws IOException
	{
		return (Double) nextData();
	}

	@Override
	public String readUTF() throws IOException
	{
		return (String) nextData();
	}
}
