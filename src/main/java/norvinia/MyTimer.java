package norvinia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * One shared daemon thread that ticks every TICK_MILLIS ms. A listener added with n ticks is
 * called on the timer thread every n-th tick until it is removed. Listeners are called without
 * holding the timer's lock, so they may add and remove listeners, themselves included.
 */
public class MyTimer {

	private static final int TICK_MILLIS = 100;

	private static final Object LOCK = new Object();
	private static final ArrayList<TimerEntry> ENTRIES = new ArrayList<TimerEntry>();
	private static Thread thread;

	private static class TimerEntry {
		private final ActionListener actionListener;
		private final int ticks;
		private int tickCount;
		private volatile boolean removed;

		private TimerEntry(ActionListener actionListener, int ticks) {
			this.actionListener = actionListener;
			this.ticks = ticks;
		}
	}

	/**
	 * A listener that is already registered is not added a second time.
	 */
	public static void addActionListener(int ticks, ActionListener actionListener) {
		synchronized (LOCK) {
			for (TimerEntry entry : ENTRIES) {
				if (entry.actionListener == actionListener)
					return;
			}
			ENTRIES.add(new TimerEntry(actionListener, ticks));

			if (thread == null) {
				thread = new Thread("MyTimer") {
					@Override
					public void run() {
						runTimer();
					}
				};
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	/**
	 * Removing a listener that is not registered does nothing.
	 */
	public static void removeActionListener(ActionListener actionListener) {
		synchronized (LOCK) {
			for (int i = ENTRIES.size() - 1; i >= 0; i--) {
				TimerEntry entry = ENTRIES.get(i);
				if (entry.actionListener == actionListener) {
					entry.removed = true;
					ENTRIES.remove(i);
				}
			}
		}
	}

	private static void runTimer() {
		long tickNanos = TICK_MILLIS * 1000000L;
		long nextTick = System.nanoTime() + tickNanos;
		ArrayList<TimerEntry> dueEntries = new ArrayList<TimerEntry>();
		while (true) {
			long waitNanos = nextTick - System.nanoTime();
			if (waitNanos > 0) {
				try {
					Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
				} catch (InterruptedException e) {
					// The timer thread is never stopped, so an interrupt only ends this wait.
				}
				continue;
			}
			// After a long stall the timer continues from now instead of catching up.
			nextTick += tickNanos;
			if (nextTick < System.nanoTime())
				nextTick = System.nanoTime() + tickNanos;

			dueEntries.clear();
			synchronized (LOCK) {
				for (TimerEntry entry : ENTRIES) {
					entry.tickCount++;
					if (entry.tickCount >= entry.ticks) {
						entry.tickCount = 0;
						dueEntries.add(entry);
					}
				}
			}

			for (TimerEntry entry : dueEntries) {
				// A listener removed earlier in this tick is not called any more.
				if (entry.removed)
					continue;
				try {
					entry.actionListener.actionPerformed(new ActionEvent(MyTimer.class, ActionEvent.ACTION_PERFORMED, null));
				} catch (Throwable t) {
					Thread currentThread = Thread.currentThread();
					currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, t);
				}
			}
		}
	}

}
