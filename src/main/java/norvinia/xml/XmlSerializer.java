/*
 * Serializes an object graph rooted at a Serializable object into one XML string, which
 * accumulates in a StringBuilder. objectToXmlString writes the header and root element, gives the
 * root an id, then calls addObjectToOutput. That method recurses through fields, array elements,
 * collection elements and map entries. Each class's serializable fields are found by reflection
 * once and cached. Objects given an id in objectToIdMap are written in full once per container and
 * then as reference attributes. Classes with readObject or writeObject are written through
 * XmlObjectOutputStream, which calls back into addFieldsToOutput, addToOutput and
 * addClassLengthValueAndId.
 */
package norvinia.xml;

import norvinia.ReflectionUtil;
import norvinia.StringUtil;
import norvinia.xml.XmlSerializerHelperUtil.SpeciallyHandlingType;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class XmlSerializer {
	/**
	 * One entry in a class's cached field list. A plain entry has field set. A special-handling
	 * entry stands for one class in the hierarchy that declares readObject or writeObject. It
	 * keeps that class's writeObject method, which is null when only readObject exists, and puts
	 * the class's own fields in specialHandlingFieldsList.
	 */
	static class FieldData {
		public Field field;
		public boolean specialHandling;
		public Method specialHandlingMethod;
		public ArrayList<FieldData> specialHandlingFieldsList;
		public Class<?> specialHandlingClass;
		
		@Override
		public String toString() {
			// Special-handling entries leave field null, so they print the method instead.
			if (specialHandling) {
				return "writeObject: "+specialHandlingMethod;
			} else
				return field.toString();
		}
	}
	
	/**
	 * Holds the whole document as it is built; toString returns it as it stands.
	 */
	private StringBuilder output = new StringBuilder();
	/**
	 * Ids come from nextId, which starts at 0 and grows by one for each object registered. An
	 * object keeps the first id it is given.
	 */
	private Map<ObjectWrapper, Integer> objectToIdMap = new HashMap<ObjectWrapper, Integer>();
	private int nextId;
	/**
	 * A class's entry is added the first time an object of that class is written. Its presence
	 * also decides whether the serialVersionUID attribute is written.
	 */
	private Map<Class<?>, ArrayList<FieldData> > classesToFields = new HashMap<Class<?>, ArrayList<FieldData> >();
	/**
	 * Fields whose class attribute has already been written once. Only fields of simple small
	 * classes or enums are recorded, so later Field elements for them leave out the class.
	 */
	private HashSet<Field> classWrittenForFields = new HashSet<Field>();
	
	public String objectToXmlString(Serializable object) {
		// The encoding only appears in the XML declaration; the result is still a Java String.
		return objectToXmlString(object, "UTF-8");
	}
	public String objectToXmlString(Serializable object, String encoding) {
		try {
			output.append("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
			output.append("<!DOCTYPE xml>\n");
			output.append("<" + "XmlSerializer" + " version=\"1\">\n");
			
			// The root needs its id before its element is written, because
			// addClassLengthValueAndId looks the id up and objectMapGetId cannot handle a missing
			// one.
			if (XmlSerializerHelperUtil.shouldObjectHaveAnId(object))
				giveIdsToObject(object.getClass(), object);
			addObjectToOutput(object, 0);
			
			output.append("</" + "XmlSerializer" + ">\n");
		} catch (RuntimeException e1) {
			throw e1;
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
		return output.toString();
	}
	
	/**
	 * Writes one Object element indented by indent*4 spaces. Simple values go into attributes
	 * only. Other objects get their fields first, then array elements, collection elements or map
	 * entries. The start tag is closed with ">" only when some child content is written; otherwise
	 * the element is self-closed.
	 */
	void addObjectToOutput(Object object, int indent) throws IllegalArgumentException, IllegalAccessException, SecurityException, IOException {
		String indentString = StringUtil.stringWithNumberOfChar(indent * 4, ' ');
		Class<? extends Object> objectClass = object.getClass();
		output.append(indentString);
		output.append("<" + "Object");
		boolean isObjectSimpleClass = XmlSerializerHelperUtil.isSimpleClass(objectClass);
		boolean isObjectClassDate = Date.class.isAssignableFrom(objectClass);

		// addClass is true. useSimpleArrayForLength is false, so any array gets a length
		// attribute. A value attribute is added only for simple classes and Dates.
		addClassLengthValueAndId(objectClass, object, true, false, isObjectSimpleClass || isObjectClassDate, true, null);

		// A simple-class object is fully described by its attributes, so the element ends here.
		if (isObjectSimpleClass) {
			output.append(" />\n");
			return;
		}
		
		// serialVersionUID is written only on the first Object element of each class, because the
		// cache entry exists for every later one.
		if (!classesToFields.containsKey(objectClass)) {
			buildFieldListAndCheckForImplementsSerializable(objectClass);
			if (isObjectClassDate) {
				// Drops the first cached entry, since a Date's state is already in its value
				// attribute. The builder puts entries of the topmost walked class first.
				classesToFields.get(objectClass).remove(0);
			}
			Long serialVersionUID = XmlSerializerHelperUtil.getSerialVersionUID(objectClass);
			if (serialVersionUID != null) {
				output.append(" ");
				output.append("serialVersionUID");
				output.append("=\"");
				output.append(serialVersionUID);
				output.append("\"");
			}
		}
		// Holds the children of this container that are to be written as references. Only children
		// that already had an id before this container started are marked now; swapping the next
		// two calls would mark every child and write none in full.
		HashSet<ObjectWrapper> alreadySerializedObjects = new HashSet<ObjectWrapper>();
		if (objectClass.isArray()) {
			ArrayList<Object> arrayList = new ArrayList<Object>();
			int arrayLength = Array.getLength(object);
			for (int i = 0; i < arrayLength; i++) {
				arrayList.add(Array.get(object, i));
			}
			addAlreadySerializedObjects(alreadySerializedObjects, arrayList);
			giveIdsToObjects(arrayList);
		} else {
			SpeciallyHandlingType speciallyHandlingType = XmlSerializerHelperUtil.calculateSpeciallyHandlingTypeForHierarchy(objectClass);
			if (speciallyHandlingType == SpeciallyHandlingType.COLLECTION) {
				Collection<?> objectAsCollection = (Collection<?>)object;
				addAlreadySerializedObjects(alreadySerializedObjects, objectAsCollection);
				giveIdsToObjects(objectAsCollection);
			} else if (speciallyHandlingType == SpeciallyHandlingType.MAP) {
				Map<?, ?> objectAsMap = (Map<?, ?>)object;
				addAlreadySerializedObjects(alreadySerializedObjects, objectAsMap.keySet());
				addAlreadySerializedObjects(alreadySerializedObjects, objectAsMap.values());
				giveIdsToObjects(objectAsMap.keySet());
				giveIdsToObjects(objectAsMap.values());
			}
		}
		// Fields come first. The returned flag tells whether the start tag is already closed, so
		// later branches do not close it a second time.
		boolean contentAdded = addFieldsToOutput(object, objectClass, indent, false);
		if (objectClass.isArray() && Array.getLength(object) > 0) {
			if (!contentAdded) {
				contentAdded = true;
				output.append(">\n");
			}
			addArrayToOutput(object, objectClass, alreadySerializedObjects, indent);				
		}
		// Same classification as above, computed again for the content phase.
		SpeciallyHandlingType speciallyHandlingType = XmlSerializerHelperUtil.calculateSpeciallyHandlingTypeForHierarchy(objectClass);
		if (speciallyHandlingType == SpeciallyHandlingType.COLLECTION) {
			Collection<?> objectAsCollection = (Collection<?>)object;
			if (objectAsCollection.size() > 0) {
				if (!contentAdded) {
					contentAdded = true;
					output.append(">\n");
				}
				addCollectionToOutput(objectAsCollection, alreadySerializedObjects, indent);
			}
		} else if (speciallyHandlingType == SpeciallyHandlingType.MAP) {
			Map<?, ?> objectAsMap = (Map<?, ?>)object;
			if (objectAsMap.size() > 0) {
				if (!contentAdded) {
					contentAdded = true;
					output.append(">\n");
				}
				addMapToOutput(objectAsMap, alreadySerializedObjects, indent);
			}
		}
		// Nothing followed the attributes, so the start tag becomes a self-closing tag.
		if (!contentAdded) {
			output.append(" />\n");			
		} else {
			output.append(indentString);
			output.append("</" + "Object" + ">\n");
		}
	}

	/**
	 * null never has an id.
	 */
	boolean objectMapContains(Object object) {
		if (object == null)
			return false;
		ObjectWrapper wrapper = new ObjectWrapper(object);
		return objectToIdMap.containsKey(wrapper);
	}
	int objectMapGetId(Object object) {
		// Unboxing throws NullPointerException when the object has no id, so callers check
		// objectMapContains first or assign the id beforehand.
		return objectToIdMap.get(new ObjectWrapper(object));
	}

	/**
	 * Skips nulls and objects that should not have ids. Objects that already have ids keep them,
	 * because giveIdsToObject checks the map first.
	 */
	private void giveIdsToObjects(Collection<?> objectsCollection) {
		for (Object object : objectsCollection) {
			if (object == null)
				continue;
			if (XmlSerializerHelperUtil.shouldObjectHaveAnId(object))
				giveIdsToObject(object.getClass(), object);
		}
	}
	/**
	 * Checks the given class as well as the object. A field's declared type can therefore block an
	 * id even when the runtime object would qualify.
	 */
	void giveIdsToObject(Class<?> clazz, Object object) {
		if (object == null)
			return;
		if (objectMapContains(object))
			return;
		if (!XmlSerializerHelperUtil.shouldClassHaveAnId(clazz))
			return;
		ObjectWrapper wrapper = new ObjectWrapper(object);
		objectToIdMap.put(wrapper, nextId++);
	}
	private boolean alreadySerializedContains(HashSet<ObjectWrapper> alreadySerializedObjects, Object object) {
		if (object == null)
			return false;
		ObjectWrapper wrapper = new ObjectWrapper(object);
		return alreadySerializedObjects.contains(wrapper);
	}
	/**
	 * Marks only those objects that already hold an id in objectToIdMap.
	 */
	private void addAlreadySerializedObjects(HashSet<ObjectWrapper> alreadySerializedObjects, Collection<?> objectsCollection) {
		for (Object object : objectsCollection) {
			if (objectMapContains(object)) {
				addAlreadySerializedObject(alreadySerializedObjects, object);
			}
		}
	}
	private void addAlreadySerializedObject(HashSet<ObjectWrapper> alreadySerializedObjects, Object object) {
		ObjectWrapper wrapper = new ObjectWrapper(object);
		alreadySerializedObjects.add(wrapper);
	}

	/**
	 * Walks from clazz up toward the superclass of the class returned by
	 * findSuperSerializableClazz, without visiting that superclass. For each class it collects the
	 * non-static, non-transient declared fields. Each class's entries are inserted at the front of
	 * the list, so the topmost class comes first, with its fields in declaration order.
	 */
	private void buildFieldListAndCheckForImplementsSerializable(Class<?> clazz) {
		ArrayList<FieldData> fieldsArray = new ArrayList<FieldData>();
		// The list is cached before it is filled, so it is the same object that later code reads
		// from classesToFields.
		classesToFields.put(clazz, fieldsArray);

		Class<?> superSerializableClazz = XmlSerializerHelperUtil.findSuperSerializableClazz(clazz);
		if (superSerializableClazz == null) {
			throw new RuntimeException("Class " + ReflectionUtil.classToClassNameInJavaSyntax(clazz) + " doesn't implement Serializable (superSerializableClazz == null)");
		}
		Class<?> superClazz = superSerializableClazz.getSuperclass();
		boolean hasSerializable = false;
		
		// hasSerializable becomes true at the first class on the walk that implements
		// Serializable, and stays true afterwards.
		for (Class<?> c = clazz; c != superClazz; c = c.getSuperclass()) {
			if (!hasSerializable) {
				hasSerializable = XmlSerializerHelperUtil.isImplementingSerializable(c);
			}

			// Collection and map contents are written separately, not via their fields
			SpeciallyHandlingType speciallyHandledType = XmlSerializerHelperUtil.calculateSpeciallyHandlingType(c);
			// Once a Serializable class has been seen, reaching a collection or map class ends the
			// walk, so its ancestors add no fields. Before that, only the collection or map class
			// itself is skipped.
			if (speciallyHandledType == SpeciallyHandlingType.COLLECTION || speciallyHandledType == SpeciallyHandlingType.MAP) {
				if (hasSerializable)
					break;
				continue;
			}

			ArrayList<FieldData> fieldsArrayToAdd;
			Method readObjectMethod = XmlSerializerHelperUtil.findReadMethod(c);
			Method writeObjectMethod = XmlSerializerHelperUtil.findWriteMethod(c);
			// A class with either method gets one group entry at index 0. Its own fields go into
			// the group's list instead of the main list.
			if (readObjectMethod != null || writeObjectMethod != null) {
				FieldData fieldData = new FieldData();
				fieldData.specialHandling = true;
				fieldData.specialHandlingMethod = writeObjectMethod;
				fieldData.specialHandlingFieldsList = new ArrayList<FieldData>();
				fieldData.specialHandlingClass = c;
				fieldsArray.add(0, fieldData);
				fieldsArrayToAdd = fieldData.specialHandlingFieldsList;
			} else {
				fieldsArrayToAdd = fieldsArray;
			}
			
			// insertIndex keeps declaration order while placing this class's fields ahead of the
			// entries added for subclasses.
			int insertIndex = 0;
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				if (Modifier.isTransient(field.getModifiers()))
					continue;
				// Lets field.get read private fields later.
				field.setAccessible(true);
				FieldData fieldData = new FieldData();
				fieldData.field = field;
				fieldsArrayToAdd.add(insertIndex++, fieldData);
			}
		}
		// Thrown when no class on the walked path implements Serializable itself.
		if (!hasSerializable) {
			throw new RuntimeException("Class " + ReflectionUtil.classToClassNameInJavaSyntax(clazz) + " doesn't implement Serializable");
		}
	}
	
	private boolean addFieldsToOutput(Object object, Class<? extends Object> objectClass, int indent, boolean contentAdded) throws IllegalArgumentException, IllegalAccessException, SecurityException, IOException {
		// The default ">\n" closes an Object start tag before the first Field.
		return addFieldsToOutput(object, objectClass, classesToFields.get(objectClass), indent, contentAdded, ">\n");
	}
	/**
	 * Writes one Field element per non-default value, or one block per special-handling group.
	 * contentAddedString is written just once, before the first content, to close the parent start
	 * tag. The return value tells the caller whether that happened, counting the contentAdded
	 * passed in.
	 */
	boolean addFieldsToOutput(Object object, Class<? extends Object> objectClass, ArrayList<FieldData> fieldsArray, int indent, boolean contentAdded, String contentAddedString) throws IllegalArgumentException, IllegalAccessException, SecurityException, IOException {
		String fieldPrefix = StringUtil.stringWithNumberOfChar((indent+1) * 4, ' ');
		for (FieldData fieldData : fieldsArray) {
			if (fieldData.specialHandling) {
				// contentAdded is passed in so the stream knows whether the parent tag is already
				// closed. completeOutput always closes the SpecialHandling element.
				XmlObjectOutputStream ooStream = new XmlObjectOutputStream(this, object, objectClass, fieldData.specialHandlingFieldsList, indent, contentAdded, fieldData.specialHandlingClass);
				// If the class has only readObject, the stream's default field writing is used.
				if (fieldData.specialHandlingMethod != null)
					ReflectionUtil.invokeMethod(object, fieldData.specialHandlingMethod, new Object[] {ooStream});
				else
					ooStream.defaultWriteObject();
				String specialHandlingString = ooStream.completeOutput();
				// A null result means the group wrote nothing, so the parent start tag stays open.
				if (specialHandlingString != null) {
					output.append(specialHandlingString);
					contentAdded = true;
				}
			} else {
				Field field = fieldData.field;
				Object fieldValue = field.get(object);
				// Null fields and primitive fields holding their default value are left out
				// entirely, so a missing Field element means null or default.
				if (fieldValue == null)
					continue;
				if (field.getType().isPrimitive() && XmlSerializerHelperUtil.isSimpleClassDefaultValue(fieldValue))
					continue;
				if (!contentAdded) {
					contentAdded = true;
					output.append(contentAddedString);
				}
				output.append(fieldPrefix);
				output.append("<" + "Field");
				
				// superClass is written only for fields declared in an ancestor, which keeps
				// fields with the same name in different classes apart.
				Class<?> superClass = field.getDeclaringClass();
				if (superClass != objectClass) {
					output.append(" ");
					output.append("superClass");
					output.append("=\"");
					output.append(ReflectionUtil.classToClassNameInJavaSyntax(superClass));
					output.append("\"");
				}
				output.append(" ");
				output.append("name");
				output.append("=\"");
				output.append(field.getName());
				output.append("\"");
				Class<?> fieldType = field.getType();
				// A value that already has an id becomes a reference. Otherwise it gets an id now,
				// if both the declared type and the value qualify, so the attributes written next
				// can include it.
				boolean inMap = objectMapContains(fieldValue);
				if (!inMap) {
					if (XmlSerializerHelperUtil.shouldClassHaveAnId(fieldType) && XmlSerializerHelperUtil.shouldObjectHaveAnId(fieldValue))
						giveIdsToObject(fieldType, fieldValue);
				}
				
				Class<?> fieldValueClass = fieldValue.getClass();
				// A simple declared type is written as attributes, unless the value is a strict
				// Date subclass; such a value is written as a nested Object element.
				if (XmlSerializerHelperUtil.isSimpleClass(fieldType) && (fieldValueClass == Date.class || !Date.class.isAssignableFrom(fieldValueClass))) {
					// For small simple classes and enums, the class attribute is written on the
					// first Field of this field and left out afterwards. For other simple types
					// classWriten stays true, so it is written every time. The class written is
					// the declared type.
					boolean classWriten = false;
					if (!classWrittenForFields.contains(field)) {
						if (XmlSerializerHelperUtil.isSimpleSmallClass(fieldType) || ReflectionUtil.isClassEnum(fieldType))
							classWrittenForFields.add(field);
						classWriten = true;
					}
					if (inMap) {
						output.append(" ");
						output.append("reference");
						output.append("=\"");
						int id = objectMapGetId(fieldValue);
						output.append(id);
						output.append("\"");
					} else {
						// With useSimpleArrayForLength true, only simple arrays get a length
						// attribute.
						addClassLengthValueAndId(fieldType, fieldValue, classWriten, true, true, true, null);
					}
					output.append(" />\n");
				} else {
					if (inMap) {
						output.append(" ");
						output.append("reference");
						output.append("=\"");
						int id = objectMapGetId(fieldValue);
						output.append(id);
						output.append("\" />\n");
					} else {
						// A complex value is nested two levels deeper, inside the Field element.
						output.append(">\n");
						addObjectToOutput(fieldValue, indent+2);
						output.append(fieldPrefix);
						output.append("</" + "Field" + ">\n");
					}
				}
			}
		}
		
		return contentAdded;
	}

	/**
	 * Writes each element at indent+1. A non-null, non-enum element already marked in
	 * alreadySerializedObjects becomes a reference element, so enum elements are always written in
	 * full. Nulls become NullElement.
	 */
	private void addArrayToOutput(Object array, Class<? extends Object> objectClass, HashSet<ObjectWrapper> alreadySerializedObjects, int indent) throws IllegalArgumentException, SecurityException, IllegalAccessException, IOException {
		String fieldPrefix = StringUtil.stringWithNumberOfChar((indent+1) * 4, ' ');
		int arrayLength = Array.getLength(array);
		for (int i = 0; i < arrayLength; i++) {
			Object value = Array.get(array, i);
			
			if (alreadySerializedContains(alreadySerializedObjects, value) && value != null && !ReflectionUtil.isClassEnum(value.getClass())) {
				output.append(fieldPrefix);
				output.append("<" + "Object");
				output.append(" ");
				output.append("reference");
				output.append("=\"");
				int id = objectMapGetId(value);
				output.append(id);
				output.append("\" />\n");
				continue;
			}
			
			if (value == null)
				output.append(fieldPrefix + "<" + "NullElement" + " />\n");
			else {
				addObjectToOutput(value, indent+1);
				// Marking happens after writing, so the first occurrence is written in full and
				// later ones in this array become references.
				if (XmlSerializerHelperUtil.shouldObjectHaveAnId(value))
					addAlreadySerializedObject(alreadySerializedObjects, value);
			}
		}
	}
	/**
	 * For each element, a reference is written if it is already marked. A simple element is
	 * written as a self-closed Object element with all attributes. Anything else is null, which
	 * becomes NullElement, or a full nested Object.
	 */
	private void addCollectionToOutput(Collection<?> collection, HashSet<ObjectWrapper> alreadySerializedObjects, int indent) throws IllegalArgumentException, SecurityException, IllegalAccessException, IOException {
		String fieldPrefix = StringUtil.stringWithNumberOfChar((indent+1) * 4, ' ');
		for (Object object : collection) {
			if (alreadySerializedContains(alreadySerializedObjects, object)) {
				output.append(fieldPrefix);
				output.append("<" + "Object");
				output.append(" ");
				output.append("reference");
				output.append("=\"");
				int id = objectMapGetId(object);
				output.append(id);
				output.append("\" />\n");
				continue;
			}
			
			if (XmlSerializerHelperUtil.isObjectOfSimpleClass(object)) {
				output.append(fieldPrefix);
				output.append("<" + "Object");
				addClassLengthValueAndId(object.getClass(), object);
				if (XmlSerializerHelperUtil.shouldObjectHaveAnId(object))
					addAlreadySerializedObject(alreadySerializedObjects, object);
				output.append(" />\n");
			} else {
				if (object == null)
					output.append(fieldPrefix + "<" + "NullElement" + " />\n");
				else {
					addObjectToOutput(object, indent+1);
					addAlreadySerializedObject(alreadySerializedObjects, object);
				}
			}
		}
	}
	/**
	 * Writes one Entry element per key. A simple key or value goes into prefixed attributes: for a
	 * key, the value attribute is named "key", and class, length and id are "key" followed by
	 * firstCharUpperCase of the name. Complex keys and values become child Object elements at
	 * indent+2, the key before the value.
	 */
	private void addMapToOutput(Map<?, ?> map, HashSet<ObjectWrapper> alreadySerializedObjects, int indent) throws IllegalArgumentException, SecurityException, IllegalAccessException, IOException {
		String indent1 = StringUtil.stringWithNumberOfChar((indent+1) * 4, ' ');
		String indent2 = StringUtil.stringWithNumberOfChar((indent+2) * 4, ' ');
		for (Object key : map.keySet()) {
			Object value = map.get(key);

			output.append(indent1);
			output.append("<" + "Entry");
			
			if (XmlSerializerHelperUtil.isObjectOfSimpleClass(key)) {
				if (alreadySerializedContains(alreadySerializedObjects, key)) {
					output.append(" ");
					output.append(XmlSerializerHelperUtil.ATTRIBUTE_KEY_REFERENCE);
					output.append("=\"");
					int id = objectMapGetId(key);
					output.append(id);
					output.append("\"");
				} else {
					addClassLengthValueAndId(key.getClass(), key, true, true, true, true, "key");
					if (XmlSerializerHelperUtil.shouldObjectHaveAnId(key))
						addAlreadySerializedObject(alreadySerializedObjects, key);
				}
			}
			// A null key is marked by keyIsNull, since it writes no other key data.
			if (key == null) {
				output.append(" ");
				output.append("keyIsNull");
				output.append("=\"");
				output.append("true");
				output.append("\"");
			}
			if (XmlSerializerHelperUtil.isObjectOfSimpleClass(value)) {
				if (alreadySerializedContains(alreadySerializedObjects, value)) {
					output.append(" ");
					output.append(XmlSerializerHelperUtil.ATTRIBUTE_VALUE_REFERENCE);
					output.append("=\"");
					int id = objectMapGetId(value);
					output.append(id);
					output.append("\"");
				} else {
					addClassLengthValueAndId(value.getClass(), value, true, true, true, true, "value");
					if (XmlSerializerHelperUtil.shouldObjectHaveAnId(value))
						addAlreadySerializedObject(alreadySerializedObjects, value);
				}
			}
			if (value == null) {
				output.append(" ");
				output.append("valueIsNull");
				output.append("=\"");
				output.append("true");
				output.append("\"");
			}
			// Child elements are needed only when the key or the value is non-null and not simple;
			// otherwise the Entry is self-closed.
			if (!XmlSerializerHelperUtil.isObjectOfSimpleClass(key) && key != null || !XmlSerializerHelperUtil.isObjectOfSimpleClass(value) && value != null) {
				output.append(">\n");
				if (!XmlSerializerHelperUtil.isObjectOfSimpleClass(key) && key != null) {
					if (alreadySerializedContains(alreadySerializedObjects, key)) {
						output.append(indent2);
						output.append("<" + "Object");
						output.append(" ");
						output.append("reference");
						output.append("=\"");
						int id = objectMapGetId(key);
						output.append(id);
						output.append("\" />\n");
					} else {
						addObjectToOutput(key, indent + 2);
						addAlreadySerializedObject(alreadySerializedObjects, key);
					}
				}
				if (!XmlSerializerHelperUtil.isObjectOfSimpleClass(value) && value != null) {
					if (alreadySerializedContains(alreadySerializedObjects, value)) {
						output.append(indent2);
						output.append("<" + "Object");
						output.append(" ");
						output.append("reference");
						output.append("=\"");
						int id = objectMapGetId(value);
						output.append(id);
						output.append("\" />\n");
					} else {
						addObjectToOutput(value, indent + 2);
						addAlreadySerializedObject(alreadySerializedObjects, value);
					}
				}
				output.append(indent1);
				output.append("</" + "Entry" + ">\n");
			} else {
				output.append(" />\n");
			}
		}
	}

	void addClassLengthValueAndId(Class<?> clazz, Object object) {
		// Writes class, length for simple arrays, id and value with no prefix.
		addClassLengthValueAndId(clazz, object, true, true, true, true, null);
	}
	/**
	 * prefix replaces the attribute names, as described for map entries. arrayLength stays -1 for
	 * non-arrays, so they always get a value when addValue is set. For example, new int[0] gives
	 * length="0" and no value, while new int[]{1, 2} gives length="2" value="1, 2".
	 */
	private void addClassLengthValueAndId(Class<?> clazz, Object object, boolean addClass, boolean useSimpleArrayForLength, boolean addValue, boolean addId, String prefix) {
		if (addClass) {
			output.append(" ");
			if (prefix != null) {
				output.append(prefix);
				output.append(StringUtil.firstCharUpperCase("class"));
			} else {
				output.append("class");
			}
			output.append("=\"");
			output.append(ReflectionUtil.classToClassNameInJavaSyntax(clazz));
			output.append("\"");
		}
		boolean isSimpleArray = false;
		if (useSimpleArrayForLength) {
			isSimpleArray = XmlSerializerHelperUtil.isSimpleArray(clazz);
		} else {
			isSimpleArray = clazz.isArray();
		}
		int arrayLength = -1;
		if (isSimpleArray) {
			output.append(" ");
			if (prefix != null) {
				output.append(prefix);
				output.append(StringUtil.firstCharUpperCase("length"));
			} else {
				output.append("length");
			}
			output.append("=\"");
			arrayLength = Array.getLength(object);
			output.append(arrayLength);
			output.append("\"");
		}
		if (addId) {
			if (XmlSerializerHelperUtil.shouldClassHaveAnId(clazz)) {
				// The object must already have an id when its class qualifies, or the lookup
				// fails.
				int id = objectMapGetId(object);
				output.append(" ");
				if (prefix != null) {
					output.append(prefix);
					output.append(StringUtil.firstCharUpperCase("id"));
				} else {
					output.append("id");
				}
				output.append("=\"");
				output.append(id);
				output.append("\"");
			}
		}
		if (arrayLength != 0 && addValue) {
			output.append(" ");
			if (prefix != null) {
				output.append(prefix);
			} else {
				output.append("value");
			}
			output.append("=\"");
			addSimpleObject(object);
			output.append("\"");
		}
	}

	/**
	 * Produces the text of a value attribute. Dates use XML_DATE_TIME_FORMAT. Arrays use
	 * Arrays.toString without the outer brackets, and enum arrays use enumArrayToString. Enums,
	 * Class objects and other values each use their own conversion. Everything except Dates is
	 * XML-encoded and then passed through javaConstantEncodeString into the output.
	 */
	private void addSimpleObject(Object object) {
		if (object == null)
			throw new RuntimeException("object == null");
		
		Class<? extends Object> objectClass = object.getClass();
		if (Date.class.isAssignableFrom(objectClass)) {
			output.append(XmlSerializerHelperUtil.XML_DATE_TIME_FORMAT.format((Date)object));
		} else {
			String objectString;
			if (XmlSerializerHelperUtil.isSimpleArray(objectClass)) {
				if (objectClass == long[].class)
					objectString = Arrays.toString((long[])object);
				else if (objectClass == int[].class)
					objectString = Arrays.toString((int[])object);
				else if (objectClass == short[].class)
					objectString = Arrays.toString((short[])object);
				else if (objectClass == byte[].class)
					objectString = Arrays.toString((byte[])object);
				else if (objectClass == char[].class)
					objectString = Arrays.toString((char[])object);
				else if (objectClass == boolean[].class)
					objectString = Arrays.toString((boolean[])object);
				else if (objectClass == double[].class)
					objectString = Arrays.toString((double[])object);
				else if (objectClass == float[].class)
					objectString = Arrays.toString((float[])object);
				else {
					Class<?> classComponent = objectClass.getComponentType();
					if (classComponent != null && ReflectionUtil.isClassEnum(classComponent)) {
						objectString = XmlSerializerHelperUtil.enumArrayToString((Object[])object);
					} else
						objectString = Arrays.asList((Object[])object).toString();
				}
				// Removes the outer brackets, so [1, 2] becomes 1, 2.
				if (objectString.startsWith("[") && objectString.endsWith("]")) {
					objectString = objectString.substring(1, objectString.length() - 1);
				}
			} else {
				if (ReflectionUtil.isClassEnum(objectClass)) {
					objectString = ReflectionUtil.enumToStringUnsafe(object);
				} else if (objectClass == Class.class) {
					objectString = ((Class<?>)object).getName();
				} else
					objectString = object.toString();
			}
			objectString = XmlUtil.encodeXmlString(objectString);
			StringUtil.javaConstantEncodeString(output, objectString);
		}
	}

	@SuppressWarnings("nls")
	void addToOutput(String string) {
		output.append(string);
	}
	
	@Override
	public String toString() {
		return output.toString();
	}
}
