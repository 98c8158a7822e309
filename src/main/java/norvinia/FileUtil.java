package norvinia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public class FileUtil {

	private static final String TEMP_FILE_EXTENSION = ".tmp";
	private static final String BACKUP_FILE_EXTENSION = ".bak";

	/**
	 * Writes a file through a temp file: the action writes the temp file, which then replaces the
	 * file. The default saveFile opens a writer on the temp file and calls writeContentOfFile.
	 */
	public static abstract class WriteUsingTempFileAction {

		public void saveFile(String tempFileName, boolean append, String encoding) throws IOException {
			BufferedWriter writer = createBufferedWriter(tempFileName, append, encoding);
			try {
				writeContentOfFile(writer);
			}
			finally {
				writer.close();
			}
		}

		public abstract void writeContentOfFile(BufferedWriter writer) throws IOException;

		/**
		 * When true the old file is kept as fileName + ".bak".
		 */
		public abstract boolean backupOldFile();
	}

	/**
	 * False for null and for names such as URLs that name no file.
	 */
	public static boolean exists(String fileName) {
		if (fileName == null)
			return false;
		return new File(fileName).exists();
	}

	public static void delete(String fileName) {
		try {
			Files.delete(new File(fileName).toPath());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void mkdirs(String path) {
		mkdirs(new File(path));
	}

	public static void mkdirs(File path) {
		try {
			Files.createDirectories(path.toPath());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The directory part of a file name without the last separator, "" for a bare name.
	 * "dir/" gives "dir". Both / and \ count as separators.
	 */
	public static String calculatePath(String fileName) {
		int index = lastSeparatorIndex(fileName);
		if (index < 0)
			return "";
		if (index == 0)
			return fileName.substring(0, 1);
		return fileName.substring(0, index);
	}

	public static String calculateAbsolutePath(String dir) {
		return new File(dir).getAbsolutePath();
	}

	public static String calculateAbsoluteFileName(String fileName) {
		return new File(fileName).getAbsolutePath();
	}

	/**
	 * The part after the last / or \.
	 */
	public static String calculateFileName(String fileName) {
		return fileName.substring(lastSeparatorIndex(fileName) + 1);
	}

	public static String calculateFileNameNoExtension(String fileName) {
		String name = calculateFileName(fileName);
		int index = name.lastIndexOf('.');
		if (index <= 0)
			return name;
		return name.substring(0, index);
	}

	private static int lastSeparatorIndex(String fileName) {
		return Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
	}

	/**
	 * Adds File.separator unless the path already ends with a separator; "" stays "".
	 */
	public static String addDirectorySeparatorToPath(String path) {
		if (path.length() == 0 || path.endsWith(File.separator) || path.endsWith("/"))
			return path;
		return path + File.separator;
	}

	public static String readFile(String fileName, String encoding) {
		try {
			return new String(Files.readAllBytes(new File(fileName).toPath()), Charset.forName(encoding));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes content as it is, with no change of line ends. Missing parent directories are created.
	 */
	public static void writeFile(String fileName, String content, boolean append, String encoding) {
		try {
			Files.createDirectories(new File(fileName).getAbsoluteFile().getParentFile().toPath());
			Files.write(new File(fileName).toPath(), content.getBytes(Charset.forName(encoding)),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static BufferedWriter createBufferedWriter(String fileName, boolean append, String encoding) {
		try {
			return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, append), Charset.forName(encoding)));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The action writes fileName + ".tmp", which then replaces fileName. The file is
	 * left unchanged when the action fails. Missing parent directories are created.
	 */
	public static void writeUsingTempFile(String fileName, WriteUsingTempFileAction action) {
		Path file = new File(fileName).toPath();
		String tempFileName = fileName + TEMP_FILE_EXTENSION;
		Path tempFile = new File(tempFileName).toPath();
		try {
			Files.createDirectories(file.toAbsolutePath().getParent());
			Files.deleteIfExists(tempFile);
			try {
				action.saveFile(tempFileName, false, "UTF-8");
			}
			catch (IOException | RuntimeException e) {
				Files.deleteIfExists(tempFile);
				throw e;
			}
			if (action.backupOldFile() && Files.exists(file))
				Files.move(file, new File(fileName + BACKUP_FILE_EXTENSION).toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
