package norvinia.persistens;

import norvinia.FileUtil;
import norvinia.xml.XmlUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Static helpers that store one object per file, either with Java serialization or as XML through
 * XmlUtil.
 */
public class SerializableUtil {

    /**
     * Loads an object from the file.
     * @param pfileName file to load the serialized object from
     * @return the object loaded from the file. If something is wrong, a runtime exception is thrown.
     */
    public static Serializable loadObjectFromFile(String pfileName) {
        try (FileInputStream fin = new FileInputStream(pfileName);
                ObjectInputStream ois = new ObjectInputStream(fin)) {
            return (Serializable)ois.readObject();
        }
        catch (Exception e) {
            // Every failure, such as a missing file, an I/O error or an unknown class, reaches the
            // caller as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves the pobj in Java serialization to the file with the given path.
     * @param pfileName path and file name where pobj should be saved
     * @param pobj object to save
     */
    public static void saveObjectToFile(String pfileName, Serializable pobj) {
        try {
            // An existing file is deleted first and missing parent directories are created, so the
            // stream below starts a fresh file.
            if (FileUtil.exists(pfileName)) FileUtil.delete(pfileName);
            String path = FileUtil.calculatePath(pfileName);
            if (path != null && path.length() > 0) FileUtil.mkdirs(path);
            try (FileOutputStream fout = new FileOutputStream (pfileName);
                    ObjectOutputStream oos = new ObjectOutputStream(fout)) {
                oos.writeObject(pobj);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes XML instead of Java serialization; read it back with loadObjectFromFileAsXml, not
     * loadObjectFromFile.
     */
    public static void saveObjectToFileAsXML(String pfileName, Serializable pobj) {
        XmlUtil.objectToXmlFile(pfileName, pobj);
    }

    public static Serializable loadObjectFromFileAsXml(String pfileName) {
        return XmlUtil.xmlFileToObject(pfileName);
    }

}
