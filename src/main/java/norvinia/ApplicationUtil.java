/*
 * Performs one-time start-up setup for an application and keeps its name, version and build in
 * static state for the getters further down. Every public init method ends up in initApplication,
 * which checks its arguments, prints a start message, installs GUI or TUI exception handlers, sets
 * the crash log and settings file names, and may adjust the default locale. The public print
 * flags, fixLocale and setPrintUserHome are read only during that call, so they must be set before
 * it. getApplicationName throws until an init method has stored a name, and the version getters
 * also throw when init was given no version.
 */
package norvinia;

import norvinia.exception.ExceptionUtil;
import norvinia.exception.ExceptionViewDialog;
import norvinia.exception.MyLog;
import norvinia.persistens.ISettings;
import norvinia.persistens.SettingsUtil;
import norvinia.ui.other.GUIUtil;

import java.util.Locale;

public class ApplicationUtil {

	/**
	 * Read by initApplication: when true, a start message with the name is printed to standard
	 * out, with the version and build added when they are present.
	 */
	public static boolean printStartMessage = true;
	public static boolean printConfiguration = true;
	/**
	 * printUserHomeChanged records an explicit setPrintUserHome call, so the TUI default of hiding
	 * USER_HOME does not override the caller's choice.
	 */
	private static boolean printUserHome = true;
	private static boolean printUserHomeChanged = false;
	public static boolean printUserDataPath = true;
	public static boolean printApplicationStartPath = false;
	public static boolean includeVersionInDefaultFrameTitle = true;
	public static boolean fixLocale = true;

	/**
	 * Set by initApplication and read by the getters; version stays null when an init overload
	 * without a version is used, and build is then 0.
	 */
	private static String applicationName;
	private static String version;
	private static int build;

	/**
	 * Boolean.getBoolean is true only when the system property DevelopmentMode equals true,
	 * ignoring case; any other value, or no property, gives false.
	 */
	public static final boolean DEVELOPMENT_MODE = Boolean.getBoolean("DevelopmentMode");

	/**
	 * These properties default to the empty string, so they are never null, and an empty value
	 * means the property was not given.
	 */
	public static final String USER_HOME = System.getProperty("UserHome", "");
	public static final String USER_DATA_PATH_SYSTEM_PROPERTY_NAME = "UserDataPath";
	public static final String USER_DATA_PATH = System.getProperty(USER_DATA_PATH_SYSTEM_PROPERTY_NAME, "");
	public static final String APPLICATION_START_PATH = System.getProperty("ApplicationStartPath", "");

	private static enum APPLICATION_TYPE {GUI, TUI, OTHER};

	/**
	 * Default is true
	 */
	public static void setPrintUserHome(boolean printUserHome) {
		// Has an effect only when called before an init method, since initApplication is where the
		// flag is read.
		ApplicationUtil.printUserHome = printUserHome;
		printUserHomeChanged = true;
	}	

	/**
	 * Passing a null version and build 0 leaves isApplicationVersionAndBuildSet false, so the
	 * default frame title then shows only the name.
	 */
	public static void initGuiApplication(String applicationName) {
		initGuiApplication(applicationName, null, 0);
	}

	public static void initGuiApplication(String applicationName, String version, int build) {		
		initApplication(applicationName, APPLICATION_TYPE.GUI, version, build, true, null, null);
	}
	
	/**
	 * Same as initGuiApplication, but leaves MyLog.logFileName untouched and prints no crash log
	 * line.
	 */
	public static void initGuiApplicationDontSetCrashLog(String applicationName, String version, int build) {		
		initApplication(applicationName, APPLICATION_TYPE.GUI, version, build, false, null, null);
	}
	
	public static void initGuiApplication(String applicationName, ISettings defaultSettings) {
		initGuiApplication(applicationName, null, 0, defaultSettings);		
	}
	
	public static void initGuiApplication(String applicationName, String version, int build, ISettings defaultSettings) {		
		initApplication(applicationName, APPLICATION_TYPE.GUI, version, build, true, defaultSettings, null);
	}
	public static void initGuiApplication(String applicationName, Class<? extends ISettings> settingsClass) {
		initGuiApplication(applicationName, null, 0, settingsClass);		
	}
	
	public static void initGuiApplication(String applicationName, String version, int build, Class<? extends ISettings> settingsClass) {		
		initApplication(applicationName, APPLICATION_TYPE.GUI, version, build, true, null, settingsClass);
	}
	
	public static void initTuiApplication(String applicationName) {
		initTuiApplication(applicationName, null, 0);
	}
	
	public static void initTuiApplication(String applicationName, String version, int build) {
		initApplication(applicationName, APPLICATION_TYPE.TUI, version, build, true, null, null);
	}
	
	public static void initTuiApplication(String applicationName, ISettings defaultSettings) {
		initTuiApplication(applicationName, null, 0, defaultSettings);		
	}

	public static void initTuiApplication(String applicationName, String version, int build, ISettings defaultSettings) {
		initApplication(applicationName, APPLICATION_TYPE.TUI, version, build, true, defaultSettings, null);
	}
	
	public static void initTuiApplication(String applicationName, Class<? extends ISettings> settingsClass) {
		initTuiApplication(applicationName, null, 0, settingsClass);		
	}

	public static void initTuiApplication(String applicationName, String version, int build, Class<? extends ISettings> settingsClass) {
		initApplication(applicationName, APPLICATION_TYPE.TUI, version, build, true, null, settingsClass);
	}

	/**
	 * OTHER installs no exception handler; every other step of initApplication still runs.
	 */
	public static void initOtherApplication(String applicationName, String version, int build, Class<? extends ISettings> settingsClass) {
		initApplication(applicationName, APPLICATION_TYPE.OTHER, version, build, true, null, settingsClass);
	}
	
	
	/**
	 * Rejects a null or empty name, a name with leading or trailing whitespace such as " Foo", and
	 * a negative build, each with a RuntimeException. Build 0 is accepted and means no build
	 * number.
	 */
	private static void initApplication(String applicationName, APPLICATION_TYPE applicationType, String version, int build, boolean setCrashLog, ISettings defaultSettings, Class<? extends ISettings> settingsClass) {		
		ApplicationUtil.applicationName = applicationName;
		ApplicationUtil.version = version;
		ApplicationUtil.build = build;
		
		if (applicationName == null)
			throw new RuntimeException("papplicationName == null");
		
		if (ApplicationUtil.applicationName.length() == 0)
			throw new RuntimeException("applicationName.length() == 0");
		
		if (!ApplicationUtil.applicationName.equals(ApplicationUtil.applicationName.trim()))
			throw new RuntimeException("!applicationName.equals(applicationName.trim()) " + ApplicationUtil.applicationName);
		
		if (build < 0)
			throw new RuntimeException("pbuild < 0");
				
		if (printStartMessage) {
			// Example: name Foo, version 2.0 and build 17 print "Foo version 2.0 (Build: 17) is
			// running". With build 0 the build part is dropped, and with a null or empty version
			// only "Foo is running" appears.
			if (ApplicationUtil.version != null && ApplicationUtil.version.length() > 0 && ApplicationUtil.build > 0)
				System.out.println(ApplicationUtil.applicationName + " version " + ApplicationUtil.version + " (Build: " + ApplicationUtil.build + ") is running" + (DEVELOPMENT_MODE ? " (Development mode active)" : ""));
			else if (ApplicationUtil.version != null && ApplicationUtil.version.length() > 0)
				System.out.println(ApplicationUtil.applicationName + " version " + ApplicationUtil.version + " is running" + (DEVELOPMENT_MODE ? " (Development mode active)" : ""));
			else
				System.out.println(ApplicationUtil.applicationName + " is running" + (DEVELOPMENT_MODE ? " (Development mode active)" : ""));
		}
		
		switch (applicationType) {
			case GUI:
				ExceptionUtil.installStandardGuiExceptionHandler();
				// Exception dialogs open with their details already shown only in development
				// mode.
				ExceptionViewDialog.autoShowDetails = DEVELOPMENT_MODE;
				break;
			case TUI:
				ExceptionUtil.installStandardTuiExceptionHandler();
				// A terminal application hides USER_HOME from the configuration printout unless
				// setPrintUserHome was called before init.
				if (printConfiguration && !printUserHomeChanged)
					printUserHome = false;
				break;
			case OTHER:
				break;
			
			default:
				throw new RuntimeException("Unknown applicationType " + applicationType);
		}
		
		if (setCrashLog) {
			// No separator is inserted between USER_DATA_PATH and the file name, so
			// UserDataPath=/data/ with name Foo gives /data/Crash log for Foo.txt. With an empty
			// property, the file is relative to the working directory.
			String crashLogFileName = USER_DATA_PATH + "Crash log for " + ApplicationUtil.applicationName + ".txt";			
			MyLog.logFileName = crashLogFileName;
						
			if (printConfiguration)
				System.out.println("CRASH_LOG_FILE_NAME: " + crashLogFileName);	
		}
		
		// The settings file name is set before SettingsUtil receives the defaults. Both branches
		// below run if both arguments are non-null, though each public overload passes only one of
		// them.
		if (defaultSettings != null || settingsClass != null) {
			String settingsFileName = calculateSettingsFileName(ApplicationUtil.applicationName);
			SettingsUtil.setSettingsFileName(settingsFileName);
			if (printConfiguration)
				System.out.println("SETTINGS_FILE_NAME: " + settingsFileName);	
		}
		
		if (defaultSettings != null)
			SettingsUtil.setDefaultSettings(defaultSettings);		
		if (settingsClass != null)
			SettingsUtil.setDefaultSettingsClass(settingsClass);
		
		
		// An empty USER_HOME is copied as well, which leaves the default chooser path empty.
		GUIUtil.defaultSelectAFileOrDirectoryPath = USER_HOME;
				
		if (printConfiguration) {
			if (printUserHome)
				System.out.println("USER_HOME: " + USER_HOME);
			if (printUserDataPath)
				System.out.println("USER_DATA_PATH: " + USER_DATA_PATH);
			if (printApplicationStartPath)
				System.out.println("APPLICATION_START_PATH: " + APPLICATION_START_PATH);
		}
		
		// Runs for every application type, not only GUI.
		GUIUtil.setLinuxApplicationName(ApplicationUtil.applicationName);

		if (fixLocale)
			fixLocale();
	}
	
	
	/**
	 * Precedence: a non-empty UserDataPath wins, then the SettingsFileName system property, then
	 * the bare name relative to the working directory. Example: name Foo with UserDataPath=/data/
	 * gives /data/Foo settings.xml, and with neither property set it gives Foo settings.xml.
	 */
	private static String calculateSettingsFileName(String applicationName) {
		String settingsFileName = applicationName + " settings.xml";
		if (USER_DATA_PATH.length() > 0)
			return USER_DATA_PATH + settingsFileName;		
		
		String property = System.getProperty("SettingsFileName");
		if (property != null && property.length() > 0)
			return property;
		
		return settingsFileName;
	}
	
	
	/**
	 * Only the version goes into the title, not the build, so version 2.0 gives "Foo (2.0)".
	 * Before any init method this throws through getApplicationName.
	 */
	public static String getDefaultApplicationFrameTitle() {
		if (includeVersionInDefaultFrameTitle && isApplicationVersionAndBuildSet())
			return getApplicationName() + " (" + getApplicationVersion() + ")";
		else
			return getApplicationName();
	}
	
	/**
	 * Always set after initApplication...()
	 */
	public static String getApplicationName() {
		if (applicationName == null)			
			throw new RuntimeException("applicationName == null. Use initApplication...() to set it.");			
		return applicationName;
	}
	
	/**
	 * Only set when used correct initApplication...()
	 */
	public static boolean isApplicationVersionAndBuildSet() {
		// Only the version is checked, so the build can still be 0 when this returns true.
		return version != null;
	}
	
	public static String getApplicationVersion() {
		if (version == null)			
			throw new RuntimeException("version == null. Use initApplication...() to set it.");			
		return version;
	}
	
	public static int getApplicationBuild() {
		// The guard tests the version, not the build, so after an init with a version and build 0
		// this returns 0.
		if (version == null)			
			throw new RuntimeException("version == null. Use initApplication...() to set version and build.");			
		return build;
	}

		
	public static boolean isApplicationInstalled() {
		// Counts the application as installed when either the UserHome or the UserDataPath
		// property is non-empty.
		if (USER_HOME != null && USER_HOME.length() > 0)
			return true;
		
		if (USER_DATA_PATH != null && USER_DATA_PATH.length() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Alleen onder Linux: zet de default Locale op basis van LC_NUMERIC (of LC_ALL) als die afwijkt van LANG.
	 */
	public static void fixLocale() {	
		if (!Util.isLinuxOS())
			return;
			
		// LC_NUMERIC takes precedence, and LC_ALL is used only when LC_NUMERIC is unset or empty.
		String localeValue = System.getenv("LC_NUMERIC");			
		if (localeValue == null || localeValue.length() == 0)
			localeValue = System.getenv("LC_ALL");		
		
		// Nothing is changed when the chosen value equals LANG.
		if (StringUtil.stringEquals(localeValue, System.getenv("LANG")))
			return;
		
		if (localeValue == null || localeValue.length() == 0)
			return;
		
		// The two capture groups give language and country, so a value such as nl_NL.UTF-8 is
		// expected to give nl and NL. A value like C or POSIX has no underscore, cannot match, and
		// leaves the locale as it is.
		String[] groups = StringUtil.getGroupsForRegExpAsFlatArray(localeValue, "([a-zA-Z]+)_([a-zA-Z]+).UTF-8");
		if (groups == null || groups.length != 2)
			return;
		
		String language = groups[0];
		String country = groups[1];
		
		System.out.println(ApplicationUtil.class.getSimpleName() + ": Fixing locale numeric to language=\"" + language + "\" and country=\"" + country + "\"");
		
		// The one-argument Locale.setDefault changes the default for every locale category,
		// display as well as format.
		Locale.setDefault(new Locale(language, country));		
	}
	
	
}
