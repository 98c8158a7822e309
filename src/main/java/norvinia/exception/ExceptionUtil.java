package norvinia.exception;

import norvinia.ui.other.GUIUtil;

import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	/**
	 * Uncaught exceptions of every thread, the event thread included, are written to the crash log
	 * and System.err and shown in an ExceptionViewDialog on the event thread.
	 */
	public static void installStandardGuiExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread, final Throwable throwable) {
				printException(thread, throwable);
				MyLog.logException(thread, throwable);
				// Without a display the exception is only printed and logged.
				if (GraphicsEnvironment.isHeadless())
					return;
				Runnable showDialog = new Runnable() {
					@Override
					public void run() {
						try {
							ExceptionViewDialog.showException(thread, throwable);
						} catch (Throwable t) {
							// A failing dialog must not call this handler again.
							t.printStackTrace();
						}
					}
				};
				GUIUtil.runInEventThread(showDialog);
			}
		});
	}

	/**
	 * Uncaught exceptions of every thread are printed to System.err and written to the crash log.
	 */
	public static void installStandardTuiExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				printException(thread, throwable);
				MyLog.logException(thread, throwable);
			}
		});
	}

	/**
	 * Index 0 is the frame of this method, 1 its caller, and so on.
	 */
	public static StackTraceElement[] stackToStackTraceElements() {
		return new Throwable().getStackTrace();
	}

	private static void printException(Thread thread, Throwable throwable) {
		synchronized (System.err) {
			System.err.print("Exception in thread \"" + (thread != null ? thread.getName() : "") + "\" ");
			throwable.printStackTrace(System.err);
		}
	}

	static String stackTraceToString(Throwable throwable) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		printWriter.flush();
		return stringWriter.toString();
	}

}
