/*
 * Checks XmlUtil's round trip of object graphs against Java serialization rules, and how it loads
 * XML written by older versions of classes. The first test builds one graph of primitives,
 * wrappers, escaped text, enums with bodies, class objects, arrays, collections with nulls and
 * cycles, shared references, custom writeObject and readObject hooks and a non-serializable
 * superclass, then checks the copy field by field. The second test edits the XML text so that
 * classes are missing, fields are unknown or renamed, or field types differ, and checks what
 * loads, what becomes null or is dropped, and what XmlDeserializerMapper does at each log level.
 */
package norvinia.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class XmlUtilTest {
	/**
	 * GREEN has a class body, so its runtime class is an anonymous subclass and its toString
	 * differs from its name; the copy must still be the same constant.
	 */
	enum Color { RED, GREEN { @Override public String toString() { return "g"; } } }

	/**
	 * A Date subclass with its own field; the copy must keep the subclass.
	 */
	static class Stamp extends Date {
		private static final long serialVersionUID = 1L;
		int extra;
	}

	/**
	 * Not Serializable, so its field is not written and the copy gets the initializer's 7 rather
	 * than the 8 set before writing.
	 */
	static class Base {
		int baseValue = 7;
	}

	static class Graph extends Base implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Static fields are not written: the value set to 0 before reading stays 0.
		 */
		static int staticValue;
		/**
		 * Transient, so the copy has 0 rather than the initializer's 5.
		 */
		transient int transientValue = 5;
		int i; Integer zero = 0; Boolean no = false; long l = -3; char c = 'x'; double d = 1.5;
		/**
		 * XML special characters, both quotes, a newline, a tab and a non-ASCII letter must
		 * survive escaping.
		 */
		String text = "< & \" ' \n \t é";
		/**
		 * The same constant reached twice through Object fields checks repeated references to an
		 * enum.
		 */
		Color color = Color.GREEN; Object colorAsObject = Color.RED; Object colorAgain = Color.RED;
		/**
		 * Class objects, one of them repeated, and an array class.
		 */
		Object type = String.class; Object typeAgain = String.class; Class<?> arrayType = int[].class;
		Date date = new Date(1000); Stamp stamp1 = new Stamp(), stamp2 = new Stamp(), stamp3 = new Stamp();
		int[] ints = {1, 2}; char[] chars = {'a', 'b'}; Object[] objects = {"s", null, String.class, String.class};
		ArrayList<Object> list = new ArrayList<Object>();
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		Graph self; Object shared = new ArrayList<String>(), sharedAgain = shared;
		File file = new File("/tmp/a b.txt");
		GregorianCalendar calendar = new GregorianCalendar(2024, 2, 15, 10, 30);
		Custom custom = new Custom();
		/**
		 * With number 0 no extra data is written, yet readObject must still run.
		 */
		Custom defaultCustom = new Custom(0, "");
		Bag bag = new Bag();
	}

	static class Named implements Serializable {
		private static final long serialVersionUID = 1L;
		String name = "n";
	}

	/**
	 * writeObject appends data after the default fields and readObject reads it back in the same
	 * order, asserting each value.
	 */
	static class Custom extends Named {
		private static final long serialVersionUID = 1L;
		int number = 4;
		transient String extra = "extra";
		transient boolean readRan;
		Custom() { }
		Custom(int number, String extra) { this.number = number; this.extra = extra; }

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			if (number != 0) {
				out.writeInt(number * 2);
				out.writeUTF(extra);
				out.writeObject(new int[] {number});
				// Values outside the signed ranges: 200 comes back through readByte as (byte) 200,
				// that is -56, 40000 through readShort as (short) 40000, that is -25536, and
				// write(200) through read() as 200.
				out.writeByte(200);
				out.writeShort(40000);
				out.write(200);
			}
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			readRan = true;
			if (number != 0) {
				assertEquals(number * 2, in.readInt());
				// extra is transient, so only this stream value restores "extra" in the copy.
				extra = in.readUTF();
				assertArrayEquals(new int[] {number}, (int[]) in.readObject());
				assertEquals((byte) 200, in.readByte());
				assertEquals((short) 40000, in.readShort());
				assertEquals(200, in.read());
			}
		}
	}

	/**
	 * Its writeObject writes only a list, yet the copy still holds its elements, because
	 * ArrayList's own level writes them under serialization rules.
	 */
	static class Bag extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
		transient Object data;

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeObject(new ArrayList<Object>(Arrays.asList("d")));
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			data = in.readObject();
		}
	}

	@Test
	public void objectGraphRoundTripsWithSerializationRules() {
		Graph graph = new Graph();
		// Set before writing and cleared before reading, to show that statics are not carried.
		Graph.staticValue = 9;
		graph.baseValue = 8;
		graph.self = graph;
		// The list holds itself at index 4, and again at 5 after the next line.
		graph.list.addAll(Arrays.asList(1, null, "two", Color.RED, graph.list));
		graph.list.add(graph.list);
		graph.map.put(null, "nullKey");
		graph.map.put("nullValue", null);
		graph.map.put(1, graph.ints);
		graph.bag.add(1);

		String xml = XmlUtil.objectToXmlString(graph);
		// Writing the same graph twice must give the same text.
		assertEquals(xml, XmlUtil.objectToXmlString(graph));
		// No line may begin with ">", so no tag is broken before its closing bracket.
		assertFalse(xml.contains("\n>"), xml);
		Graph.staticValue = 0;
		Graph copy = (Graph) XmlUtil.xmlStringToObject(xml);

		assertEquals(0, Graph.staticValue);
		assertEquals(0, copy.transientValue);
		assertEquals(7, copy.baseValue);
		assertEquals(Integer.valueOf(0), copy.zero);
		assertEquals(Boolean.FALSE, copy.no);
		assertEquals(-3, copy.l);
		assertEquals('x', copy.c);
		assertEquals(1.5, copy.d);
		assertEquals(graph.text, copy.text);
		assertSame(Color.GREEN, copy.color);
		assertSame(Color.RED, copy.colorAgain);
		assertSame(String.class, copy.typeAgain);
		assertSame(int[].class, copy.arrayType);
		assertEquals(graph.date, copy.date);
		assertEquals(Stamp.class, copy.stamp3.getClass());
		assertArrayEquals(graph.chars, copy.chars);
		assertArrayEquals(graph.objects, copy.objects);
		assertSame(copy, copy.self);
		assertSame(copy.shared, copy.sharedAgain);
		// The cycle comes back as identity: element 4 is the copy's own list.
		assertSame(copy.list, copy.list.get(4));
		assertEquals(Arrays.asList(1, null, "two", Color.RED), copy.list.subList(0, 4));
		assertEquals("nullKey", copy.map.get(null));
		assertArrayEquals(graph.ints, (int[]) copy.map.get(1));
		assertEquals(graph.file, copy.file);
		assertEquals(graph.calendar, copy.calendar);
		assertEquals("extra", copy.custom.extra);
		assertEquals(true, copy.defaultCustom.readRan);
		assertEquals(Arrays.asList(1), copy.bag);
		assertEquals(Arrays.asList("d"), copy.bag.data);
	}

	static class Plugin implements Serializable {
		private static final long serialVersionUID = 1L;
		int power = 5;

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
		}
	}

	/**
	 * One Plugin is reached through an Object array, an Object field, a Plugin array and map keys
	 * and values, so renaming its class shows how each kind of place handles a missing class.
	 */
	static class Holder implements Serializable {
		private static final long serialVersionUID = 1L;
		Object[] elements = {"s0", new Plugin(), "s2", null, "s4", null};
		Object first = elements[1];
		Plugin[] plugins = {(Plugin) first, null};
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		int after = 4;
	}

	static class Old implements Serializable {
		private static final long serialVersionUID = 1L;
		int kind = 2, flag = 2, after = 4;
	}

	static class New implements Serializable {
		private static final long serialVersionUID = 1L;
		Color kind;
		boolean flag;
		int after;
	}

	static class Settings implements Serializable {
		private static final long serialVersionUID = 1L;
		int kept = 3;
		String renamed = "x";
		int after = 4;
	}

	static class Labeled extends ArrayList<String> {
		private static final long serialVersionUID = 1L;
		String label = "L";
		Plugin old = new Plugin();
	}

	static class Twice implements Serializable {
		private static final long serialVersionUID = 1L;
		Plugin part = new Plugin();
		transient Object again;

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			out.writeObject(part);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			again = in.readObject();
		}
	}

	@Test
	public void olderFileLoadsTolerantly() {
		Holder holder = new Holder();
		holder.elements[5] = holder.first;
		holder.map.put(new Plugin(), "five");
		holder.map.put("six", 6);
		holder.map.put("seven", new Plugin());
		holder.map.put(holder.first, "eight");
		holder.map.put("nine", holder.first);
		String holderXml = XmlUtil.objectToXmlString(holder);
		// Nested class names contain "$", so this renames Plugin to a class that does not exist; a
		// field of an unknown superclass is also inserted before elements.
		String removed = holderXml.replace("$Plugin", "$Removed")
				.replace("<Field name=\"elements\"", "<Field superClass=\"no.such.Base\" name=\"x\" class=\"int\" value=\"1\" />\n<Field name=\"elements\"");
		Holder loaded = (Holder) XmlUtil.xmlStringToObject(removed);
		// Instances of the missing class, and later references to them, become null.
		assertArrayEquals(new Object[] {"s0", null, "s2", null, "s4", null}, loaded.elements);
		assertNull(loaded.first);
		// The array whose component type is missing is null as a whole.
		assertNull(loaded.plugins);
		// Entries with a missing-class key or value are dropped: five, seven, eight and nine go
		// and only six remains.
		assertEquals(Collections.singletonMap("six", 6), loaded.map);
		assertEquals(4, loaded.after);
		// When the root's class is missing the whole result is null.
		assertNull(XmlUtil.xmlStringToObject(holderXml.replace("$Holder", "$Removed")));
		Labeled labeled = new Labeled();
		labeled.add("one");
		labeled.add("two");
		// An unknown field of an ArrayList subclass is skipped while its other field and its
		// elements still load.
		Labeled list = (Labeled) XmlUtil.xmlStringToObject(XmlUtil.objectToXmlString(labeled).replace("name=\"old\"", "name=\"removedField\""));
		assertEquals("L", list.label);
		assertEquals(Arrays.asList("one", "two"), list);
		// The Plugin is written by the default fields and again by writeObject; with its class
		// missing, both reads give null.
		Twice twice = (Twice) XmlUtil.xmlStringToObject(XmlUtil.objectToXmlString(new Twice()).replace("$Plugin", "$Removed"));
		assertNull(twice.part);
		assertNull(twice.again);

		String xml = XmlUtil.objectToXmlString(new Settings());
		// The renamed field keeps no value and the copy has null, not "x"; an inserted field whose
		// object has an unknown class is skipped.
		String oldXml = xml.replace("name=\"renamed\"", "name=\"gone\"")
				.replace("<Field name=\"kept\"", "<Field name=\"lost\" class=\"java.lang.Object\">\n<Object class=\"no.such.Cls\"><NullElement /></Object></Field>\n<Field name=\"kept\"");
		Settings settings = (Settings) XmlUtil.xmlStringToObject(oldXml);
		assertEquals(3, settings.kept);
		assertNull(settings.renamed);
		assertEquals(4, settings.after);

		// Two Old objects are read as New, where kind changes from int to Color and flag from int
		// to boolean while after stays int.
		String changed = XmlUtil.objectToXmlString(new Old[] {new Old(), new Old()}).replace("$Old", "$New");
		// The log level and System.out are global, so both are saved and restored in finally.
		XmlDeserializerMapper.LogLevel old = XmlDeserializerMapper.fieldTypeMismatchLogLevel;
		PrintStream out = System.out;
		try {
			for (XmlDeserializerMapper.LogLevel level : XmlDeserializerMapper.LogLevel.values()) {
				XmlDeserializerMapper.fieldTypeMismatchLogLevel = level;
				if (level == XmlDeserializerMapper.LogLevel.ERROR) {
					// At ERROR a type mismatch throws.
					assertThrows(RuntimeException.class, () -> XmlUtil.xmlStringToObject(changed));
					continue;
				}
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				System.setOut(new PrintStream(printed));
				New[] news = (New[]) XmlUtil.xmlStringToObject(changed);
				System.setOut(out);
				assertNull(news[1].kind);
				assertEquals(4, news[1].after);
				// At INFO each of the two objects reports kind and flag, 2 × 2 = 4 lines; other
				// levels print none; occurrences are counted as split pieces minus one.
				assertEquals(level == XmlDeserializerMapper.LogLevel.INFO ? 4 : 0, printed.toString().split("Info: Field").length - 1);
			}
		} finally {
			XmlDeserializerMapper.fieldTypeMismatchLogLevel = old;
			System.setOut(out);
		}
	}
}
