package norvinia;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import sun.misc.Unsafe;
import sun.reflect.ReflectionFactory;

public class ReflectionUtil {
	private static final Map<String, Class<?>> PRIMITIVE_CLASSES = new HashMap<String, Class<?>>();
	static {
		for (Class<?> clazz : new Class<?>[] {long.class, int.class, short.class, byte.class, char.class, boolean.class, double.class, float.class, void.class})
			PRIMITIVE_CLASSES.put(clazz.getName(), clazz);
	}

	private static Unsafe unsafe;
	private static MethodHandle implAddOpens;

	private static synchronized Unsafe getUnsafe() {
		if (unsafe == null) {
			try {
				Field field = Unsafe.class.getDeclaredField("theUnsafe");
				field.setAccessible(true);
				unsafe = (Unsafe) field.get(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return unsafe;
	}

	/**
	 * Opens the package of classInPackage to the module of caller at run time, as the command-line
	 * flag --add-opens would. Never throws; a failure is only printed.
	 */
	public static synchronized void openPackageForModuleAccess(Class<?> classInPackage, Class<?> caller) {
		try {
			Module module = classInPackage.getModule();
			Module callerModule = caller.getModule();
			String packageName = classInPackage.getPackageName();
			if (module.isOpen(packageName, callerModule))
				return;
			if (implAddOpens == null) {
				Field lookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
				Unsafe unsafe = getUnsafe();
				MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField));
				implAddOpens = lookup.findVirtual(Module.class, "implAddOpens", MethodType.methodType(void.class, String.class, Module.class));
			}
			implAddOpens.invoke(module, packageName, callerModule);
		} catch (Throwable t) {
			System.err.println("Could not open the package of " + classInPackage + " to " + caller + ": " + t);
		}
	}

	private static void makeAccessible(AccessibleObject accessibleObject, Class<?> declaringClass) {
		try {
			accessibleObject.setAccessible(true);
		} catch (RuntimeException e) {
			openPackageForModuleAccess(declaringClass, ReflectionUtil.class);
			accessibleObject.setAccessible(true);
		}
	}

	/**
	 * Reads an instance field of any visibility, declared by the object's class or a superclass.
	 */
	public static Object getFieldValue(Object object, String fieldName) {
		for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				makeAccessible(field, clazz);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("Field " + fieldName + " not found in " + object.getClass());
	}

	/**
	 * Boxed values are unboxed into primitive fields; final instance fields are set too.
	 */
	public static void setFieldValue(Object object, Field field, Object value) {
		try {
			makeAccessible(field, field.getDeclaringClass());
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the serialVersionUID-style static field declared by exactly this class; null when
	 * absent and mustExist is false.
	 */
	public static Object getStaticFieldValue(Class<?> clazz, String fieldName, boolean mustExist) {
		try {
			Field field = clazz.getDeclaredField(fieldName);
			if (!Modifier.isStatic(field.getModifiers()))
				throw new RuntimeException("Field " + fieldName + " in " + clazz + " is not static");
			makeAccessible(field, clazz);
			return field.get(null);
		} catch (NoSuchFieldException e) {
			if (mustExist)
				throw new RuntimeException(e);
			return null;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gives the name as written in Java source: "int[]", "java.lang.String[][]", else getName().
	 */
	public static String classToClassNameInJavaSyntax(Class<?> clazz) {
		if (clazz.isArray())
			return classToClassNameInJavaSyntax(clazz.getComponentType()) + "[]";
		return clazz.getName();
	}

	public static Class<?> loadClass(String className) {
		return loadClass(className, true);
	}

	/**
	 * Reads getName() forms ("[I", "int") and Java syntax ("int[]"). When the class is missing it
	 * throws, or returns null when mustExist is false.
	 */
	public static Class<?> loadClass(String className, boolean mustExist) {
		try {
			if (className.endsWith("[]")) {
				Class<?> componentClass = loadClass(className.substring(0, className.length() - 2), mustExist);
				return componentClass == null ? null : componentClass.arrayType();
			}
			Class<?> primitiveClass = PRIMITIVE_CLASSES.get(className);
			if (primitiveClass != null)
				return primitiveClass;
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			if (mustExist)
				throw new RuntimeException(e);
			return null;
		}
	}

	public static <T> T createInstanceDefaultConstructor(Class<T> clazz) {
		try {
			return clazz.getConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the no-arg constructor of any visibility.
	 */
	public static Object createInstanceDefaultPrivateConstructor(Class<?> clazz) {
		try {
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			makeAccessible(constructor, clazz);
			return constructor.newInstance();
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Allocates clazz as Java serialization does: only the no-arg constructor of
	 * firstNonSerializableSuper runs, none of the constructors below it.
	 */
	public static Object createInstanceUsingParentConstructorOnlyUnsafe(Class<?> clazz, Class<?> firstNonSerializableSuper) {
		try {
			Constructor<?> parentConstructor = firstNonSerializableSuper.getDeclaredConstructor();
			Constructor<?> constructor = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(clazz, parentConstructor);
			return constructor.newInstance();
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object createInstanceNoConstructorCall(Class<?> clazz) {
		try {
			return getUnsafe().allocateInstance(clazz);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * True for enum classes and the classes of constants with a body, false for Enum itself.
	 */
	public static boolean isClassEnum(Class<?> clazz) {
		return clazz != Enum.class && Enum.class.isAssignableFrom(clazz);
	}

	public static String enumToStringUnsafe(Object enumObject) {
		return ((Enum<?>) enumObject).name();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object stringToEnum(Class<?> clazz, String name) {
		while (!clazz.isEnum())
			clazz = clazz.getSuperclass();
		return Enum.valueOf((Class<? extends Enum>) clazz, name);
	}

	/**
	 * Finds a method declared by exactly this class, or also by its superclasses when
	 * onlyThisClass is false; null when absent and mustExist is false.
	 */
	public static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, boolean onlyThisClass, boolean mustExist) {
		for (Class<?> c = clazz; c != null; c = onlyThisClass ? null : c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(methodName, parameterTypes);
				makeAccessible(method, c);
				return method;
			} catch (NoSuchMethodException e) {
				continue;
			}
		}
		if (mustExist)
			throw new RuntimeException("Method " + methodName + " not found in " + clazz);
		return null;
	}

	/**
	 * Invokes the method of any visibility; an exception thrown by the method is rethrown unchecked.
	 */
	public static Object invokeMethod(Object object, Method method, Object[] arguments) {
		try {
			makeAccessible(method, method.getDeclaringClass());
			return method.invoke(object, arguments);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
