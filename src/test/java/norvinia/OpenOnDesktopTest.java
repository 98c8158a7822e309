/*
 * Checks that NetUtil and Util pass URLs, files and folders on to the desktop by reading the log
 * file named by the DESKTOP_STANDIN_LOG environment variable. The log is deleted before each test
 * and then polled until the expected line appears, because the launch completes in another process
 * after the call returns. The dialog test also scans the JVM's windows to see the progress dialog
 * appear and then go away.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvinia.net.NetUtil;

/** Runs on the stand-in browser and file manager of stubs/desktop, which logs what it was started with. */
public class OpenOnDesktopTest
{
	@TempDir
	Path tempDir;

	@BeforeEach
	public void clearStandInLog() throws Exception
	{
		// Deleting the log first means waitForStandIn can only match lines written during the
		// current test.
		Files.deleteIfExists(Paths.get(System.getenv("DESKTOP_STANDIN_LOG")));
	}

	private static void waitForStandIn(String expectedLine) throws Exception
	{
		final Path log = Paths.get(System.getenv("DESKTOP_STANDIN_LOG"));
		// Polls every 50 ms for up to 15 seconds; the expected text must equal a whole line of the
		// log.
		final long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			if (Files.exists(log) && Files.readAllLines(log).contains(expectedLine))
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("The stand-in was not started with " + expectedLine);
	}

	private static boolean isDialogShowing(String title)
	{
		// Window.getWindows lists every window of this JVM, hidden ones included, so isShowing is
		// checked as well.
		for (Window window : Window.getWindows())
			if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
				return true;
		return false;
	}

	@Test
	public void openBrowserHandsTheEncodedUrlToTheBrowser() throws Exception
	{
		assertTrue(NetUtil.openBrowser("http://127.0.0.1:8080/a b"));
		// The space in the URL must reach the browser encoded as %20.
		waitForStandIn("http://127.0.0.1:8080/a%20b");
	}

	@Test
	public void openBrowserWithDialogShowsTheDialogUntilTheUrlIsOpened() throws Exception
	{
		final JFrame frame = new JFrame("Owner");
		SwingUtilities.invokeAndWait(() -> {
			frame.setSize(300, 200);
			frame.setVisible(true);
			frame.toFront();
		});
		try
		{
			// Waits up to 10 seconds for the frame to become active, so an active window exists
			// when the dialog is opened.
			long end = System.currentTimeMillis() + 10000;
			while (!frame.isActive() && System.currentTimeMillis() < end)
				Thread.sleep(20);

			// The call runs on the event thread and must return there; the test then polls from
			// its own thread for the dialog.
			SwingUtilities.invokeAndWait(() -> NetUtil.openBrowserWithDialog("http://127.0.0.1:8080/dialog"));
			end = System.currentTimeMillis() + 10000;
			while (!isDialogShowing("Opening URL...") && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertTrue(isDialogShowing("Opening URL..."));
			waitForStandIn("http://127.0.0.1:8080/dialog");

			// Once the URL has been opened, the dialog must close by itself within 30 seconds.
			end = System.currentTimeMillis() + 30000;
			while (isDialogShowing("Opening URL...") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(!isDialogShowing("Opening URL..."));
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void filesAndFoldersAreOpenedWithTheirPath() throws Exception
	{
		final File file = tempDir.resolve("notes.txt").toFile();
		Files.writeString(file.toPath(), "text");
		final String dir = tempDir.toFile().getAbsolutePath();

		Util.openFile(file.getAbsolutePath());
		waitForStandIn(file.getAbsolutePath());

		final File subDir = tempDir.resolve("sub").toFile();
		subDir.mkdir();
		Util.openDirectory(subDir.getAbsolutePath());
		waitForStandIn(subDir.getAbsolutePath());

		// Without nautilus the containing folder is opened.
		Util.openContainedDirectoryAndSelectFile(file.getAbsolutePath());
		// The containing folder is expected as the absolute temp directory path, the same form
		// used for the file.
		waitForStandIn(dir);
	}
}
