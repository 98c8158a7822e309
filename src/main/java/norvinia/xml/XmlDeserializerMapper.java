package norvinia.xml;

import norvinia.ReflectionUtil;

import java.lang.reflect.Field;

/**
 * Maps the class and field names of a document to the classes and fields of the running code.
 * A class or field that no longer exists gives null and a log line, so older files still load.
 */
public class XmlDeserializerMapper {
	public static enum LogLevel {
		ERROR,
		WARNING,
		INFO,
		IGNORE
	}

	/**
	 * What happens when a stored value no longer fits the type of its field: ERROR throws,
	 * WARNING and INFO log and skip the value, IGNORE skips it silently.
	 */
	public static LogLevel fieldTypeMismatchLogLevel = LogLevel.WARNING;

	public XmlDeserializerMapper(XmlDeserializer xmlDeserializer) {
	}

	public Class<?> loadClassWithLogLevel(String className) {
		Class<?> clazz = ReflectionUtil.loadClass(className, false);
		if (clazz == null)
			System.err.println("WARNING: Class \"" + className + "\" not found. Its data will not be loaded.");
		return clazz;
	}

	public Field findField(Class<?> clazz, String fieldName) {
		try {
			return clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			System.err.println("WARNING: Field \"" + fieldName + "\" not found in class \"" + ReflectionUtil.classToClassNameInJavaSyntax(clazz) + "\". Its data will not be loaded.");
			return null;
		}
	}
}
