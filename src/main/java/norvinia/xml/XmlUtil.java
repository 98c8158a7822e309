/*
 * Escapes text for XML and wraps the serializer and deserializer as single calls between
 * Serializable objects and XML strings or files. Each call uses a fresh XmlSerializer or
 * XmlDeserializer, so no state is shared between conversions.
 */
package norvinia.xml;

import norvinia.FileUtil;

import java.io.Serializable;

public class XmlUtil {

	/**
	 * Escapes &amp; &lt; &gt; &quot; and ' (as &amp;apos;) for element text and attribute values.
	 */
	public static String encodeXmlString(String string) {
		StringBuilder sb = new StringBuilder(string.length());
		for (int i=0; i<string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			// Any other character, including control characters, is copied unchanged.
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String objectToXmlString(Serializable object) {
		return new XmlSerializer().objectToXmlString(object);
	}

	public static Serializable xmlStringToObject(String xmlString) {
		XmlDeserializer xmlDeserializer = new XmlDeserializer();
		xmlDeserializer.parseString(xmlString);
		return xmlDeserializer.getResultObject();
	}

	public static void objectToXmlFile(String fileName, Serializable object) {
		// The XML text is written to the file in UTF-8.
		FileUtil.writeFile(fileName, objectToXmlString(object), false, "UTF-8");
	}

	public static Serializable xmlFileToObject(String fileName) {
		XmlDeserializer xmlDeserializer = new XmlDeserializer();
		xmlDeserializer.parseFile(fileName);
		return xmlDeserializer.getResultObject();
	}
}
