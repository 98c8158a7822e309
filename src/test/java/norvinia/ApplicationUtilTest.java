/*
 * Tests the application start-up helpers. The first test sets the UserDataPath system property,
 * captures standard output and checks the crash log name, settings file name and frame title
 * derived from the app name and version; it then checks that a changed setting is saved to that
 * file. The second test starts a child JVM with a SettingsFileName property and a mixed locale
 * environment, then checks the markers it prints.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvinia.exception.MyLog;
import norvinia.persistens.ISettings;
import norvinia.persistens.SettingsUtil;

public class ApplicationUtilTest {

	public static class AppSettings implements ISettings {
		public String text = "default";
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Started in a child JVM with the environment and properties set by the test.
	 */
	public static class OtherApplication {
		/**
		 * The child prints these markers so the parent test can check the locale and title in its
		 * captured output.
		 */
		public static void main(String[] args) {
			ApplicationUtil.initOtherApplication("Other", "2.0", 0, AppSettings.class);
			System.out.println("LOCALE=" + Locale.getDefault());
			System.out.println("TITLE=" + ApplicationUtil.getDefaultApplicationFrameTitle());
		}
	}

	@Test
	void guiApplicationStartsWithUserDataPath(@TempDir Path dir) throws Exception {
		String userDataPath = dir.toString() + File.separator;
		// The property is set before init so the expected names start in the temp folder. The
		// trailing separator is part of them, as in dir + separator + "Crash log for App.txt".
		System.setProperty("UserDataPath", userDataPath);
		PrintStream standardOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// An empty name and a name ending in a space are both expected to be rejected.
			assertThrows(RuntimeException.class, () -> ApplicationUtil.initGuiApplication("", "1.2", 7, AppSettings.class));
			assertThrows(RuntimeException.class, () -> ApplicationUtil.initGuiApplication("App ", "1.2", 7, AppSettings.class));
			ApplicationUtil.initGuiApplication("App", "1.2", 7, AppSettings.class);
		} finally {
			// Restored in finally, so a failing init does not leave System.out captured for later
			// tests.
			System.setOut(standardOut);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed.contains("App version 1.2 (Build: 7) is running"), printed);
		String crashLog = userDataPath + "Crash log for App.txt";
		assertTrue(printed.contains("CRASH_LOG_FILE_NAME: " + crashLog), printed);
		assertEquals(crashLog, MyLog.logFileName);
		String settingsFile = userDataPath + "App settings.xml";
		assertTrue(printed.contains("SETTINGS_FILE_NAME: " + settingsFile), printed);
		assertEquals("App (1.2)", ApplicationUtil.getDefaultApplicationFrameTitle());

		((AppSettings) SettingsUtil.load()).text = "saved";
		// Changing a settings field is expected to make this call write the settings file.
		SettingsUtil.saveUsingTempFileIfChanged();
		assertTrue(new File(settingsFile).exists());
	}

	@Test
	void otherApplicationUsesSettingsFileNameAndFixesLocale(@TempDir Path dir) throws Exception {
		String settingsFile = dir.resolve("other.xml").toString();
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-DSettingsFileName=" + settingsFile,
				OtherApplication.class.getName());
		builder.directory(dir.toFile());
		// LC_ALL would override LANG and LC_NUMERIC, so it is removed. With an English LANG and a
		// German LC_NUMERIC, the child is expected to report de_DE.
		builder.environment().remove("LC_ALL");
		builder.environment().put("LANG", "en_US.UTF-8");
		builder.environment().put("LC_NUMERIC", "de_DE.UTF-8");
		// Standard error is merged into the captured output, so error text shows in assertion
		// messages.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		// All output is read before waitFor, so a full output pipe cannot block the child.
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), printed);
		assertTrue(printed.contains("Other version 2.0 is running"), printed);
		assertTrue(printed.contains("SETTINGS_FILE_NAME: " + settingsFile), printed);
		assertTrue(printed.contains("TITLE=Other (2.0)"), printed);
		assertTrue(printed.contains("LOCALE=de_DE"), printed);
	}
}
