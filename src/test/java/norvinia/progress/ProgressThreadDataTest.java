/*
 * Runs progress tracking on its own worker thread and checks what that thread's listener hears.
 * The listener records the formatted state string on every report, so the test can check several
 * things: a first state appears after the timer tick, a nested state shows in parentheses after
 * its parent, disposing the inner state returns to the parent's text, and removing all states
 * stops the reports. A thread that never registered a listener gets null from createProgressState.
 */
package norvinia.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ProgressThreadDataTest
{
	@Test
	public void nestedStatesAreReportedToTheListenerOfTheirThread() throws Exception
	{
		final List<String> heard = new ArrayList<String>();
		// The work runs in a FutureTask so that an assertion failing on the worker thread is
		// rethrown by get below and fails the test.
		FutureTask<Void> worker = new FutureTask<Void>(() ->
			{
				ProgressThreadData.addProgressActionListenerForCurrentThread(e -> heard.add(e.getProgressThreadData().getProgressStateString()));
				ProgressState files = ProgressThreadData.createProgressState();
				files.setName("Files");
				files.setMaximum(3);

				// The timer ticks let a state show up once it has waited updateInterval ticks.
				ProgressThreadData.updateInterval = 1;
				// Polls for up to five seconds, setting the same value again, until the first
				// report arrives.
				long end = System.currentTimeMillis() + 5000;
				while (heard.isEmpty() && System.currentTimeMillis() < end)
				{
					files.setCurrent(1);
					Thread.sleep(5);
				}
				assertEquals("Files 1 / 3", heard.get(0));

				// With the interval at zero, the test expects each later change to be reported at
				// once, since it reads the list right after each call.
				ProgressThreadData.updateInterval = 0;
				ProgressState bytes = ProgressThreadData.createProgressState();
				bytes.setName("Bytes");
				bytes.setUseUnits(true);
				bytes.setMaximum(2048);
				bytes.setCurrent(1024);
				// The middle of the nested text holds unit-formatted sizes, so only its start and
				// end are checked.
				String last = heard.get(heard.size() - 1);
				assertTrue(last.startsWith("Files 1 / 3 (Bytes "), last);
				assertTrue(last.endsWith(" (1024 / 2048))"), last);

				ProgressThreadData.disposeProgressState(bytes);
				files.incCurrent();
				assertEquals("Files 2 / 3", heard.get(heard.size() - 1));

				// After all states are removed, the count of reports must not grow when the old
				// state changes.
				ProgressThreadData.removeAllProgressStates();
				int count = heard.size();
				files.setCurrent(3);
				assertEquals(count, heard.size());
				return null;
			});
		new Thread(worker, "worker").start();
		// Waits at most ten seconds and rethrows any failure raised inside the worker.
		worker.get(10, TimeUnit.SECONDS);

		// This thread registered nothing, so it gets no state.
		assertNull(ProgressThreadData.createProgressState());
	}
}
