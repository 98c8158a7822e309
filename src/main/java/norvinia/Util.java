/*
 * Gathers static helpers: sorting, console debug output that carries a stack frame and the time,
 * reading a number or a line from standard input, opening files and directories with each
 * platform's tools, reading the AWT event queue through reflection, and detecting the operating
 * system and Java version. The OS and version checks read OS_NAME and JAVA_VERSION, which are
 * captured once from system properties. openFile and the directory openers branch on those checks
 * to pick a command. The printMessageWithSourceLine overloads only turn their argument into text
 * and pass it to one private printer.
 */
package norvinia;

import norvinia.exception.ExceptionUtil;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Util
{
	/**
	 * Copies the collection into a new list before sorting, so the input is left untouched; the
	 * elements must be mutually comparable.
	 */
	public static <T extends Comparable<T>> List<T> sortCollection(Collection<T> collection)
	{
		List<T> list = new ArrayList<T>(collection);
		Collections.sort(list);
		return list;
	}

	public static void sortStringListWithLocale(List<String> input)
	{
	    // Sorts in place with the default locale's collator at PRIMARY strength, so strings that
	    // differ only in case or accents, such as "a", "A" and "á", compare equal. The sort is
	    // stable, so such strings keep their input order.
	    Collator coll = Collator.getInstance();
	    coll.setStrength(Collator.PRIMARY);
	    Collections.sort(input, coll);
	}

	public static void sortStringListCaseInsensitiveOrder(List<String> input)
	{
	    // Also in place and stable, but orders by char values after case folding, with no locale
	    // rules.
	    Collections.sort(input, String.CASE_INSENSITIVE_ORDER);
	}

	//--------------------------------------------
	//Prints the location of the call, the current time and a custom message.
	//--------------------------------------------
	public static void printMessageWithSourceLine(final double value)
	{
		// String concatenation gives Java's default text, e.g. 1e10 prints as "1.0E10".
		final String str = value + "";
		printMessageWithSourceLineLocale(str);
	}

	public static void printMessageWithSourceLine(final long value)
	{
		final String str = value + "";
		printMessageWithSourceLineLocale(str);
	}

	public static void printMessageWithSourceLine(final boolean value)
	{
		final String str = value + "";
		printMessageWithSourceLineLocale(str);
	}

	public static void printMessageWithSourceLine(final boolean[] nums)
	{
		final String str = Arrays.toString(nums);
		printMessageWithSourceLineLocale(str);
	}

	public static void printMessageWithSourceLine(final byte[] nums)
	{
		final String str = Arrays.toString(nums);

		printMessageWithSourceLineLocale(str);
	}

	//--------------------------------------------
	public static void printMessageWithSourceLine(final int[] nums)
	{
		final String str = Arrays.toString(nums);

		printMessageWithSourceLineLocale(str);
	}

	public static void printMessageWithSourceLine(final long[] nums)
	{
		final String str = Arrays.toString(nums);

		printMessageWithSourceLineLocale(str);
	}

	public static void printMessageWithSourceLine(final float[] nums)
	{
		final String str = Arrays.toString(nums);

		printMessageWithSourceLineLocale(str);
	}

	public static void printMessageWithSourceLine(final double[] nums)
	{
		final String str = Arrays.toString(nums);

		printMessageWithSourceLineLocale(str);
	}

	//--------------------------------------------
	public static void printMessageWithSourceLine(final Object[] objects)
	{
		final String str = Arrays.toString(objects);

		printMessageWithSourceLineLocale(str);
	}

	//--------------------------------------------
	public static void printMessageWithSourceLine(final String msg)
	{
		printMessageWithSourceLineLocale(msg);
	}

	public static void printMessageWithSourceLine(final Date date)
	{
		final String str = DateUtil.dateToDateAndTimeString(date);
		printMessageWithSourceLineLocale(str);
	}

	//--------------------------------------------
	public static void printMessageWithSourceLine(final Object object)
	{
		// A null object prints the word null instead of calling toString on it.
		if(object == null)
		{
			printMessageWithSourceLineLocale("null");
		}
		else
		{
			final String str = object.toString();

			printMessageWithSourceLineLocale(str);
		}
	}

	//--------------------------------------------
	//Print Source Line
	//--------------------------------------------
	public static void printMessageWithSourceLine()
	{
		// With an empty message, only the location and time header is printed, followed by an
		// indented empty line.
		printMessageWithSourceLineLocale("");
	}

	//--------------------------------------------
	private static void printMessageWithSourceLineLocale(String msg)
	{
		final StackTraceElement[] elems = ExceptionUtil.stackToStackTraceElements();
		if(elems != null)
		{
			// The frame at index 3 is used as the location. With fewer than four frames, or a null
			// array, the message is printed without the location and time prefix.
			if(elems.length >= 4)
			{
				msg = elems[3].toString() + " ("
						+ DateUtil.dateToDateAndTimeString(new Date()) + "):\n    " + msg;
			}
		}

		System.out.println(msg);
	}

	//--------------------------------------------
	//Print where we are
	//--------------------------------------------
	public static void printCurrentSourceLine()
	{
		printCurrentSourceLine(1, false);
	}

	public static void printCurrentSourceLine(final int stackDepth, final boolean useErrorStream)
	{
		final StackTraceElement[] elems = ExceptionUtil.stackToStackTraceElements();

		//Get the caller
		final int myDepth = 2;
		// With the default stackDepth of 1, the frame at index 3 is printed, the same depth the
		// private printer uses; each extra level goes one frame further up. There is no bounds
		// check, so a depth past the end of the array throws ArrayIndexOutOfBoundsException.
		final int caller_i = myDepth + stackDepth;

		if(useErrorStream == true)
			System.err.println(elems[caller_i]);
		else
			System.out.println(elems[caller_i]);
	}

	//--------------------------------------------
	//repo is the root directory of the sources
	//dir is the path of the source file below that root
	public static String sourcePathLocationToString(final String repo, final String dir, final int line)
	{
		// Only backslashes become dots. Example: repo "C:\src\", dir "C:\src\norvinia\Util.java"
		// gives "norvinia.Util".
		final String classLocation = dir.replace(repo, "").replace("\\", ".").replace(".java", "");

		// The whole dir, not only its file part, is passed on as the file name; the name shown is
		// whatever FileUtil.calculateFileName derives from it.
		final String msg = sourceClassLocationToString(classLocation, dir, line);
		return msg;
	}

	//--------------------------------------------
	public static String sourceClassLocationToString(final String classLocation, final String filename, final int line)
	{
		final String msg = "\tat " + classLocation + ".dummyMethod("
							+ FileUtil.calculateFileName(filename) + ":" + line + ")";
		return msg;
	}

	//--------------------------------------------
	public static void printSourcePathLocation(final String repo, final String filename, final int line)
	{
		final String msg = sourcePathLocationToString(repo, filename, line);
		System.out.println(msg);
	}

	public static void printClassLocation(final String classLocation, final String filename, final int line)
	{
		final String msg = sourceClassLocationToString(classLocation, filename, line);
		System.out.println(msg);
	}

    //------------------------------------------
	public static List<Object> getEventQueue()
    {
    	final List<Object> list = new ArrayList<Object>();
        try
	    {
			//Get the system event queue
			final EventQueue systemQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();

			//Access the default EventQueue
	        final Object[] eventQueueArray = (Object[]) ReflectionUtil.getFieldValue(systemQueue, "queues");
	        // Element 1 of the private queues array is read as the normal priority queue; queues,
	        // head, next and event are internal EventQueue fields, read by name.
	        final Object normPriorityQueue = eventQueueArray[1];

	        //Access List<EventQueueItem> queue of the system event queue
	        Object currObj = ReflectionUtil.getFieldValue(normPriorityQueue, "head");

	        //Process the content of the event queue into useful classes
	        while(currObj != null)
	        {
		        //Access EventQueueItem eventqueuefield
		        list.add(ReflectionUtil.getFieldValue(currObj, "event"));

	            //Access next List<eventQueueItem>
		        currObj = ReflectionUtil.getFieldValue(currObj, "next");
	        }
	    }
        catch (Exception ex)
        {
        	// Any failure, reflective or otherwise, is only printed, and the list built so far is
        	// returned; an empty list can mean an empty queue or a failed read.
        	ex.printStackTrace();
        }

        return list;
    }

    public static void sleep(int millis)
    {
    	try
    	{
    		Thread.sleep(millis);
    	}
    	catch (InterruptedException e)
    	{
    		// Restores the interrupt flag that InterruptedException clears, so callers can still
    		// see the interrupt; the sleep ends early.
    		Thread.currentThread().interrupt();
    	}
    }

    public static void printProperties()
    {
    	Properties prop = System.getProperties();
    	// Keys come in Properties hash order, not sorted; the cast expects every key to be a
    	// String.
    	for(Iterator iterator = prop.keySet().iterator(); iterator.hasNext();)
    	{
    		String key = (String)iterator.next();
    		Object value = prop.get(key);
    		System.out.println(key + ": " + value);
    	}
    }

    //------------------------------------------
	public static void openFile(final String pathname)
	{
		final String[] myCmdArray;

		// Picks each platform's opener: open on macOS, cmd start on Windows, xdg-open on Linux.
		// The process is started but not waited for, and its output is not read.
		switch(getOSType())
		{
			case MAC:
			{
	    		myCmdArray = new String[] { "open", pathname };
	    		break;
			}

	    	case WINDOWS:
	    	{
	    		// start takes its first quoted argument as the window title, so the empty "" title
	    		// keeps a quoted path that contains spaces from being taken as the title.
	    		myCmdArray = new String[] { "cmd.exe", "/c", "start", "\"\"", "\"" + pathname + "\"" };
	    		break;
	    	}

	    	case LINUX:
	    	{
	    		myCmdArray = new String[] { "xdg-open", pathname };
	    		break;
	    	}

	    	default:
	    	{
	    		throw new RuntimeException("Unknown OS type: " + getOSType());
	    	}
	    }

		try
		{
			Runtime.getRuntime().exec(myCmdArray);
		}
		catch (IOException e)
		{
			// A failure to start the command is only printed; unlike openDirectory, the caller
			// gets no exception.
			e.printStackTrace();
		}
	}

	//------------------------------------------
	public static void openDirectory(final String dir)
	{
		final String windowsExplorerPath = "C:\\WINDOWS\\explorer.exe";
		final String absoluteFileName = FileUtil.calculateAbsolutePath(dir);

		// Uses explorer directly only on Windows when it exists at that fixed path; every other
		// case goes through java.awt.Desktop.
		if(Util.isWindowsOS() && FileUtil.exists(windowsExplorerPath))
		{
			final String quotedAbsoluteFileName = "\"" + FileUtil.calculatePath(absoluteFileName) + "\"";
			ProcessUtil.startCommand(windowsExplorerPath, "/n,/e,", quotedAbsoluteFileName);
		}
		else
		{
			try
			{
				final Desktop desktop = Desktop.getDesktop();

				String directoryToOpen = absoluteFileName;
				// A separator is appended only to an existing path that lacks one, before
				// calculatePath is applied; a null or empty result falls back to ".", the working
				// directory.
				if(directoryToOpen.endsWith(File.separator) == false)
		    	{
		    		if(FileUtil.exists(directoryToOpen) == true)
		    			directoryToOpen = directoryToOpen + File.separator;
		    	}

		    	directoryToOpen = FileUtil.calculatePath(directoryToOpen);
				if((directoryToOpen != null)
						&& (directoryToOpen.length() != 0))
				{
					//Do nothing
				}
				else
				{
					directoryToOpen = ".";
				}

				desktop.open(new File(directoryToOpen));
			}
			catch (IOException e)
			{
				// I/O failures from Desktop.open become unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	//------------------------------------------
	public static void openContainedDirectoryAndSelectFile(final String fileName)
	{
		final String windowsExplorerPath = "C:\\WINDOWS\\explorer.exe";
		final String absoluteFileName = FileUtil.calculateAbsoluteFileName(fileName);

		// Tries three ways in order: Explorer with /select to highlight the file on Windows, then
		// Nautilus with --select on Linux, and otherwise opening the directory that calculatePath
		// derives from the name. The first two also need the file itself to exist.
		if(Util.isWindowsOS() && FileUtil.exists(windowsExplorerPath) && FileUtil.exists(absoluteFileName))
		{
			//Windows: the explorer gets the path with backslashes
			final String absoluteFileNameWindowsStyle = absoluteFileName.replace('/', '\\');

			final String quotedAbsoluteFileName = "\"" + absoluteFileNameWindowsStyle + "\"";
			ProcessUtil.startCommand(windowsExplorerPath, "/n,/e,/select,", quotedAbsoluteFileName);
		}
		else
		{
	    	//Linux: open nautilus and select the file

			final String nautilusPath = "/usr/bin/nautilus";
			if(Util.isLinuxOS() && FileUtil.exists(nautilusPath) && FileUtil.exists(absoluteFileName))
			{
				ProcessUtil.startCommand(nautilusPath, "--new-window", "--select", absoluteFileName);
			}
			else
			{
				//Do open the directory
				Util.openDirectory(FileUtil.calculatePath(absoluteFileName));
			}
		}
	}

	public static int readNumberFromStdIn(String message)
	{
		// Blocks until a line parses as an int. A bad line prints a notice and the prompt again
		// and clears the buffer, while a bad line at the end of input throws. Typing "x" and then
		// "42" prints "x" is not a number, prompts again and returns 42.
		System.out.print(message);

		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		try
		{
			while(true)
			{
				// Reads single bytes; ret.toString() decodes them with the platform default
				// charset.
				int key = System.in.read();
				// CR (13) is dropped, so both LF and CRLF line endings work. LF (10) or the end of
				// input (-1) ends a line.
				if(key == 13)
				{
					//Do not add 13
				}
				else if((key == 10) || (key == -1))
				{
					if(StringUtil.isStringAnInt(ret.toString()))
					{
						return StringUtil.stringToInt(ret.toString());
					}
					else if(key == -1)
					{
						throw new RuntimeException("End of input: \"" + ret + "\" is not a number");
					}
					else
					{
						System.out.println("\"" + ret + "\" is not a number");
						System.out.print(message);
						ret.reset();
					}
				}
				else
				{
					ret.write(key);
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String readLineFromStdIn()
	{
		// Bytes are collected and decoded together, so a character of several bytes stays whole.
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		try
		{
			while(true)
			{
				int key = System.in.read();
				if(key == -1)
				{
					// Returns null only when input ends with nothing buffered; a last line without
					// a line feed is still returned.
					if(ret.size() == 0)
						return null;
					else
						return ret.toString();
				}
				else if(isWindowsOS() == true)
				{
					if(key == 10)
					{
						return ret.toString();
					}
					else if(key == 13)
					{
						//Do not add 13
					}
					else
					{
						ret.write(key);
					}
				}
				else
				{
					//Unix based systems return only 10
					if(key == 10)
						return ret.toString();
					else
						ret.write(key);
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	//----------------------------------------------
	public enum WindowsType
	{
		WINDOWS_XP,
		WINDOWS_10
	}

	public static WindowsType getWindowsType()
	{
		// Only XP and 10 are recognized, by os.name prefix. Any other Windows name, e.g. "Windows
		// 11", throws, and so does a call on another OS.
		if(isWindowsOS() == false)
			throw new RuntimeException("!isWindowsOS()");

		if(isWindowsXp() == true)
		{
			return WindowsType.WINDOWS_XP;
		}
		else if(isWindows10() == true)
		{
			return WindowsType.WINDOWS_10;
		}
		throw new RuntimeException("Unknown Windows type: " + OS_NAME);
	}

	public static boolean isWindowsXp()
	{
		return OS_NAME.startsWith("Windows XP");
	}

	public static boolean isWindows10()
	{
		return OS_NAME.startsWith("Windows 10");
	}

	//----------------------------------------------
	public enum OsType
	{
		WINDOWS,
		LINUX,
		MAC
	}

	public static OsType getOSType()
	{
		// Checked in the order Windows, Linux, Mac by os.name prefix; a name that matches none of
		// them throws.
		if(isWindowsOS() == true)
		{
			return OsType.WINDOWS;
		}
		else if(isLinuxOS() == true)
		{
			return OsType.LINUX;
		}
		else if(isMacOS() == true)
		{
			return OsType.MAC;
		}
		else
		{
			throw new RuntimeException("Unknown OS type: " + OS_NAME);
		}
	}

	public static boolean isWindowsOS()
	{
		return OS_NAME.startsWith("Windows");
	}

	public static boolean isLinuxOS()
	{
		return OS_NAME.startsWith("Linux");
	}

	public static boolean isMacOS()
	{
		return OS_NAME.startsWith("Mac");
	}

	public static boolean isJava_1_4()
	{
		String java_version = System.getProperty("java.version");
		// Prefix match, so "1.4.2_19" counts as true.
		if(java_version.startsWith("1.4"))
			return true;
		return false;
	}

	public static float getJavaVersion()
	{
		// Keeps the text up to the second dot. Example: "1.8.0_292" gives 1.8, and "17.0.2" gives
		// 17.0. Without a dot, "21" and "21-ea" give 21.
		String prefix = "";
		int firstDotIndex = JAVA_VERSION.indexOf('.');
		if(firstDotIndex != -1)
		{
			int secondDotIndex = JAVA_VERSION.indexOf('.', firstDotIndex+1);
			if(secondDotIndex != -1)
				prefix = JAVA_VERSION.substring(0, secondDotIndex);
			else
				prefix = JAVA_VERSION.substring(0,3);
		}
		else
			prefix = JAVA_VERSION.split("-")[0];

		// Text that is not a number makes parseFloat throw NumberFormatException.
		return Float.parseFloat(prefix);
	}

	public static boolean isJavaVersionAtLeast(float version)
	{
		// Example: for "1.8.0_292", getJavaVersion gives 1.8, so isJavaVersionAtLeast(9) is false;
		// for "17.0.2" it gives 17.0, and the same call is true.
		if(getJavaVersion() >= version)
			return true;
		else
			return false;
	}

	/**
	 * Release numbers; getJavaVersion returns 1.x for releases before 9, so those compare below
	 * all three.
	 */
	public static final int JAVA_MODULE_SYSTEM_VERSION = 9;
	public static final int JAVA_MODULE_SYSTEM_STRICT_VERSION = 16;
	public static final int JAVA_MODULE_SYSTEM_VERY_STRICT_VERSION = 17;

	/**
	 * Read once when the class is initialized; the checks use these copies, so later changes to
	 * the system properties are not seen.
	 */
	public static final String JAVA_VERSION = System.getProperty("java.version");

	/**
	 * Matched by prefix in isWindowsOS, isLinuxOS, isMacOS, isWindowsXp and isWindows10.
	 */
	public static final String OS_NAME = System.getProperty("os.name");
}
