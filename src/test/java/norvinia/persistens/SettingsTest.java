/*
 * The three tests run in a fixed order and share one settings file in a static temp folder, named
 * through the SettingsFileName property before the application is initialised. The first saves
 * changes as XML, reloads them, and checks that an unchanged save leaves the file alone. The
 * second checks that going back to the loaded value is still saved. The third switches to Java
 * serialization and then checks that an old .dat file is read when the XML file is missing.
 */
package norvinia.persistens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import norvinia.ApplicationUtil;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SettingsTest {

	public static class TestSettings extends AbstractSettingWithFrameDialogAndTableSettings {
		public String name = "default";
		public int count = 1;
		public FrameSettings mainFrame = new FrameSettings();
		private static final long serialVersionUID = 1L;
	}

	@TempDir
	static Path dir;
	static File xmlFile;

	@BeforeAll
	static void init() {
		// the first save makes the folder
		xmlFile = dir.resolve("new/SettingsTest settings.xml").toFile();
		// The property must be set before initTuiApplication so the settings use this file.
		System.setProperty("SettingsFileName", xmlFile.getPath());
		ApplicationUtil.initTuiApplication("SettingsTest", "1.0", 1, TestSettings.class);
	}

	@Test
	@Order(1)
	void changedSettingsAreSavedAsXmlAndReloaded() {
		TestSettings settings = (TestSettings) SettingsUtil.load();
		assertEquals("default", settings.name);
		settings.name = "changed";
		settings.count = 42;
		settings.mainFrame.set(640, 480, 10, 20);
		settings.mainFrame.setState(Frame.MAXIMIZED_BOTH);
		SettingsUtil.saveUsingTempFileIfChanged();

		// reload reads the file into a new object, so the values below come from disk.
		TestSettings loaded = (TestSettings) SettingsUtil.reload();
		assertNotSame(settings, loaded);
		assertEquals("changed", loaded.name);
		assertEquals(42, loaded.count);
		assertEquals(640, loaded.mainFrame.getWidth());
		assertEquals(20, loaded.mainFrame.getY());
		assertEquals(Frame.MAXIMIZED_BOTH, loaded.mainFrame.getState());

		// an unchanged save writes nothing
		assertTrue(xmlFile.setLastModified(1000));
		SettingsUtil.saveUsingTempFileIfChanged();
		assertEquals(1000, xmlFile.lastModified());
	}

	@Test
	@Order(2)
	void changingBackToTheLoadedValueIsSaved() {
		TestSettings settings = (TestSettings) SettingsUtil.reload();
		settings.name = "other";
		// Saving "other" first means the change back to "changed" differs from the last save and
		// must be written again.
		SettingsUtil.saveUsingTempFileIfChanged();
		settings.name = "changed";
		SettingsUtil.saveUsingTempFileIfChanged();
		assertEquals("changed", ((TestSettings) SettingsUtil.reload()).name);
	}

	@Test
	@Order(3)
	void javaSerializationAndOldDatFile() throws Exception {
		// useXml is static. With it off, the same file name receives a serialization stream, whose
		// first byte is 0xAC, the start of the standard stream header.
		SettingsUtil.useXml = false;
		((TestSettings) SettingsUtil.load()).count = 7;
		SettingsUtil.saveUsingTempFileIfChanged();
		assertEquals((byte) 0xAC, Files.readAllBytes(xmlFile.toPath())[0]);
		assertEquals(7, ((TestSettings) SettingsUtil.reload()).count);

		// an old serialized file is loaded when the XML file is missing
		SettingsUtil.useXml = true;
		File datFile = new File(xmlFile.getParent(), "SettingsTest settings.dat");
		// The file is renamed to the .dat name with the same base name, so the XML file is missing
		// and reload falls back to the .dat file.
		assertTrue(xmlFile.renameTo(datFile));
		TestSettings settings = (TestSettings) SettingsUtil.reload();
		assertEquals(7, settings.count);
		SettingsUtil.saveUsingTempFileIfChanged();
		assertEquals(7, ((TestSettings) SettingsUtil.reload()).count);
	}
}
