/*
 * Shared constants and static classification helpers for an XML object serializer: element and
 * attribute names, a timestamp format, and predicates deciding whether a class is written as a
 * simple value, needs an id, or gets collection or map handling. Classification results are
 * memoized in static HashMaps keyed by Class and shared by every caller. A static initializer
 * opens the packages of several JDK classes for reflective access before any helper runs. The
 * hierarchy check walks superclasses through the cached per-class check, and the Serializable
 * search walks superclasses and interface graphs.
 */
package norvinia.xml;

import norvinia.ReflectionUtil;
import norvinia.StringUtil;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class XmlSerializerHelperUtil {
	public static final int XML_VERSION_NUMBER = 1;

	/**
	 * Pattern gives year-month-day, a literal T, hours, minutes, seconds, milliseconds and a
	 * numeric zone offset such as +0100.
	 */
	public static final SimpleDateFormat XML_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	public static final String TAG_OBJECT = "Object";
	public static final String TAG_FIELD = "Field";
	public static final String TAG_ENTRY = "Entry";
	public static final String TAG_NULL_ELEMENT = "NullElement";
	public static final String TAG_SPECIAL_HANDLING = "SpecialHandling";
	public static final String TAG_DATA = "Data";
	public static final String TAG_XML_SERIALIZER = "XmlSerializer";
	
	public static final String ATTRIBUTE_SERIAL_VERSION_UID = "serialVersionUID";
	public static final String ATTRIBUTE_SUPER_CLASS = "superClass";
	public static final String ATTRIBUTE_CLASS = "class";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_LENGTH = "length";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_REFERENCE = "reference";
	public static final String ATTRIBUTE_VALUE = "value";
	public static final String ATTRIBUTE_DATA_OBJECT_IS_NULL = "dataObjectIsNull";
	public static final String ATTRIBUTE_KEY_IS_NULL = "keyIsNull";
	public static final String ATTRIBUTE_KEY_PREFIX = "key";
	/**
	 * Each key-prefixed name is the key prefix followed by the base attribute name passed through
	 * StringUtil.firstCharUpperCase; the value-prefixed group below is built the same way, so map
	 * entries can carry class, length, id and reference metadata for both key and value.
	 */
	public static final String ATTRIBUTE_KEY_CLASS = ATTRIBUTE_KEY_PREFIX + StringUtil.firstCharUpperCase(ATTRIBUTE_CLASS);
	public static final String ATTRIBUTE_KEY_LENGTH = ATTRIBUTE_KEY_PREFIX + StringUtil.firstCharUpperCase(ATTRIBUTE_LENGTH);
	public static final String ATTRIBUTE_KEY_ID = ATTRIBUTE_KEY_PREFIX + StringUtil.firstCharUpperCase(ATTRIBUTE_ID);
	public static final String ATTRIBUTE_KEY_REFERENCE = ATTRIBUTE_KEY_PREFIX + StringUtil.firstCharUpperCase(ATTRIBUTE_REFERENCE);
	public static final String ATTRIBUTE_VALUE_IS_NULL = "valueIsNull";
	public static final String ATTRIBUTE_VALUE_PREFIX = "value";
	public static final String ATTRIBUTE_VALUE_CLASS = ATTRIBUTE_VALUE_PREFIX + StringUtil.firstCharUpperCase(ATTRIBUTE_CLASS);
	public static final String ATTRIBUTE_VALUE_LENGTH = ATTRIBUTE_VALUE_PREFIX + StringUtil.firstCharUpperCase(ATTRIBUTE_LENGTH);
	public static final String ATTRIBUTE_VALUE_ID = ATTRIBUTE_VALUE_PREFIX + StringUtil.firstCharUpperCase(ATTRIBUTE_ID);
	public static final String ATTRIBUTE_VALUE_REFERENCE = ATTRIBUTE_VALUE_PREFIX + StringUtil.firstCharUpperCase(ATTRIBUTE_REFERENCE);
	public static final String ATTRIBUTE_VALUE_TRUE = "true";
	public static final String ATTRIBUTE_VERSION = "version";

	/**
	 * Same string as the attribute, so one name identifies both the XML attribute and the static
	 * field that getSerialVersionUID reads.
	 */
	public static final String FIELD_NAME_SERIAL_VERSION_UID = ATTRIBUTE_SERIAL_VERSION_UID;
	/**
	 * Names of the Java serialization hooks that findReadMethod and findWriteMethod search for,
	 * with ObjectInputStream and ObjectOutputStream parameters respectively.
	 */
	public static final String METHOD_NAME_READ_OBJECT = "readObject";
	public static final String METHOD_NAME_WRITE_OBJECT = "writeObject";

	/**
	 * Text that enumArrayToString emits for a null array element.
	 */
	public static final String ENUM_NULL = "null";
	
	/**
	 * NONE means no special handling; COLLECTION and MAP mark java.util classes that have a no-arg
	 * constructor; NEVER_IN_HIERARCHY marks java.util classes without one and makes the hierarchy
	 * lookup answer NONE instead of looking at superclasses.
	 */
	static enum SpeciallyHandlingType {
		NONE,
		COLLECTION,
		MAP,
		NEVER_IN_HIERARCHY
	}

	/**
	 * Read by both uncached computations; because answers are cached per class, changing it later
	 * does not alter answers already stored for a class.
	 */
	public static boolean handleCollectionAndMapSpecially = true;

	/**
	 * The first cache holds the result for a class and its superclasses, the second the result for
	 * the class alone.
	 */
	private static Map<Class<?>, SpeciallyHandlingType> speciallyHandlingTypeForHierarchyCache = new HashMap<Class<?>, SpeciallyHandlingType>();
	private static Map<Class<?>, SpeciallyHandlingType> speciallyHandlingTypeCache = new HashMap<Class<?>, SpeciallyHandlingType>();

	
	static {
		// open the packages of these classes so that their private fields (for example in AbstractCollection,
		// AbstractList, AbstractMap, ...) can be set reflectively on Java 9 and later

		ReflectionUtil.openPackageForModuleAccess(ArrayList.class,				XmlSerializerHelperUtil.class);
		ReflectionUtil.openPackageForModuleAccess(HashMap.class,				XmlSerializerHelperUtil.class);
		ReflectionUtil.openPackageForModuleAccess(HashSet.class,				XmlSerializerHelperUtil.class);
		ReflectionUtil.openPackageForModuleAccess(LinkedHashMap.class,			XmlSerializerHelperUtil.class);
		ReflectionUtil.openPackageForModuleAccess(LinkedHashSet.class,			XmlSerializerHelperUtil.class);
		ReflectionUtil.openPackageForModuleAccess(File.class,					XmlSerializerHelperUtil.class);
	
		// Loaded by name because the class is internal to the JDK; its package is opened to
		// XmlSerializer.class rather than to this class.
		ReflectionUtil.openPackageForModuleAccess(ReflectionUtil.loadClass("sun.util.calendar.ZoneInfo"),				 XmlSerializer.class);
	}

	/**
	 * Example: a class outside java.util extending ArrayList yields NONE for itself, so the walk
	 * moves to ArrayList, which is in java.util, declares a no-arg constructor and is a
	 * Collection, giving COLLECTION; that answer is then cached for the subclass too.
	 */
	static SpeciallyHandlingType calculateSpeciallyHandlingTypeForHierarchy(Class<?> clazz) {
		SpeciallyHandlingType speciallyHandlingType = speciallyHandlingTypeForHierarchyCache.get(clazz);
		if (speciallyHandlingType == null) {
			speciallyHandlingType = calculateSpeciallyHandlingTypeForHierarchyUncached(clazz);
			speciallyHandlingTypeForHierarchyCache.put(clazz, speciallyHandlingType);
		}
		return speciallyHandlingType;
	}

	private static SpeciallyHandlingType calculateSpeciallyHandlingTypeForHierarchyUncached(Class<?> clazz) {
		if (!handleCollectionAndMapSpecially) {
			return SpeciallyHandlingType.NONE;
		}

		SpeciallyHandlingType speciallyHandlingType = calculateSpeciallyHandlingType(clazz);
		// A java.util class without a no-arg constructor ends the search here, so none of its
		// superclasses can make the hierarchy special.
		if (speciallyHandlingType == SpeciallyHandlingType.NEVER_IN_HIERARCHY) {
			return SpeciallyHandlingType.NONE;
		} else if (speciallyHandlingType != SpeciallyHandlingType.NONE) {
			return speciallyHandlingType;
		}
		
		Class<?> superClass = clazz.getSuperclass();
		// The walk stops below Object, so Object itself is never classified.
		if (superClass == Object.class) {
			return SpeciallyHandlingType.NONE;
		}
		
		return calculateSpeciallyHandlingTypeForHierarchy(superClass);
	}
	
	static SpeciallyHandlingType calculateSpeciallyHandlingType(Class<?> clazz) {
		SpeciallyHandlingType speciallyHandlingType = speciallyHandlingTypeCache.get(clazz);
		if (speciallyHandlingType == null) {
			speciallyHandlingType = calculateSpeciallyHandlingTypeUncached(clazz);
			speciallyHandlingTypeCache.put(clazz, speciallyHandlingType);
		}
		return speciallyHandlingType;
	}

	private static SpeciallyHandlingType calculateSpeciallyHandlingTypeUncached(Class<?> clazz) {
		if (!handleCollectionAndMapSpecially) {
			return SpeciallyHandlingType.NONE;
		}

		// Class.getPackage returns null for primitive, void and array types, which are therefore
		// never special.
		Package package_ = clazz.getPackage();
		if (package_ == null) {
			return SpeciallyHandlingType.NONE;
		}
		
		// A prefix test, so subpackages such as java.util.concurrent also pass.
		if (!package_.getName().startsWith("java.util")) {
			return SpeciallyHandlingType.NONE;
		}

		// The constructor check comes first; for example Arrays$ArrayList is a java.util
		// Collection but has only an array-taking constructor, so it becomes NEVER_IN_HIERARCHY
		// rather than COLLECTION.
		if (!hasClassADeclaredConstructor(clazz)) {
			return SpeciallyHandlingType.NEVER_IN_HIERARCHY;
		} else if (Collection.class.isAssignableFrom(clazz)) {
			return SpeciallyHandlingType.COLLECTION;
		} else if (Map.class.isAssignableFrom(clazz)) {
			return SpeciallyHandlingType.MAP;
		} else {
			return SpeciallyHandlingType.NONE;
		}
	}

	/**
	 * getDeclaredConstructor() with no arguments looks only for a no-arg constructor declared in
	 * this class itself, whatever its visibility; a SecurityException is rethrown unchecked.
	 */
	private static boolean hasClassADeclaredConstructor(Class<?> clazz) {
		try {
			clazz.getDeclaredConstructor();
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
	}
	
	static boolean shouldObjectHaveAnId(Object objectToWrite) {
		return shouldClassHaveAnId(objectToWrite.getClass());
	}
	
	/**
	 * Examples: an enum gives false; int gives false; Integer, String, Date and int[] give true;
	 * any class that is not simple, such as a user bean, gives true.
	 */
	static boolean shouldClassHaveAnId(Class<?> clazz) {
		if (ReflectionUtil.isClassEnum(clazz))
			return false;
		if (XmlSerializerHelperUtil.isSimpleClass(clazz)) {
			if (isSimpleLargeClass(clazz))
				return true;
			else if (isSimpleArray(clazz))
				return true;
			else
				return false;
		} else
			return true;
	}
	
	static boolean isObjectOfSimpleClass(Object objectToWrite) {
		// null is never treated as simple.
		if (objectToWrite == null) {
			return false;
		}
		Class<?> clazz = objectToWrite.getClass();
		return isSimpleClass(clazz);
	}
	
	private static Map<Class<?>, Boolean> isSimpleClassMap = new HashMap<Class<?>, Boolean>();

	static boolean isSimpleClass(Class<?> clazz) {
		Boolean isSimpleClassBoolean = isSimpleClassMap.get(clazz);
		if (isSimpleClassBoolean == null) {
			// Simple means primitives, their wrappers, Date, enums, String, Class, and arrays of
			// enums or of primitives other than char.
			isSimpleClassBoolean = isSimpleNonStringClass(clazz) || clazz == String.class || clazz == Character.class || clazz == char.class || clazz == Class.class || isSimpleArray(clazz);
			isSimpleClassMap.put(clazz, isSimpleClassBoolean);
		}
		return isSimpleClassBoolean;
	}

	/**
	 * Only arrays of enums or of primitives other than char qualify, so char[], Integer[] and
	 * String[] are not simple arrays.
	 */
	static boolean isSimpleArray(Class<?> clazz) {
		if (!clazz.isArray()) {
			return false;
		}
		Class<?> componentType = clazz.getComponentType();
		if (ReflectionUtil.isClassEnum(componentType)) {
			return true;
		}
		return isSimpleSmallNonStringClass(componentType);
	}

	private static boolean isSimpleNonStringClass(Class<?> clazz) {
		return isSimpleSmallNonStringClass(clazz) ||
			   isSimpleLargeNonStringClass(clazz); 
	}

	static boolean isSimpleSmallClass(Class<?> clazz) {
		// Adds char to the primitive set; isSimpleSmallNonStringClass alone excludes it.
		return clazz == char.class || isSimpleSmallNonStringClass(clazz);
	}

	private static boolean isSimpleSmallNonStringClass(Class<?> clazz) {
		return clazz == long.class || clazz == int.class || clazz == short.class || clazz == byte.class || clazz == boolean.class || clazz == double.class || clazz == float.class;
	}

	private static boolean isSimpleLargeClass(Class<?> clazz) {
		// Covers the boxed and reference-typed simple values: String, Character, the numeric and
		// Boolean wrappers, Date and enums.
		return clazz == String.class || clazz == Character.class || isSimpleLargeNonStringClass(clazz);
	}

	private static boolean isSimpleLargeNonStringClass(Class<?> clazz) {
		return clazz == Long.class || clazz == Integer.class || clazz == Short.class || clazz == Byte.class || clazz == Date.class || clazz == Boolean.class || clazz == Double.class || clazz == Float.class || ReflectionUtil.isClassEnum(clazz);
	}

	/**
	 * Joins items with a comma and a space, writing the null marker for null items; an empty array
	 * yields an empty string, and an array holding an item and then null yields that item's text
	 * followed by ", null".
	 */
	static String enumArrayToString(Object[] enumArray) {
		StringBuilder sb = new StringBuilder();
		for (Object enumItem: enumArray) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			if (enumItem == null) {
				sb.append(ENUM_NULL);
			} else {
				sb.append(ReflectionUtil.enumToStringUnsafe(enumItem));
			}
		}
		return sb.toString();
	}

	/**
	 * True for a zero numeric wrapper, the zero char and Boolean false; Double -0.0 also counts as
	 * zero because -0.0 == 0.0, while NaN, null and every other type give false.
	 */
	static boolean isSimpleClassDefaultValue(Object value) {
		if (value instanceof Long && (Long) value == 0) {
			return true;
		} else if (value instanceof Integer && (Integer) value == 0) {
			return true;
		} else if (value instanceof Short && (Short) value == 0) {
			return true;
		} else if (value instanceof Byte && (Byte) value == 0) {
			return true;
		} else if (value instanceof Character && (Character) value == 0) {
			return true;
		} else if (value instanceof Boolean && !(Boolean) value) {
			return true;
		} else if (value instanceof Double && (Double) value == 0.0) {
			return true;
		} else if (value instanceof Float && (Float) value == 0.0f) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * implements a home made <code>Class.isAssignableFrom(Class)</code>, as <code>long.class.isAssignableFrom(Long.class)</code>
	 * is false, for example
	 * 
	 * @param isAssignableFromClass the class/interface who's isAssignableFrom-method will be used
	 * 			- the base/super class/interface
	 * @param assignableToClass
	 * 			- the derived class/interface
	 * @return true if assignable, also when one class is the primitive and the other its wrapper
	 */
	public static boolean isAssignableFrom(Class<?> isAssignableFromClass, Class<?> assignableToClass) {
		boolean isAssignableFromResult = isAssignableFromClass.isAssignableFrom(assignableToClass);

		if (isAssignableFromResult) {
			return isAssignableFromResult;
		}

		// The swap puts the wrapper side first so one table of wrapper/primitive pairs serves both
		// argument orders; example: (long.class, Long.class) fails the JDK check, is swapped to
		// (Long.class, long.class) and returns true.
		if (isAssignableFromClass.isPrimitive() || assignableToClass.isPrimitive()) {
			if (isAssignableFromClass.isPrimitive()) {
				Class<?> tempClass = isAssignableFromClass;
				isAssignableFromClass = assignableToClass;
				assignableToClass = tempClass;
			}

			// Only exact wrapper/primitive pairs match, so Number with int or Long with int
			// returns false.
			if (isAssignableFromClass == Long.class && assignableToClass == long.class) {
				return true;
			} else if (isAssignableFromClass == Integer.class && assignableToClass == int.class) {
				return true;
			} else if (isAssignableFromClass == Short.class && assignableToClass == short.class) {
				return true;
			} else if (isAssignableFromClass == Byte.class && assignableToClass == byte.class) {
				return true;
			} else if (isAssignableFromClass == Boolean.class && assignableToClass == boolean.class) {
				return true;
			} else if (isAssignableFromClass == Double.class && assignableToClass == double.class) {
				return true;
			} else if (isAssignableFromClass == Float.class && assignableToClass == float.class) {
				return true;
			} else if (isAssignableFromClass == Character.class && assignableToClass == char.class) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Cache for findSuperSerializableClazz, keyed by the class passed in.
	 */
	private static Map<Class<?>, Class<?>> superSerializableClazzMap = new HashMap<Class<?>, Class<?>>();

	/**
	 * Because the loop keeps overwriting, the result is the class nearest Object that declares
	 * Serializable directly or through its interfaces; example: with C extends B extends A and
	 * only A declaring Serializable, the walk visits C, B, A and returns A, and it still returns A
	 * if B also declares it.
	 */
	static Class<?> findSuperSerializableClazz(Class<?> clazz) {
		Class<?> superSerializableClazz = superSerializableClazzMap.get(clazz);
		if (superSerializableClazz == null) {
			Class<?> currentClazz = clazz;
			superSerializableClazz = null;
			while (currentClazz != Object.class) {
				if (isImplementingSerializable(currentClazz)) {
					superSerializableClazz = currentClazz;
				}
				currentClazz = currentClazz.getSuperclass();
			}
			superSerializableClazzMap.put(clazz, superSerializableClazz);
		}
		return superSerializableClazz;
	}

	static boolean isImplementingSerializable(Class<?> clazz) {
		// getInterfaces lists only interfaces declared by this class itself, which is why
		// findSuperSerializableClazz walks the superclasses separately while this method recurses
		// into super-interfaces.
		Class<?>[] interfaces = clazz.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (interfaces[i] == Serializable.class) {
				return true;
			} else {
				boolean isImplementingSerializable = isImplementingSerializable(interfaces[i]);
				if (isImplementingSerializable)
					return isImplementingSerializable;
			}
		}
		return false;
	}
	
	static Long getSerialVersionUID(Class<?> clazz) {
		// Reads the static field named serialVersionUID; the method returns null when the lookup
		// yields null.
		Object serialVersionUIDObject = ReflectionUtil.getStaticFieldValue(clazz, ATTRIBUTE_SERIAL_VERSION_UID, false);
		if (serialVersionUIDObject == null)
			return null;
		// A field of another type, such as an int serialVersionUID, is rejected with an unchecked
		// exception instead of being converted.
		if (!(serialVersionUIDObject instanceof Long)) {
			throw new RuntimeException("!(serialVersionUID instanceof Long) for " + clazz);
		}
		return (Long) serialVersionUIDObject;
	}

	static Method findReadMethod(Class<?> clazz) {
		// The hook is identified by its name plus an exact ObjectInputStream parameter list.
		return ReflectionUtil.findMethod(clazz, METHOD_NAME_READ_OBJECT, new Class[] {ObjectInputStream.class}, true, false);
	}

	static Method findWriteMethod(Class<?> clazz) {
		// Counterpart of findReadMethod with an ObjectOutputStream parameter.
		return ReflectionUtil.findMethod(clazz, METHOD_NAME_WRITE_OBJECT, new Class[] {ObjectOutputStream.class}, true, false);
	}

}
