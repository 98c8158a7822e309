/*
 * Checks crash handling end to end by running GuiMain or TuiMain in a child JVM whose user data
 * path is a temp folder. The test then inspects the child's combined output and the crash log it
 * leaves there. GuiMain crashes the event thread, waits for the exception dialog, prints its text
 * before and after pressing Details, and exits. TuiMain crashes a worker thread and shows that the
 * program carries on. The tests assert that the short message hides the stack, the details show
 * it, and the log holds both.
 */
package norvinia.exception;

import static norvinia.ui.window.WindowTestHelper.findButton;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import norvinia.ApplicationUtil;
import norvinia.Util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CrashHandlingTest
{
	@TempDir
	Path tempDir;

	/**
	 * Appends the text of every text component in the tree, depth first, one per line.
	 */
	private static void collectTexts(Component component, StringBuilder texts)
	{
		if (component instanceof JTextComponent)
			texts.append(((JTextComponent)component).getText()).append('\n');
		if (component instanceof Container)
			for (Component child : ((Container)component).getComponents())
				collectTexts(child, texts);
	}

	public static class GuiMain
	{
		public static void main(String[] args) throws Exception
		{
			ApplicationUtil.initGuiApplication("CrashGui");
			// Throws on the event thread after initGuiApplication; an ExceptionViewDialog is then
			// expected to show within 10 seconds.
			SwingUtilities.invokeLater(() -> {
				throw new IllegalStateException("crash on the event thread");
			});

			final long end = System.currentTimeMillis() + 10000;
			Window dialog = null;
			while (dialog == null && System.currentTimeMillis() < end)
			{
				Util.sleep(20);
				for (Window window : Window.getWindows())
					if (window instanceof ExceptionViewDialog && window.isShowing())
						dialog = window;
			}
			final Window shown = dialog;
			// The dialog is read and clicked on the event thread; printing "no dialog" leaves out
			// both markers, so the test fails and shows this output.
			SwingUtilities.invokeAndWait(() -> {
				if (shown == null)
				{
					System.out.println("no dialog");
					return;
				}
				final StringBuilder texts = new StringBuilder();
				collectTexts(shown, texts);
				System.out.println("message: " + texts);
				findButton(shown, "Details").doClick();
				texts.setLength(0);
				collectTexts(shown, texts);
				System.out.println("details: " + texts);
				shown.dispose();
			});
			// System.exit is needed because the AWT threads would otherwise keep the child alive
			// past the 30-second limit.
			System.exit(0);
		}
	}

	public static class TuiMain
	{
		public static void main(String[] args) throws Exception
		{
			ApplicationUtil.initTuiApplication("CrashTui");
			final Thread thread = new Thread(() -> {
				throw new IllegalStateException("crash in a worker thread");
			}, "worker");
			thread.start();
			// join returns once the worker has died; "still running" shows the exception ended
			// only that thread.
			thread.join();
			System.out.println("still running");
		}
	}

	private String runChild(Class<?> mainClass) throws Exception
	{
		final ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-DUserDataPath=" + tempDir + "/", "-cp", System.getProperty("java.class.path"), mainClass.getName());
		// Merging stderr into stdout captures the uncaught-exception output as well.
		builder.redirectErrorStream(true);
		final Process process = builder.start();
		// Closing stdin at once gives the child end of input.
		process.getOutputStream().close();
		if (!process.waitFor(30, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			fail("child JVM did not end");
		}
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test, with the child's output as the message.
		assertEquals(0, process.exitValue(), out);
		return out;
	}

	@Test
	public void guiExceptionOnEventThreadOpensDialogAndIsLogged() throws Exception
	{
		final String out = runChild(GuiMain.class);
		assertTrue(out.contains("message: ") && out.contains("details: "), out);

		final String message = out.substring(out.indexOf("message: "), out.indexOf("details: "));
		assertTrue(message.contains("java.lang.IllegalStateException: crash on the event thread"), out);
		// The short message must not include stack frames; they appear only after Details is
		// pressed.
		assertTrue(!message.contains("CrashHandlingTest$GuiMain"), out);
		final String details = out.substring(out.indexOf("details: "));
		assertTrue(details.contains("\tat norvinia.exception.CrashHandlingTest$GuiMain"), out);

		final String log = Files.readString(tempDir.resolve("Crash log for CrashGui.txt"));
		assertTrue(log.contains("java.lang.IllegalStateException: crash on the event thread"), log);
		assertTrue(log.contains("\tat norvinia.exception.CrashHandlingTest$GuiMain"), log);
	}

	@Test
	public void tuiUncaughtExceptionInThreadIsPrintedAndLogged() throws Exception
	{
		final String out = runChild(TuiMain.class);

		assertTrue(out.contains("Exception in thread \"worker\" java.lang.IllegalStateException: crash in a worker thread"), out);
		assertTrue(out.contains("still running"), out);

		final String log = Files.readString(tempDir.resolve("Crash log for CrashTui.txt"));
		assertTrue(log.contains("\"worker\""), log);
		assertTrue(log.contains("java.lang.IllegalStateException: crash in a worker thread"), log);
	}
}
