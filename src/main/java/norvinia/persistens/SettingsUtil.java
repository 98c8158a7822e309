package norvinia.persistens;

import norvinia.FileUtil;
import norvinia.ReflectionUtil;
import norvinia.Util;
import norvinia.xml.XmlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * Holds one application-wide ISettings instance. It is loaded once from settingsFileName, falls
 * back to defaults and is saved either as XML or with Java serialization, depending on useXml.
 */
public class SettingsUtil {
    
    private static final String XML_SETTINGS_EXTENSION = "xml";
    private static final String JAVA_SERIALIZATION_SETTINGS_EXTENSION = "dat";
    
    /**
     * The fallback to the old serialized file in loadLocal and its deletion in save only apply
     * when the name ends with "xml", so XML users set a name like "Settings.xml".
     */
    private static String settingsFileName = "Settings." + JAVA_SERIALIZATION_SETTINGS_EXTENSION;
    private static boolean settingsFileNameSet = false;
    /**
     * Default to use XML. If this variable is set to true and the settings file with the ending
     * XML_SETTINGS_EXTENSION doesn't exist, an old Java serialized settings file with the ending
     * JAVA_SERIALIZATION_SETTINGS_EXTENSION is tried to be loaded instead.
     */
    public static boolean useXml = true;
    /**
     * Saves XML settings only, if they changed since loading.
     * If set to false, it always saves.
     */
    public static boolean saveXmlOnlyIfChanged = true;
    /**
     * Exact file text read at load time or last written by saveUsingTempFileIfChanged, compared
     * against fresh XML before saving. It is only filled when useXml and saveXmlOnlyIfChanged are
     * both true.
     */
    private static String originalSettingsContent;
    /**
     * Enables a warning or not, if settings files do not exist when loading
     */
    public static boolean warnOnNotExist = true;
    
    // Instance
    private static ISettings settings;  // != null => load was called
    private static ISettings defaultSettings;  // used if no settings could be loaded
    private static Class<? extends ISettings> defaultSettingsClass;  // alternative to defaultSettings

    public static String getSettingsFileName() {
        return settingsFileName;
    }

    /**
     * Can be set only once; a second call throws, even with the same name.
     */
    public static void setSettingsFileName(String psettingsFileName) {
        if (psettingsFileName == null) throw new IllegalArgumentException("psettingsFileName == null");
        if (settingsFileNameSet) throw new RuntimeException("settingsFileName has already been set to \"" + settingsFileName + "\"");
        settingsFileName = psettingsFileName;
        settingsFileNameSet = true;
    }
    
    /**
     * Load settings only if loading has not already been done.
     * @return the settings
     */
    public static ISettings load() {
        // Once a load succeeds or defaults are used, the cached instance is returned without
        // reading the file again.
        if (settings == null) {
            if (!loadLocal()) {
                if (defaultSettings == null && defaultSettingsClass == null) throw new RuntimeException("defaultSettings (and defaultSettingsClass) is null. Call setDefaultSettings()!");
                if (defaultSettingsClass != null) {
                    // With a class given, every fallback creates a new instance through its
                    // default constructor and replaces the earlier default.
                    defaultSettings = ReflectionUtil.createInstanceDefaultConstructor(defaultSettingsClass);
                }
                settings = defaultSettings;
            }
        }
        return settings;
    }
    
    /**
     * defaultSettings and defaultSettingsClass exclude each other, and each can be set only once.
     */
    public static void setDefaultSettings(ISettings pdefaultSettings) {
        if (pdefaultSettings == null) throw new IllegalArgumentException("pdefaultSettings == null");
        if (defaultSettings != null) throw new RuntimeException("defaultSettings has already been set to " + defaultSettings);
        if (defaultSettingsClass != null) throw new RuntimeException("defaultSettingsClass has already been set to " + defaultSettingsClass);
        defaultSettings = pdefaultSettings;
    }
    
    public static void setDefaultSettingsClass(Class<? extends ISettings> pdefaultSettingsClass) {
        if (pdefaultSettingsClass == null) throw new IllegalArgumentException("pdefaultSettingsClass == null");
        if (defaultSettings != null) throw new RuntimeException("defaultSettings has already been set to " + defaultSettings);
        if (defaultSettingsClass != null) throw new RuntimeException("defaultSettingsClass has already been set to " + defaultSettingsClass);
        defaultSettingsClass = pdefaultSettingsClass;
    }
    
    /**
     * Drops the cached instance so the file is read again; if that fails, defaults are used again.
     */
    public static ISettings reload() {
        settings = null;
        return load();
    }
    
    private static String calculateOldFileName() {
        // Strips the "xml" suffix and appends "dat", e.g. "Settings.xml" becomes "Settings.dat".
        // Callers check endsWith(XML_SETTINGS_EXTENSION) first.
        String oldFileName = settingsFileName.substring(0, settingsFileName.length() - XML_SETTINGS_EXTENSION.length());
        oldFileName += JAVA_SERIALIZATION_SETTINGS_EXTENSION;
        return oldFileName;
    }
    
    /**
     * Loads the settings
     * @return true, if settings were loaded, else false.
     */
    private static boolean loadLocal() {
        if (!(new File(settingsFileName).exists())) {
            if (warnOnNotExist) Util.printMessageWithSourceLine("!new File(" + settingsFileName + ").exists()");
            // If the XML file is missing, a Java-serialized file with the same base name is loaded
            // instead. The next save in XML mode writes the XML file and deletes that old file.
            if (useXml && settingsFileName.endsWith(XML_SETTINGS_EXTENSION)) {
                String oldFileName = calculateOldFileName();
                if ((new File(oldFileName)).exists()) {
                    settings = (ISettings)SerializableUtil.loadObjectFromFile(oldFileName);
                    return settings != null;
                }
                else {
                    if (warnOnNotExist) Util.printMessageWithSourceLine("!new File(" + oldFileName + ").exists()");
                }
            }
            return false;
        }
        if (useXml) {
            if (saveXmlOnlyIfChanged) {
                // The raw text is kept so that saveUsingTempFileIfChanged can skip an unchanged
                // save.
                originalSettingsContent = FileUtil.readFile(settingsFileName, "UTF-8");
                settings = (ISettings)XmlUtil.xmlStringToObject(originalSettingsContent);
            }
            else {
                settings = (ISettings)SerializableUtil.loadObjectFromFileAsXml(settingsFileName);
            }
        }
        else {
            settings = (ISettings)SerializableUtil.loadObjectFromFile(settingsFileName);
        }
        return settings != null;
    }
    
    public static void saveUsingTempFileIfChanged() {
        saveUsingTempFileIfChanged(settingsFileName);
    }
    
    public static void saveUsingTempFileIfChanged(String fileName) {
        String xmlToWrite = null;
        // Skips writing when the XML output equals the text loaded or last saved. If no text was
        // kept, the comparison fails and the file is written.
        if (useXml && saveXmlOnlyIfChanged) {
            String currentSettingsXmlString = XmlUtil.objectToXmlString(settings);
            if (currentSettingsXmlString.equals(originalSettingsContent)) {
                Util.printMessageWithSourceLine("Settings not changed => No save");
                return;
            }
            else {
                // save
                xmlToWrite = currentSettingsXmlString;
            }
        }
        final String finalXmlToWrite = xmlToWrite;
        // The action writes into tempFileName: the XML computed above if there is any, else save()
        // serializes into it. backupOldFile returns false.
        FileUtil.writeUsingTempFile(fileName, new FileUtil.WriteUsingTempFileAction() {
            @Override public void saveFile(String tempFileName, boolean append, String encoding) throws IOException {
                if (finalXmlToWrite != null) {
                    FileUtil.writeFile(tempFileName, finalXmlToWrite, false, "UTF-8");
                }
                else {
                    SettingsUtil.save(tempFileName);
                }
            }
            @Override public void writeContentOfFile(BufferedWriter writer) throws IOException {
                // This action only supplies saveFile; writeContentOfFile is not expected to be
                // used.
                throw new RuntimeException("Internal error. Should not be called");
            }
            @Override public boolean backupOldFile() { return false; }
        });
        if (fileName.equals(settingsFileName)) originalSettingsContent = xmlToWrite;
    }
    
    public static void save() {
        save(settingsFileName);
    }
    
    public static void save(String fileName) {
        if (useXml) {
            SerializableUtil.saveObjectToFileAsXML(fileName, settings);
            // the old serialized file only differs from the settings file if that one ends with XML_SETTINGS_EXTENSION
            if (settingsFileName.endsWith(XML_SETTINGS_EXTENSION)) {
                // This is keyed on settingsFileName, not fileName, so saving to a temp file also
                // deletes the old serialized file.
                String oldFileName = calculateOldFileName();
                File f = new File(oldFileName);
                if (f.exists()) {
                    Util.printMessageWithSourceLine("new File(" + oldFileName + ").exists() => Delete");
                    f.delete();
                }
            }
        }
        else {
            SerializableUtil.saveObjectToFile(fileName, settings);
        }
    }

}
