/*
 * ObjectFile keeps one object tied to a file; saveIfChanged writes only when the content differs
 * from what was last saved, and returns whether it wrote. A second ObjectFile on an existing file
 * takes the stored object instead of its default. The other tests use SerializableUtil and
 * FileUtil.writeUsingTempFile to save into folders that do not exist yet.
 */
package norvinia.persistens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;

import norvinia.FileUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ObjectFileTest {

	/**
	 * Serializable so that SerializableUtil can store it with Java serialization.
	 */
	public static class Data implements Serializable {
		public String text;
		public int number;

		public Data(String text, int number) {
			this.text = text;
			this.number = number;
		}

		private static final long serialVersionUID = 1L;
	}

	@Test
	void objectFileKeepsOneObject(@TempDir Path dir) {
		String fileName = dir.resolve("data.xml").toString();
		ObjectFile<Data> file = new ObjectFile<Data>(fileName, new Data("a", 1));
		assertEquals("a", file.getObject().text);
		// The first save writes the new file and returns true; the second finds nothing changed
		// and returns false.
		assertTrue(file.saveIfChanged());
		assertFalse(file.saveIfChanged());
		// Changing a field of the held object, without setObject, still counts as a change, so the
		// comparison is by content.
		file.getObject().number = 2;
		assertTrue(file.saveIfChanged());

		// The file already exists, so the default ("z", 0) is ignored and the stored number 2 is
		// loaded.
		ObjectFile<Data> direct = new ObjectFile<Data>(fileName, new Data("z", 0), false);
		assertEquals(2, direct.getObject().number);
		direct.setObject(new Data("b", 3));
		direct.saveAlways();
		assertEquals("b", new ObjectFile<Data>(fileName, new Data("z", 0)).getObject().text);
	}

	@Test
	void serializableUtilSavesAndLoads(@TempDir Path dir) {
		String datFile = dir.resolve("new folder/data.dat").toString();
		SerializableUtil.saveObjectToFile(datFile, new Data("serialized", 4));
		// The second save replaces the first one's content.
		SerializableUtil.saveObjectToFile(datFile, new Data("serialized again", 5));
		Data data = (Data) SerializableUtil.loadObjectFromFile(datFile);
		assertEquals("serialized again", data.text);
		assertEquals(5, data.number);

		String xmlFile = dir.resolve("a/b/data.xml").toString();
		SerializableUtil.saveObjectToFileAsXML(xmlFile, new Data("xml", 6));
		data = (Data) SerializableUtil.loadObjectFromFileAsXml(xmlFile);
		assertEquals("xml", data.text);
		assertEquals(6, data.number);
	}

	@Test
	void writeUsingTempFileMakesMissingFolders(@TempDir Path dir) {
		String fileName = dir.resolve("new folder/text.txt").toString();
		// The action writes the content and declines a backup of any old file.
		FileUtil.writeUsingTempFile(fileName, new FileUtil.WriteUsingTempFileAction() {
			@Override public void writeContentOfFile(BufferedWriter writer) throws IOException { writer.write("text"); }
			@Override public boolean backupOldFile() { return false; }
		});
		assertEquals("text", FileUtil.readFile(fileName, "UTF-8"));
	}
}
