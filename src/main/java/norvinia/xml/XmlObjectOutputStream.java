/*
 * Turns the calls of a class's custom writeObject method into XML text instead of bytes, appending
 * it through an XmlSerializer. The stream holds one object, its class, its field list and its
 * nesting level. defaultWriteObject hands the fields to the serializer, and each primitive,
 * byte-array or object write emits one Data element. Before the first payload, the object's start
 * tag is ended and a SpecialHandling element naming specialHandlingClass is opened. The flags
 * tagClosed and specialHandlingAdded ensure each of these pieces is emitted once, and
 * completeOutput returns the closing text.
 */
package norvinia.xml;

import norvinia.ReflectionUtil;
import norvinia.StringUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class XmlObjectOutputStream extends ObjectOutputStream
{
	/**
	 * The implicit no-argument ObjectOutputStream constructor runs first and puts the stream in
	 * override mode, so writeObject is routed to writeObjectOverride.
	 */
	protected XmlObjectOutputStream(XmlSerializer xmlSerializer, Object object, Class<? extends Object> objectClass, ArrayList<XmlSerializer.FieldData> fields, int level, boolean tagClosed, Class<?> specialHandlingClass) throws IOException, SecurityException
	{
		this.xmlSerializer = xmlSerializer;
		this.object = object;
		this.clazz = objectClass;
		this.fields = fields;
		this.level = level;
		this.tagClosed = tagClosed;
		this.specialHandlingClass = specialHandlingClass;
	}

	/**
	 * Builds the prefix needed before the first payload and flips each flag as it is produced, so
	 * later calls return an empty string and the caller must emit the result. For example, with
	 * level 1 and the tag still open, it returns ">\n", then 8 spaces, then the SpecialHandling
	 * start tag.
	 */
	private String getCloseTagString()
	{
		String string = "";
		if (!tagClosed)
		{
			tagClosed = true;
			string += ">\n";
		}
		if (!specialHandlingAdded)
		{
			specialHandlingAdded = true;
			String indent = StringUtil.stringWithNumberOfChar((level + 1) * 4, ' ');
			String tagName = "SpecialHandling";
			string += indent + "<" + tagName;
			string += " class=\"";
			string += ReflectionUtil.classToClassNameInJavaSyntax(specialHandlingClass);
			string += "\">\n";
		}

		return string;
	}

	/**
	 * Closes the SpecialHandling element, opening it first when nothing was written, so the
	 * class's readObject method always runs on loading.
	 */
	public String completeOutput()
	{
		String indent = StringUtil.stringWithNumberOfChar((level + 1) * 4, ' ');
		// getCloseTagString is concatenated first, so an object with no writes still gets a
		// SpecialHandling element. Its indent matches the opening tag.
		return getCloseTagString() + indent + "</" + "SpecialHandling" + ">\n";
	}

	@Override
	public void defaultWriteObject() throws IOException
	{
		// Only one defaultWriteObject call is allowed per stream.
		if (fieldsWritten)
		{
			throw new RuntimeException("Fields have already been written");
		}
		fieldsWritten = true;
		// Kept so that tagClosed can be restored if the serializer reports that nothing was
		// written.
		boolean wasTagClosed = tagClosed;
		String closeTagString = getCloseTagString();
		try
		{
			// The prefix is passed along rather than written here, with a flag that is true when
			// it is empty. The returned flag replaces tagClosed.
			tagClosed = xmlSerializer.addFieldsToOutput(object, clazz, fields, level + 1, closeTagString.length() == 0, closeTagString);
			if (!tagClosed)
			{
				// Nothing was written, so the next write must emit the pending tag ending and the
				// SpecialHandling opening again.
				tagClosed = wasTagClosed;
				specialHandlingAdded = false;
			}
		}
		catch (IllegalArgumentException e)
		{
			// Reflection exceptions are wrapped as unchecked exceptions because the override may
			// only declare IOException.
			throw new RuntimeException(e);
		}
		catch (SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Emits one Data element at indent (level+2)*4, one step inside SpecialHandling. It uses one
	 * of four forms: null marker, reference to an existing id, attribute-only simple value, or
	 * nested object.
	 */
	private void writeData(Class<?> valueClass, Object value)
	{
		boolean isReference = false;
		// valueClass is null only when writeObjectOverride passes a null object, which skips the
		// id lookup.
		if (valueClass != null && XmlSerializerHelperUtil.shouldClassHaveAnId(valueClass))
		{
			if (xmlSerializer.objectMapContains(value))
			{
				isReference = true;
			}
			else
			// ! xmlSerializer.objectMapContains(value)
			{
				// Ids are given before any output for this value.
				xmlSerializer.giveIdsToObject(valueClass, value);
			}
		}
		// Computed on first use and cached, since level never changes.
		if (dataIndent == null)
		{
			dataIndent = StringUtil.stringWithNumberOfChar((level + 2) * 4, ' ');
		}
		xmlSerializer.addToOutput(getCloseTagString());
		xmlSerializer.addToOutput(dataIndent + "<" + "Data");
		if (value == null)
		{
			xmlSerializer.addToOutput(" ");
			xmlSerializer.addToOutput("dataObjectIsNull");
			xmlSerializer.addToOutput("=\"");
			xmlSerializer.addToOutput("true");
			xmlSerializer.addToOutput("\" />\n");
		}
		else if (isReference)
		{
			xmlSerializer.addToOutput(" ");
			xmlSerializer.addToOutput("reference");
			xmlSerializer.addToOutput("=\"");
			int id = xmlSerializer.objectMapGetId(value);
			xmlSerializer.addToOutput("" + id);
			xmlSerializer.addToOutput("\" />\n");
		}
		else if (XmlSerializerHelperUtil.isSimpleClass(valueClass))
		{
			xmlSerializer.addClassLengthValueAndId(valueClass, value);
			xmlSerializer.addToOutput(" />\n");
		}
		else
		{
			xmlSerializer.addToOutput(">\n");
			try
			{
				// Nested content goes one level deeper than the Data tag.
				xmlSerializer.addObjectToOutput(value, level + 3);
				xmlSerializer.addToOutput(dataIndent + "</" + "Data" + ">\n");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void write(byte[] byteArray) throws IOException
	{
		writeData(byte[].class, byteArray);
	}

	@Override
	public void write(byte[] byteArray, int offset, int length) throws IOException
	{
		// Only the requested slice is serialized, as a new byte array. An out-of-range offset or
		// length makes System.arraycopy throw.
		byte[] arrayCopy = new byte[length];
		System.arraycopy(byteArray, offset, arrayCopy, 0, length);
		writeData(byte[].class, arrayCopy);
	}

	@Override
	public void write(int value) throws IOException
	{
		// Keeps the low 8 bits, so 300 is stored as the byte 44.
		writeData(byte.class, (byte) value);
	}

	@Override
	public void writeInt(int value) throws IOException
	{
		writeData(int.class, value);
	}

	@Override
	public void writeChar(int value) throws IOException
	{
		// Keeps the low 16 bits of the int.
		writeData(char.class, (char) value);
	}

	@Override
	public void writeBytes(String string) throws IOException
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void writeByte(int value) throws IOException
	{
		writeData(byte.class, (byte) value);
	}

	@Override
	public void writeLong(long value) throws IOException
	{
		writeData(long.class, value);
	}

	@Override
	public void writeShort(int value) throws IOException
	{
		writeData(short.class, (short) value);
	}

	@Override
	public void writeUTF(String string) throws IOException
	{
		writeData(String.class, string);
	}

	@Override
	public void writeFloat(float value) throws IOException
	{
		writeData(float.class, value);
	}

	@Override
	public void writeBoolean(boolean value) throws IOException
	{
		writeData(boolean.class, value);
	}

	@Override
	public void writeChars(String string) throws IOException
	{
		// Stored the same way as writeUTF, as a single String value.
		writeData(String.class, string);
	}

	@Override
	public void writeDouble(double value) throws IOException
	{
		writeData(double.class, value);
	}

	@Override
	public void writeFields() throws IOException
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public PutField putFields() throws IOException
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void close() throws IOException
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void flush() throws IOException
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void useProtocolVersion(int version) throws IOException
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void reset() throws IOException
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void writeUnshared(Object obj) throws IOException
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	protected void writeObjectOverride(Object obj) throws IOException
	{
		if (obj == null)
		{
			writeData(null, null);
		}
		else
		{
			writeData(obj.getClass(), obj);
		}
	}

	private XmlSerializer xmlSerializer;
	private Object object;
	private Class<? extends Object> clazz;
	private ArrayList<XmlSerializer.FieldData> fields;
	/**
	 * Nesting depth of the object. Child indents are derived from it in steps of 4 spaces.
	 */
	private int level;
	/**
	 * False while the object's start tag still lacks its closing ">".
	 */
	private boolean tagClosed;
	private Class<?> specialHandlingClass;
	/**
	 * True once the SpecialHandling start tag has been produced.
	 */
	private boolean specialHandlingAdded;
	private boolean fieldsWritten;
	/**
	 * Cached indent string for Data elements.
	 */
	private String dataIndent;

}
