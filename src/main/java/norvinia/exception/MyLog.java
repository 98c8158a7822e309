package norvinia.exception;

import norvinia.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The crash log. Uncaught exceptions are appended to the file logFileName; nothing is written while
 * it is null or empty.
 */
public class MyLog {

	public static String logFileName;

	/**
	 * Appends a header with date and thread, then the stack trace. A failing write is reported on
	 * System.err and not thrown, since this runs inside the exception handlers.
	 */
	static synchronized void logException(Thread thread, Throwable throwable) {
		String fileName = logFileName;
		if (fileName == null || fileName.length() == 0)
			return;

		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String text = "==== " + date + " Exception in thread \"" + (thread != null ? thread.getName() : "") + "\"\n"
				+ ExceptionUtil.stackTraceToString(throwable) + "\n";
		try {
			FileUtil.writeFile(fileName, text, true, "UTF-8");
		} catch (RuntimeException e) {
			System.err.println("Could not write crash log \"" + fileName + "\": " + (e.getCause() != null ? e.getCause() : e));
		}
	}

}
