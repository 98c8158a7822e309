package norvinia.xml;

import norvinia.ReflectionUtil;
import norvinia.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Class which transforms XML data (generated from XmlSerializer) into an object (this is the
 * opposite operation of XmlSerializer). This class uses the SAX/callback method to deserialize data.
 */
public class XmlDeserializer extends AbstractSaxParser
  {
  /**
   * The root object that has been deserialized by this deserializer.
   */
  private Serializable resultObject;
  private StateData currentData;

  private static class StateData
    {
    public Object object;
    public Field field;
    public boolean fieldIsMissing;
    /**
     * True if the class named by the superClass attribute of the last field tag could not be loaded.
     */
    public boolean fieldClassIsMissing;
    public int arrayIndex;
    public Collection collection;
    public Map map;
    public Object entryKeyObject;
    public String entryKeyReference;
    public boolean entryKeyIsSet;
    public Object entryValueObject;
    public String entryValueReference;
    /**
     * True if the key class and/or the value class of the current entry tag could not be loaded.
     */
    public boolean entryClassIsMissing;
    public Type type;
    /**
     * True if the class of this object could not be loaded. No object is created and the
     * field tags inside the object tag are skipped.
     */
    public boolean classIsMissing;
    public boolean specialHandling;
    public Class<?> specialHandlingClass;
    public ArrayList<Update> specialHandlingUpdates;
    public ArrayList<SpecialHandlingData> specialHandlingDatas;
    /**
     * Updates that fill the elements of an array, collection or map. They are added to the
     * list of updates when the end tag of the object is reached.
     */
    public ArrayList<Update> afterArrayCollectionMapUpdates;

    public void addAfterArrayCollectionMapUpdate(Update update)
      {
      if (afterArrayCollectionMapUpdates == null)
        {
        afterArrayCollectionMapUpdates = new ArrayList<Update>();
        }
      afterArrayCollectionMapUpdates.add(update);
      }

    @Override
    public String toString()
      {
      return type + " " + object + " " + field;
      }
    }

  private enum Type
    {
    OBJECT, ARRAY, COLLECTION, MAP
    }

  /**
   * This class contains all the information needed to complete the deserialization. It
   * contains information like which object need to be updated, field, array index etc.
   */
  static class Update
    {
    public Type type;
    public Object object;
    public Field field;
    public int arrayIndex;
    public Collection collection;
    public Map map;
    public Object keyObject;
    public String keyReferenceId;
    public Object value;
    public String referenceId;
    public boolean specialHandling;
    public Class<?> specialHandlingClass;
    public ArrayList<Update> specialHandlingUpdates;
    public ArrayList<SpecialHandlingData> specialHandlingDatas;

    @Override
    public String toString()
      {
      return type + " " + object + " " + field + " " + referenceId;
      }
    }

  static class SpecialHandlingData
    {
    public Class<?> clazz;
    public Object value;
    /**
     * The index that this object has in the list of data in this special handling block. The first element
     * has index 0, the next element has index 1, etc. Nothing sets it, so it stays 0.
     */
    public int index;
    public String referenceId;

    @Override
    public String toString()
      {
      return ReflectionUtil.classToClassNameInJavaSyntax(clazz) + ": " + value;
      }
    }

  private Stack<StateData> dataStack = new Stack<StateData>();
  private Map<String, Object> idToObjectMap = new HashMap<String, Object>();
  private Map<Field, Class> fieldToClassMap = new HashMap<Field, Class>();
  private XmlDeserializerMapper xmlDeserializerMapper = new XmlDeserializerMapper(this);
  /**
   * This list contains all the updates that will be executed at the end of the parsing. Both
   * updates of actual objects/fields and updates for user customized serialization will be
   * found in this list.
   */
  private List<Update> updates = new ArrayList<Update>();
  private boolean inSpecialHandlingObject = false;
  private boolean done;
  private int xmlVersion;

  @Override
  public void startElement(String tagName, Attributes attributes, int lineNumber)
    {
    try
      {
      if (tagName.equals("Object"))
        {
        handleObjectTag(attributes);
        }
      else if (tagName.equals("Field"))
        {
        handleFieldTag(attributes);
        }
      else if (tagName.equals("Entry"))
        {
        handleEntryTag(attributes);
        }
      else if (tagName.equals("SpecialHandling"))
        {
        handleSpecialHandling(attributes);
        }
      else if (tagName.equals("Data"))
        {
        handleData(attributes);
        }
      else if (tagName.equals("NullElement"))
        {
        handleNullElement();
        }
      else if (tagName.equals("XmlSerializer"))
        {
        handleXmlSerializerElement(attributes);
        }
      else
        {
        throw new RuntimeException("Unknown tag " + "\"" + tagName + "\"");
        }
      }
    catch (RuntimeException e)
      {
      throw e;
      }
    catch (Exception e)
      {
      throw new RuntimeException(e);
      }
    }

  private void handleObjectTag(Attributes attributes) throws ParseException
    {
    if (currentData != null)
      {
      dataStack.push(currentData);
      }
    currentData = new StateData();
    String className = attributes.getValue("class");
    if (className == null)
      // Referenced object encountered
      {
      String referenceId = attributes.getValue("reference");
      if (referenceId == null)
        {
        throw new RuntimeException("reference == null");
        }
      StateData parentData = dataStack.get(dataStack.size() - 1);
      if (parentData == null)
        {
        throw new RuntimeException("parentData == null");
        }
      if (parentData.classIsMissing)
        {
        return;
        }
      if (parentData.type == null)
        {
        throw new RuntimeException("parentData.type == null");
        }
      switch (parentData.type)
        {
        case ARRAY:
            {
            Update update = new Update();
            update.type = Type.ARRAY;
            update.object = parentData.object;
            update.arrayIndex = parentData.arrayIndex++;
            update.referenceId = referenceId;
            parentData.addAfterArrayCollectionMapUpdate(update);
            }
          break;
        case COLLECTION:
            {
            Update update = new Update();
            update.type = Type.COLLECTION;
            update.collection = parentData.collection;
            update.referenceId = referenceId;
            parentData.addAfterArrayCollectionMapUpdate(update);
            }
          break;
        case MAP:
          if (!parentData.entryKeyIsSet)
            {
            parentData.entryKeyIsSet = true;
            if (parentData.entryKeyReference != null)
              {
              throw new RuntimeException("parentData.entryKeyReference != null");
              }
            parentData.entryKeyReference = referenceId;
            }
          else
            {
            if (parentData.entryValueReference != null)
              {
              throw new RuntimeException("parentData.entryValueReference != null");
              }
            parentData.entryValueReference = referenceId;
            }
          break;
        default:
          throw new RuntimeException("Unknown type " + parentData.type);
        }
      }
    else
      {
      Class clazz = xmlDeserializerMapper.loadClassWithLogLevel(className);
      if (clazz == null)
        // If clazz == null here, then the Class of the object has been removed or moved away.
        // We must still add a new "layer" here. To do this we don't store any data in
        // currentData.object and set classIsMissing = true. References to its id give null.
        {
        currentData.classIsMissing = true;
        String id = attributes.getValue("id");
        if (id != null)
          {
          addObjectAndId(id, null);
          }
        if (!dataStack.isEmpty())
          {
          StateData parentData = dataStack.peek();
          if (parentData.field != null || parentData.specialHandling && inSpecialHandlingObject)
            // A field keeps its default value and the data is null
            {
            parentData.field = null;
            }
          else if (parentData.type == Type.ARRAY)
            {
            parentData.arrayIndex++;
            }
          else if (parentData.type == Type.MAP)
            // The entry is left out
            {
            parentData.entryKeyIsSet = true;
            parentData.entryClassIsMissing = true;
            }
          }
        return;
        }
      String xmlSerialVersionUID = attributes.getValue("serialVersionUID");
      if (xmlSerialVersionUID != null)
        {
        if (!StringUtil.isStringALong(xmlSerialVersionUID))
          {
          throw new RuntimeException("xmlSerialVersionUID is not a number for class "
                  + clazz.getName() + ", xmlSerialVersionUID: " + xmlSerialVersionUID);
          }
        Long codeSerialVersionUID = XmlSerializerHelperUtil.getSerialVersionUID(clazz);
        Long xmlSerialVersionUIDLong = Long.valueOf(xmlSerialVersionUID);
        if (!codeSerialVersionUID.equals(xmlSerialVersionUIDLong))
          {
          throw new RuntimeException("!codeSerialVersionUID.equals(xmlSerialVersionUID) for class "
                  + clazz.getName() + ", codeSerialVersionUID: " + codeSerialVersionUID
                  + ", xmlSerialVersionUID: " + xmlSerialVersionUIDLong);
          }
        }

      Object object;
      if (clazz != null && // clazz should never be null here since the if earlier in the method has already checked for this
              (XmlSerializerHelperUtil.isSimpleClass(clazz) || Date.class.isAssignableFrom(clazz)))
        // Simple objects and dates are created from the value attribute
        {
        object = stringValueToSimpleObject(clazz, attributes.getValue("value"),
                attributes.getValue("length"));
        }
      else if (XmlSerializerHelperUtil.calculateSpeciallyHandlingTypeForHierarchy(clazz) != XmlSerializerHelperUtil.SpeciallyHandlingType.NONE)
        // Collection, Map
        {
        object = ReflectionUtil.createInstanceDefaultPrivateConstructor(clazz);
        }
      else if (clazz.isArray())
        {
        // The class is an array
        String lengthString = attributes.getValue("length");
        if (lengthString == null)
          {
          throw new RuntimeException("lengthString == null");
          }
        int length = StringUtil.stringToInt(lengthString);

        object = Array.newInstance(clazz.getComponentType(), length);
        }
      else
        // Normal object
        {
        Class superSerializableClazz = XmlSerializerHelperUtil.findSuperSerializableClazz(clazz);
        if (superSerializableClazz == null)
          {
          throw new RuntimeException("Class " + ReflectionUtil.classToClassNameInJavaSyntax(clazz)
              + " doesn't have a super class that doesn't implementing Serializable");
          }
        object = ReflectionUtil.createInstanceUsingParentConstructorOnlyUnsafe(clazz, superSerializableClazz.getSuperclass());
        }

      if (resultObject == null && dataStack.isEmpty())
        {
        // This is the first object that is encountered and it will be returned as result
        // of the XmlDeserializer
        resultObject = (Serializable)object;
        }

      String id = attributes.getValue("id");
      if (id != null)
        {
        // Objects are stored by id since they may be referenced later in the xml document
        addObjectAndId(id, object);
        }

      currentData.object = object;

      if (currentData.object.getClass().isArray())
        {
        currentData.type = Type.ARRAY;
        }
      else
        {
        XmlSerializerHelperUtil.SpeciallyHandlingType type =
                XmlSerializerHelperUtil.calculateSpeciallyHandlingTypeForHierarchy(currentData.object.getClass());
        if (type == XmlSerializerHelperUtil.SpeciallyHandlingType.COLLECTION)
          {
          currentData.type = Type.COLLECTION;
          currentData.collection = (Collection)object;
          }
        else if (type == XmlSerializerHelperUtil.SpeciallyHandlingType.MAP)
          {
          currentData.type = Type.MAP;
          currentData.map = (Map)object;
          }
        else
          {
          currentData.type = Type.OBJECT;
          }
        }

      if (dataStack.size() > 0)
        {
        StateData parentData = dataStack.get(dataStack.size() - 1);
        // If parentData.type == null, the parent object is missing and the element is ignored.
        // If parentData.fieldIsMissing or parentData.fieldClassIsMissing is true, the field
        // could not be found and the data is skipped.
        if (parentData.type != null && !parentData.fieldIsMissing && !parentData.fieldClassIsMissing)
          {
          if (parentData.field != null)
            {
            Update update = new Update();
            update.type = Type.OBJECT;
            update.field = parentData.field;
            update.object = parentData.object;
            update.value = object;
            if (parentData.specialHandling)
              {
              parentData.specialHandlingUpdates.add(update);
              }
            else
              {
              updates.add(update);
              }
            parentData.field = null;
            }
          else
            {
            switch (parentData.specialHandling && inSpecialHandlingObject ? Type.OBJECT : parentData.type)
              {
              case ARRAY:
                  {
                  Update update = new Update();
                  update.type = Type.ARRAY;
                  update.object = parentData.object;
                  update.arrayIndex = parentData.arrayIndex++;
                  update.value = object;
                  parentData.addAfterArrayCollectionMapUpdate(update);
                  }
                break;
              case COLLECTION:
                  {
                  Update update = new Update();
                  update.type = Type.COLLECTION;
                  update.collection = parentData.collection;
                  update.value = object;
                  parentData.addAfterArrayCollectionMapUpdate(update);
                  }
                break;
              case MAP:
                if (!parentData.entryKeyIsSet)
                  {
                  parentData.entryKeyIsSet = true;
                  parentData.entryKeyObject = object;
                  }
                else
                  {
                  if (parentData.entryValueObject != null)
                    {
                    throw new RuntimeException("parentData.entryValueObject != null");
                    }
                  parentData.entryValueObject = object;
                  }
                break;
              case OBJECT:
                if (inSpecialHandlingObject)
                  {
                  int size = parentData.specialHandlingDatas.size();
                  SpecialHandlingData specialHandlingData = parentData.specialHandlingDatas.get(size - 1);
                  specialHandlingData.value = object;
                  }
                else
                  {
                  throw new RuntimeException("currentType == Type.OBJECT");
                  }
                break;
              default:
                throw new RuntimeException("Unknown type " + parentData.type);
              }
            }
          }
        }
      }
    }

  private void handleFieldTag(Attributes attributes) throws ParseException
    {
    // If currentData.classIsMissing is true, any Field tags will be skipped
    if (currentData.classIsMissing)
      {
      return;
      }
    currentData.fieldClassIsMissing = false;
    currentData.fieldIsMissing = false;
    Class clazz = currentData.object.getClass();
    String superClassName = attributes.getValue("superClass");
    if (superClassName != null)
      {
      clazz = xmlDeserializerMapper.loadClassWithLogLevel(superClassName);
      if (clazz == null)
        // If clazz == null here, then the Class of the Field has been removed or moved away.
        {
        currentData.fieldClassIsMissing = true;
        return;
        }
      }
    String fieldName = attributes.getValue("name");
    String referenceId = attributes.getValue("reference");
    Field field = xmlDeserializerMapper.findField(clazz, fieldName);
    if (referenceId != null)
      {
      // If the field can't be found, the reference is ignored
      if (field != null)
        {
        Update update = new Update();
        update.type = Type.OBJECT;
        update.field = field;
        update.object = currentData.object;
        update.referenceId = referenceId;
        if (currentData.specialHandling)
          {
          currentData.specialHandlingUpdates.add(update);
          }
        else
          {
          updates.add(update);
          }
        }
      }
    else
      {
      String valueString = attributes.getValue("value");
      String className = attributes.getValue("class");
      Class fieldClazz = null;
      if (className != null)
        {
        fieldClazz = xmlDeserializerMapper.loadClassWithLogLevel(className);
        if (field != null)
          {
          fieldToClassMap.put(field, fieldClazz);
          }
        }
      else if (field != null)
        // The class of a field may be given only at its first occurrence in the document
        {
        fieldClazz = fieldToClassMap.get(field);
        }
      if (fieldClazz == null && valueString != null && field != null)
        {
        fieldClazz = field.getType();
        }
      if (fieldClazz == Date.class && valueString == null)
        {
        // A Date without a value attribute is read from a nested object tag
        fieldClazz = null;
        }
      if (fieldClazz != null && XmlSerializerHelperUtil.isSimpleClass(fieldClazz))
        {
        Object fieldValue = stringValueToSimpleObject(fieldClazz, valueString,
                attributes.getValue("length"));
        if (field != null) // field can be null, but if it is, processing is still necessary
          {
          Update update = new Update();
          update.type = Type.OBJECT;
          update.field = field;
          update.object = currentData.object;
          update.value = fieldValue;
          if (currentData.specialHandling)
            {
            currentData.specialHandlingUpdates.add(update);
            }
          else
            {
            updates.add(update);
            }
          }
        String id = attributes.getValue("id");
        if (id != null)
          {
          addObjectAndId(id, fieldValue);
          }
        }
      else
        {
        currentData.field = field;
        // field can be null, but if it is, the fields data must be ignored
        currentData.fieldIsMissing = field == null;
        }
      }
    }

  private void handleEntryTag(Attributes attributes) throws ParseException
    {
    String key = attributes.getValue("key");
    String keyClassName = attributes.getValue(XmlSerializerHelperUtil.ATTRIBUTE_KEY_CLASS);
    if (key != null || keyClassName != null)
      {
      Class keyClass = xmlDeserializerMapper.loadClassWithLogLevel(keyClassName);
      String keyLength = attributes.getValue(XmlSerializerHelperUtil.ATTRIBUTE_KEY_LENGTH);
      if (keyClass != null)
        // If it is null here, then the Class of the Entry has been removed or moved away.
        // We don't store any data in currentData.entry* and set entryClassIsMissing = true.
        {
        currentData.entryKeyObject = stringValueToSimpleObject(keyClass, key, keyLength);
        }
      else
        {
        currentData.entryClassIsMissing = true;
        }
      if (currentData.entryKeyIsSet)
        {
        throw new RuntimeException("parentData.entryKeyIsSet");
        }
      currentData.entryKeyIsSet = true;
      String keyId = attributes.getValue(XmlSerializerHelperUtil.ATTRIBUTE_KEY_ID);
      if (keyId != null)
        {
        // Stored by id for later reference
        addObjectAndId(keyId, currentData.entryKeyObject);
        }
      }
    String keyReferenceId = attributes.getValue(XmlSerializerHelperUtil.ATTRIBUTE_KEY_REFERENCE);
    if (keyReferenceId != null)
      {
      currentData.entryKeyReference = keyReferenceId;
      if (currentData.entryKeyIsSet)
        {
        throw new RuntimeException("parentData.entryKeyIsSet");
        }
      currentData.entryKeyIsSet = true;
      }
    String keyIsNull = attributes.getValue("keyIsNull");
    if (keyIsNull != null)
      {
      if (!keyIsNull.equals("true"))
        {
        throw new RuntimeException("keyIsNull != null && !keyIsNull.equals(\"true\") " + keyIsNull);
        }
      if (currentData.entryKeyIsSet)
        {
        throw new RuntimeException("parentData.entryKeyIsSet");
        }
      currentData.entryKeyIsSet = true;
      }
    String valueString = attributes.getValue("value");
    String valueClassName = attributes.getValue(XmlSerializerHelperUtil.ATTRIBUTE_VALUE_CLASS);
    if (valueString != null || valueClassName != null)
      {
      Class valueClass = xmlDeserializerMapper.loadClassWithLogLevel(valueClassName);
      String valueLength = attributes.getValue(XmlSerializerHelperUtil.ATTRIBUTE_VALUE_LENGTH);
      if (valueClass != null)
        // If it is null here, then the Class of the Entry has been removed or moved away.
        // We don't store any data in currentData.entry* and set entryClassIsMissing = true.
        {
        currentData.entryValueObject = stringValueToSimpleObject(valueClass, valueString, valueLength);
        }
      else
        {
        currentData.entryClassIsMissing = true;
        }
      String valueId = attributes.getValue(XmlSerializerHelperUtil.ATTRIBUTE_VALUE_ID);
      if (valueId != null)
        {
        // Stored by id for later reference
        addObjectAndId(valueId, currentData.entryValueObject);
        }
      }
    String valueReferenceId = attributes.getValue(XmlSerializerHelperUtil.ATTRIBUTE_VALUE_REFERENCE);
    if (valueReferenceId != null)
      {
      currentData.entryValueReference = valueReferenceId;
      }
    }

  private void handleSpecialHandling(Attributes attributes)
    {
    if (currentData != null)
      {
      dataStack.push(currentData);
      }
    StateData parentData = currentData;
    currentData = new StateData();
    currentData.object = parentData.object;
    currentData.type = parentData.type;
    currentData.classIsMissing = parentData.classIsMissing;
    currentData.specialHandling = true;
    currentData.specialHandlingUpdates = new ArrayList<Update>();
    currentData.specialHandlingDatas = new ArrayList<SpecialHandlingData>();
    String className = attributes.getValue("class");
    currentData.specialHandlingClass = xmlDeserializerMapper.loadClassWithLogLevel(className);
    }

  private void handleData(Attributes attributes) throws ParseException
    {
    SpecialHandlingData specialHandlingData = new SpecialHandlingData();
    String className = attributes.getValue("class");
    String dataObjectIsNull = attributes.getValue("dataObjectIsNull");
    String referenceId = attributes.getValue("reference");
    if (className != null)
      {
      specialHandlingData.clazz = xmlDeserializerMapper.loadClassWithLogLevel(className);

      String valueString = attributes.getValue("value");
      String lengthString = attributes.getValue("length");
      specialHandlingData.value = stringValueToSimpleObject(specialHandlingData.clazz,
              valueString, lengthString);

      String id = attributes.getValue("id");
      if (id != null)
        {
        addObjectAndId(id, specialHandlingData.value);
        }
      }
    else if (referenceId != null)
      {
      specialHandlingData.referenceId = referenceId;
      }
    else if (!"true".equals(dataObjectIsNull))
      // The value of this data is given by the following object tag
      {
      inSpecialHandlingObject = true;
      }
    currentData.specialHandlingDatas.add(specialHandlingData);
    }

  private void handleNullElement()
    {
    if (currentData.classIsMissing)
      {
      return;
      }
    switch (currentData.type)
      {
      case ARRAY :
          {
          Update update = new Update();
          update.type = Type.ARRAY;
          update.object = currentData.object;
          update.arrayIndex = currentData.arrayIndex++;
          update.value = null;
          currentData.addAfterArrayCollectionMapUpdate(update);
          }
        break;
      case COLLECTION :
          {
          Update update = new Update();
          update.type = Type.COLLECTION;
          update.collection = currentData.collection;
          update.value = null;
          currentData.addAfterArrayCollectionMapUpdate(update);
          }
        break;
      default :
        throw new RuntimeException("currentData.type != ARRAY && currentData.type != COLLECTION " + currentData.type);
      }
    }

  private void handleXmlSerializerElement(Attributes attributes)
    {
    if (xmlVersion > 0)
      {
      throw new RuntimeException("Xml version is already set " + xmlVersion + ". Two XmlSerializer tags?");
      }
    String versionString = attributes.getValue("version");
    if (!StringUtil.isStringAnInt(versionString))
      {
      throw new RuntimeException("Xml version is not a number " + versionString);
      }
    xmlVersion = StringUtil.stringToInt(versionString);
    if (xmlVersion == 0 || xmlVersion > XmlSerializerHelperUtil.XML_VERSION_NUMBER)
      {
      throw new RuntimeException("Wrong version number " + xmlVersion);
      }
    }

  private void addObjectAndId(String id, Object object)
    {
    if (idToObjectMap.containsKey(id))
      {
      throw new RuntimeException("idToObjectMap.containsKey(id) " + id);
      }
    idToObjectMap.put(id, object);
    }

  /**
   * Creates an instance or simple object (such as int/Integer/char/Character etc.) from
   * a string value.
   *
   * @param clazz the type of primitive or simple object to create.
   * @param valueString the value as a string.
   * @param lengthString the length of the array. If the object is not an array,
   * set this argument to null.
   * @return the value parsed or converted from the string representation.
   */
  private Object stringValueToSimpleObject(Class<?> clazz, String valueString,
      String lengthString) throws ParseException
    {
    Object result = null;
    if (clazz == Long.class || clazz == long.class)
      {
      result = Long.valueOf(valueString);
      }
    else if (clazz == Integer.class || clazz == int.class)
      {
      result = Integer.valueOf(valueString);
      }
    else if (clazz == Short.class || clazz == short.class)
      {
      result = Short.valueOf(valueString);
      }
    else if (clazz == Byte.class || clazz == byte.class)
      {
      result = Byte.valueOf(valueString);
      }
    else if (clazz == String.class)
      {
      result = StringUtil.javaConstantDecodeString(valueString);
      }
    else if (clazz == Character.class || clazz == char.class)
      {
      if (valueString.length() < 1 || valueString.length() > 6)
        {
        // A char in Java constant format takes between 1 and 6 characters
        throw new RuntimeException("value.length() < 1 || value.length() > 6 for " + clazz + ", value: \""
            + valueString + "\"");
        }
      result = StringUtil.javaConstantDecodeString(valueString).charAt(0);
      }
    else if (clazz == Class.class)
      {
      result = xmlDeserializerMapper.loadClassWithLogLevel(valueString);
      }
    else if (Date.class.isAssignableFrom(clazz))
      {
      result = XmlSerializerHelperUtil.XML_DATE_TIME_FORMAT.parse(valueString);
      // For subclasses of Date an instance of the subclass is created with the parsed time
      if (clazz != Date.class)
        {
        Date date = (Date)ReflectionUtil.createInstanceNoConstructorCall(clazz);
        date.setTime(((Date)result).getTime());
        result = date;
        }
      }
    else if (clazz == Boolean.class || clazz == boolean.class)
      {
      result = Boolean.valueOf(valueString);
      }
    else if (clazz == Double.class || clazz == double.class)
      {
      result = Double.valueOf(valueString);
      }
    else if (clazz == Float.class || clazz == float.class)
      {
      result = Float.valueOf(valueString);
      }
    else if (ReflectionUtil.isClassEnum(clazz))
      {
      if (valueString.equals("null"))
        // The string "null" stands for a null enum value
        {
        result = null;
        }
      else
        {
        result = ReflectionUtil.stringToEnum(clazz, valueString);
        }
      }
    else if (clazz.isArray())
      {
      // The class is an array
      if (lengthString == null)
        {
        throw new RuntimeException("length == null");
        }
      int length = StringUtil.stringToInt(lengthString);

      result = Array.newInstance(clazz.getComponentType(), length);
      if (length < 0)
        {
        throw new RuntimeException("length < 0");
        }
      else if (length > 0)
        {
        if (valueString.startsWith("[") && valueString.endsWith("]"))
          {
          valueString = valueString.substring(1, valueString.length() - 1);
          }
        String[] parts = valueString.split(",");
        for (int i = 0; i < parts.length; i++)
          {
          String part = parts[i];
          // Elements may be surrounded by whitespace, so the string is trimmed here
          part = part.trim();
          // Recursive call
          Array.set(result, i, stringValueToSimpleObject(clazz.getComponentType(), part, null));
          }
        }
      }
    else
      {
      throw new RuntimeException("Unknown simple class " + clazz);
      }
    return result;
    }

  @Override
  public void endElement(String tagName, String localName, int lineNumber)
    {
    if (tagName.equals("XmlSerializer"))
      // This tag is just skipped
      {
      if (done)
        {
        return;
        }
      else
        {
        throw new RuntimeException("Not done XmlSerializer");
        }
      }
    if (done)
      {
      throw new RuntimeException("Already done");
      }
    if (tagName.equals("Field"))
      // The flags belong to the field that ends here
      {
      currentData.fieldIsMissing = false;
      currentData.fieldClassIsMissing = false;
      }
    if (!currentData.classIsMissing)
      {
      if (tagName.equals("Entry"))
        {
        if (currentData.type != Type.MAP)
          {
          throw new RuntimeException("currentData.type != Type.MAP");
          }
        if (!currentData.entryClassIsMissing)
          {
          Update update = new Update();
          update.type = Type.MAP;
          update.map = currentData.map;
          update.keyObject = currentData.entryKeyObject;
          update.keyReferenceId = currentData.entryKeyReference;
          update.value = currentData.entryValueObject;
          update.referenceId = currentData.entryValueReference;
          currentData.addAfterArrayCollectionMapUpdate(update);
          }
        currentData.entryKeyObject = null;
        currentData.entryKeyReference = null;
        currentData.entryKeyIsSet = false;
        currentData.entryValueObject = null;
        currentData.entryValueReference = null;
        currentData.entryClassIsMissing = false;
        }

      if (tagName.equals("SpecialHandling"))
        {
        Update update = new Update();
        update.object = currentData.object;
        update.specialHandling = true;
        update.specialHandlingClass = currentData.specialHandlingClass;
        update.specialHandlingUpdates = currentData.specialHandlingUpdates;
        update.specialHandlingDatas = currentData.specialHandlingDatas;
        updates.add(update);
        }

      if (tagName.equals("Object"))
        {
        if (currentData.afterArrayCollectionMapUpdates != null)
          {
          updates.addAll(currentData.afterArrayCollectionMapUpdates);
          currentData.afterArrayCollectionMapUpdates = null;
          }
        }
      }

    if (tagName.equals("Object") || tagName.equals("SpecialHandling"))
      {
      if (dataStack.size() == 0)
        {
        done = true;
        }
      else
        {
        if (inSpecialHandlingObject)
          {
          inSpecialHandlingObject = false;
          }
        currentData = dataStack.pop();
        }
      }
    }

  @Override
  public void endOfDocumentReached()
    {
    if (!done)
      {
      throw new RuntimeException("!done");
      }
    // The updates are executed after the whole document has been read, so that
    // references to objects that appear later in the document can be resolved.
    executeUpdates(updates);
    }

  void executeUpdates(List<Update> updates)
    {
    for (Update update : updates)
      {
      if (update.specialHandling)
        {
        Method method = XmlSerializerHelperUtil.findReadMethod(update.specialHandlingClass);
        if (method != null)
          {
          for (SpecialHandlingData specialHandlingData : update.specialHandlingDatas)
            {
            if (specialHandlingData.referenceId != null)
              {
              specialHandlingData.value = idToObjectMap.get(specialHandlingData.referenceId);
              if (specialHandlingData.value == null && !idToObjectMap.containsKey(specialHandlingData.referenceId))
                {
                throw new RuntimeException("Data object not found " + specialHandlingData.referenceId);
                }
              }
            }
          XmlObjectInputStream input;
          try
            {
            input = new XmlObjectInputStream(this, update.specialHandlingUpdates, update.specialHandlingDatas);
            }
          catch (IOException e)
            {
            throw new RuntimeException(e);
            }
          Object[] arguments = {input};
          ReflectionUtil.invokeMethod(update.object, method, arguments);
          input.checkAllDataRead();
          }
        else
          // Without a read method the recorded field updates are applied directly
          {
          executeUpdates(update.specialHandlingUpdates);
          }
        }
      else
        {
        Object value;
        if (update.referenceId != null)
          {
          value = idToObjectMap.get(update.referenceId);
          if (value == null)
            {
            if (!idToObjectMap.containsKey(update.referenceId))
              {
              throw new RuntimeException("Object not found " + update.referenceId);
              }
            // The class of the object is missing, so this place is left empty
            continue;
            }
          }
        else
          {
          value = update.value;
          }
        switch (update.type)
          {
          case ARRAY:
            if (value != null && !XmlSerializerHelperUtil.isAssignableFrom(update.object.getClass().getComponentType(), value.getClass()))
              {
              switch (XmlDeserializerMapper.fieldTypeMismatchLogLevel)
                {
                case ERROR:
                  throw new RuntimeException("Array index " + update.arrayIndex + " in class \""
                      + update.object.getClass().getCanonicalName()
                      + "\" can't be assigned the value \"" + value + "\" of class \""
                      + value.getClass().getCanonicalName() + "\".");
                case WARNING:
                  System.err.println("WARNING: Array index " + update.arrayIndex + " in class \""
                      + update.object.getClass().getCanonicalName()
                      + "\" can't be assigned the value \"" + value + "\" of class \""
                      + value.getClass().getCanonicalName() + "\". The value will not be loaded.");
                  continue;
                case INFO:
                  System.out.println("Info: Array index " + update.arrayIndex + " in class \""
                      + update.object.getClass().getCanonicalName()
                      + "\" can't be assigned the value \"" + value + "\" of class \""
                      + value.getClass().getCanonicalName() + "\". The value will not be loaded.");
                  continue;
                case IGNORE:
                  continue;
                default:
                  throw new RuntimeException("Internal error " + XmlDeserializerMapper.fieldTypeMismatchLogLevel);
                }
              }
            Array.set(update.object, update.arrayIndex, value);
            break;
          case COLLECTION:
              {
              update.collection.add(value);
              }
            break;
          case MAP:
            Object keyValue;
            if (update.keyReferenceId != null)
              {
              keyValue = idToObjectMap.get(update.keyReferenceId);
              if (keyValue == null)
                {
                if (!idToObjectMap.containsKey(update.keyReferenceId))
                  {
                  throw new RuntimeException("Object not found " + update.keyReferenceId);
                  }
                continue;
                }
              }
            else
              {
              keyValue = update.keyObject;
              }
            update.map.put(keyValue, value);
            break;
          case OBJECT:
            if (value != null && !XmlSerializerHelperUtil.isAssignableFrom(update.field.getType(), value.getClass()))
              {
              switch (XmlDeserializerMapper.fieldTypeMismatchLogLevel)
                {
                case ERROR:
                  throw new RuntimeException("Field \"" + update.field.getName() + "\" in class \""
                      + update.field.getDeclaringClass().getCanonicalName()
                      + "\" can't be assigned the value \"" + value + "\" of class \""
                      + value.getClass().getCanonicalName() + "\", because the field is of class \""
                      + update.field.getType().getCanonicalName() + "\".");
                case WARNING:
                  System.err.println("WARNING: Field \"" + update.field.getName() + "\" in class \""
                      + update.field.getDeclaringClass().getCanonicalName()
                      + "\" can't be assigned the value \"" + value + "\" of class \""
                      + value.getClass().getCanonicalName() + "\", because the field is of class \""
                      + update.field.getType().getCanonicalName() + "\". The field value will not be loaded.");
                  continue;
                case INFO:
                  System.out.println("Info: Field \"" + update.field.getName() + "\" in class \""
                      + update.field.getDeclaringClass().getCanonicalName()
                      + "\" can't be assigned the value \"" + value + "\" of class \""
                      + value.getClass().getCanonicalName() + "\", because the field is of class \""
                      + update.field.getType().getCanonicalName() + "\". The field value will not be loaded.");
                  continue;
                case IGNORE:
                  continue;
                default:
                  throw new RuntimeException("Internal error " + XmlDeserializerMapper.fieldTypeMismatchLogLevel);
                }
              }
            ReflectionUtil.setFieldValue(update.object, update.field, value);
            break;
          default:
            throw new RuntimeException("Unknown type " + update.type);
          }
        }
      }
    }

  /**
   * @return the root object of the XML after it has been deserialized.
   */
  public Serializable getResultObject()
    {
    return resultObject;
    }
  }
