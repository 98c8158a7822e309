/*
 * Binds one Serializable object to a file holding its XML form in UTF-8. The constructor reads and
 * casts the file if it exists; otherwise it uses the default object. originalContent holds the
 * last text read or written. saveIfChanged serializes the object and writes only when the XML
 * differs from that text. setFileName and setObject clear it, so the next save always writes.
 */
package norvinia.persistens;

import norvinia.FileUtil;
import norvinia.StringUtil;
import norvinia.xml.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;

public class ObjectFile<T extends Serializable> {
    private String fileName;
    /**
     * Null means no known disk content for the current file name.
     */
    private String originalContent;

    private T object;

    private boolean saveUsingTempFile;

    public ObjectFile(String fileName, T defaultObject) {
        this(fileName, defaultObject, true);
    }

    public ObjectFile(String fileName, T defaultObject, boolean saveUsingTempFile) {
        this.fileName = fileName;
        this.saveUsingTempFile = saveUsingTempFile;

        if (FileUtil.exists(this.fileName)) {
            originalContent = FileUtil.readFile(this.fileName, "UTF-8");
            @SuppressWarnings("unchecked")
            T loadedObject = (T) XmlUtil.xmlStringToObject(originalContent);
            this.object = loadedObject;

            if (this.object == null) throw new RuntimeException("object == null " + fileName + "   " + originalContent);

            // Requires exact class equality with the default, so a subclass is rejected too.
            if (!this.object.getClass().equals(defaultObject.getClass())) {
                throw new ClassCastException("loadedObject.getClass() != defaultObject.getClass() " + this.object.getClass().getName() + " != " + defaultObject.getClass().getName());
            }
        } else {
        	this.object = defaultObject;
        }
    }

    public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
    	// Setting the same name keeps the cached content.
    	if (StringUtil.stringEquals(this.fileName, fileName)) return;
		this.fileName = fileName;
		originalContent = null;
	}

	public void setObject(T object) {
		this.object = object;
		originalContent = null;
	}

	public T getObject() {
        return object;
    }

    /**
     * The object is compared in its serialized form, so changes made in place to the returned
     * object are still detected.
     */
    public boolean saveIfChanged() {
        String newString = XmlUtil.objectToXmlString(object);
        if (newString.equals(originalContent)) return false;
        saveAlways(newString);
        return true;
    }

    public void saveAlways() {
        saveAlways(XmlUtil.objectToXmlString(object));
    }

    private void saveAlways(final String newString) {
        // The temp-file path is used only when content was read or written for this name; a new
        // file, or one after setFileName or setObject, is written directly.
        if (saveUsingTempFile && (originalContent != null)) {
            FileUtil.writeUsingTempFile(fileName, new FileUtil.WriteUsingTempFileAction() {
				@Override
				public void saveFile(String tempFileName, boolean append, String encoding) throws IOException {
					// Writes the captured XML text to the temp file name it is given.
					FileUtil.writeFile(tempFileName, newString, false, "UTF-8");
				}

				@Override
				public void writeContentOfFile(BufferedWriter out) throws IOException {
					throw new RuntimeException("Internal error. Should not be called");
				}
    			
    			@Override
    			public boolean backupOldFile() {
    				return false;
    			}
    		});
        } else {
        	FileUtil.writeFile(fileName, newString, false, "UTF-8");
        }

        // Updated only after the write returns, so if the write throws, the next saveIfChanged
        // tries again.
        originalContent = newString;
    }

	@Override
	public String toString() {
		return fileName;
	}
}
