/*
 * Tests Util's helpers for sorting, printing source locations, reading the event queue, reading
 * standard input and reporting the OS and Java version. The output tests swap System.out for a
 * byte buffer and restore it in finally. The stdin tests either pipe input into a child JVM
 * running ReadStdInMain or swap System.in. The version test reloads Util in a separate class
 * loader, so its static setup sees a changed java.version property.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class UtilTest
{
	@Test
	public void sortingHelpers()
	{
		final List<String> input = Arrays.asList("pear", "apple", "fig");
		assertEquals(Arrays.asList("apple", "fig", "pear"), Util.sortCollection(input));
		// sortCollection returns a new sorted list and leaves the input in its original order.
		assertEquals(Arrays.asList("pear", "apple", "fig"), input);

		final List<String> list = new ArrayList<String>(Arrays.asList("b", "B", "a", "C"));
		Util.sortStringListCaseInsensitiveOrder(list);
		// b and B are equal when case is ignored, so they keep their input order, b then B.
		assertEquals(Arrays.asList("a", "b", "B", "C"), list);

		final List<String> list2 = new ArrayList<String>(Arrays.asList("Zoo", "\u00e9t\u00e9", "ete", "abc"));
		Util.sortStringListWithLocale(list2);
		// The locale order ignores case, which puts Zoo last, and it is expected to place été
		// before ete.
		assertEquals(Arrays.asList("abc", "\u00e9t\u00e9", "ete", "Zoo"), list2);
	}

	/**
	 * Rebuilds the stack frame text for the line right after the captured one. Each test must
	 * therefore create its Throwable exactly one line above the Util call it checks; moving either
	 * line breaks the comparison.
	 */
	private static String frameOfNextLine(StackTraceElement here)
	{
		return here.getClassName() + "." + here.getMethodName() + "(" + here.getFileName() + ":" + (here.getLineNumber() + 1) + ")";
	}

	@Test
	public void printMessageWithSourceLine()
	{
		final PrintStream oldOut = System.out;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The time is taken before and after the call and either may match, so a second ticking
		// over in between does not fail the test.
		final String before = DateUtil.dateToDateAndTimeString(new Date());
		System.setOut(new PrintStream(bytes, true));
		final StackTraceElement here;
		try
		{
			here = new Throwable().getStackTrace()[0];
			Util.printMessageWithSourceLine(42L);
		}
		finally
		{
			System.setOut(oldOut);
		}
		final String after = DateUtil.dateToDateAndTimeString(new Date());

		final String out = bytes.toString();
		final String frame = frameOfNextLine(here);
		// Expected output is the frame, the time in parentheses, a colon, a literal "\n", the
		// value indented by four spaces, then the platform line separator.
		assertTrue(out.equals(frame + " (" + before + "):\n    42" + System.lineSeparator())
				|| out.equals(frame + " (" + after + "):\n    42" + System.lineSeparator()), out);
	}

	@Test
	public void printCurrentSourceLine()
	{
		final PrintStream oldOut = System.out;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		final StackTraceElement here;
		try
		{
			here = new Throwable().getStackTrace()[0];
			Util.printCurrentSourceLine();
		}
		finally
		{
			System.setOut(oldOut);
		}
		assertEquals(frameOfNextLine(here) + System.lineSeparator(), bytes.toString());
	}

	@Test
	public void sourceLocationToString()
	{
		assertEquals("\tat norvinia.Util.dummyMethod(Util.java:12)",
				Util.sourcePathLocationToString("C:\\src\\", "C:\\src\\norvinia\\Util.java", 12));
		// Here the class name is given directly, so only the file name is taken from the path.
		assertEquals("\tat norvinia.image.ImageUtil.dummyMethod(ImageUtil.java:7)",
				Util.sourceClassLocationToString("norvinia.image.ImageUtil", "src/main/java/norvinia/image/ImageUtil.java", 7));
	}

	@Test
	public void getEventQueueListsPostedEventsNotYetDispatched() throws Exception
	{
		final AWTEvent event = new InvocationEvent(this, () -> { });
		final List<Object> queued = new ArrayList<Object>();
		// The posted event cannot be dispatched while this runnable is still running on the event
		// thread, so getEventQueue must list it.
		SwingUtilities.invokeAndWait(() -> {
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
			queued.addAll(Util.getEventQueue());
		});
		assertTrue(queued.contains(event), queued.toString());

		final List<Object> queuedLater = new ArrayList<Object>();
		// This later runnable is queued behind the posted event, so by the time it runs that event
		// has been dispatched and is no longer listed.
		SwingUtilities.invokeAndWait(() -> queuedLater.addAll(Util.getEventQueue()));
		assertFalse(queuedLater.contains(event), queuedLater.toString());
	}

	/**
	 * Runs in the child JVM. It reads one line, then three numbers; the third read hits end of
	 * input and throws. It then reads one more line, at end of input.
	 */
	public static class ReadStdInMain
	{
		public static void main(String[] args)
		{
			System.out.println("line=" + Util.readLineFromStdIn());
			System.out.println("number=" + Util.readNumberFromStdIn("n? "));
			System.out.println("number=" + Util.readNumberFromStdIn("n? "));
			try
			{
				Util.readNumberFromStdIn("n? ");
			}
			catch (RuntimeException e)
			{
				System.out.println("end");
			}
			System.out.println("line=" + Util.readLineFromStdIn());
		}
	}

	@Test
	public void readLineAndNumberFromPipedStdIn() throws Exception
	{
		final ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), ReadStdInMain.class.getName());
		builder.redirectErrorStream(true);
		final Process process = builder.start();
		// "abc" is rejected and the prompt repeats, then 42 and 7 are read; the final 7 counts
		// without a newline, and closing the stream gives the child end of input.
		process.getOutputStream().write("hello world\nabc\n42\n7".getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();

		// A child still waiting on stdin would hang the test, so it is killed after 20 seconds.
		if (!process.waitFor(20, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			fail("child JVM still reading stdin");
		}
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("line=hello world\nn? \"abc\" is not a number\nn? number=42\nn? number=7\nn? end\nline=null\n", out);
	}

	@Test
	public void readLineFromStdInWithNonAsciiCharacters()
	{
		final InputStream oldIn = System.in;
		// The bytes use the platform default charset, so readLineFromStdIn must decode with that
		// same charset to get the accented letters and euro sign back.
		System.setIn(new ByteArrayInputStream("d\u00e9j\u00e0 vu \u20ac\n".getBytes()));
		try
		{
			assertEquals("d\u00e9j\u00e0 vu \u20ac", Util.readLineFromStdIn());
		}
		finally
		{
			System.setIn(oldIn);
		}
	}

	@Test
	public void osTypeAndJavaVersion()
	{
		// Expects the tests to run on Linux under at least JAVA_MODULE_SYSTEM_VERY_STRICT_VERSION.
		assertEquals(Util.OsType.LINUX, Util.getOSType());
		assertEquals(Runtime.version().feature(), (int)Util.getJavaVersion());
		assertTrue(Util.isJavaVersionAtLeast(Util.JAVA_MODULE_SYSTEM_VERY_STRICT_VERSION));
		assertFalse(Util.isJavaVersionAtLeast(Runtime.version().feature() + 1));
	}

	@Test
	public void javaVersionWithoutDot() throws Exception
	{
		// A first release reports "21", an early access build "21-ea"; Util reads java.version when its class loads.
		final String javaVersion = System.getProperty("java.version");
		final URL classes = Util.class.getProtectionDomain().getCodeSource().getLocation();
		for (String version : new String[] { "21", "21-ea" })
		{
			System.setProperty("java.version", version);
			// With a null parent, Util and what it needs are loaded afresh from its classes
			// location, so its static setup rereads java.version. The methods are called by
			// reflection because this Util is a different class from the imported one.
			try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null))
			{
				final Class<?> util = Class.forName(Util.class.getName(), true, loader);
				assertEquals(21.0f, util.getMethod("getJavaVersion").invoke(null));
				assertEquals(true, util.getMethod("isJavaVersionAtLeast", float.class).invoke(null, 17.0f));
				assertEquals(false, util.getMethod("isJavaVersionAtLeast", float.class).invoke(null, 21.5f));
			}
			finally
			{
				// Restored after each version, so the next loop step and later tests see the real
				// value.
				System.setProperty("java.version", javaVersion);
			}
		}
	}
}
