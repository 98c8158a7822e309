/*
 * Checks SimpleProgressJDialog from the side of the code that drives it: progress text reaches its
 * label, Cancel marks it canceled and becomes a disabled "Cancel requested" button, a dialog made
 * without cancel has no Cancel button and ignores the close button, and a dispose holds even with
 * progress updates or the showing still queued. In three of the four tests createProgressJDialog
 * is called off the event thread and the dialog appears later, so those tests poll for it.
 */
package norvinia.ui.window;

import static norvinia.ui.window.WindowTestHelper.click;
import static norvinia.ui.window.WindowTestHelper.disposeAll;
import static norvinia.ui.window.WindowTestHelper.findButton;
import static norvinia.ui.window.WindowTestHelper.findLabel;
import static norvinia.ui.window.WindowTestHelper.isOpen;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.pressCloseButton;
import static norvinia.ui.window.WindowTestHelper.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class SimpleProgressJDialogTest
{
	@AfterEach
	public void disposeWindows()
	{
		disposeAll();
	}

	@Test
	public void workerShowsStepsAndStopsWhenCancelIsClicked() throws Exception
	{
		final AtomicReference<SimpleProgressJDialog> dialog = new AtomicReference<SimpleProgressJDialog>();
		// The worker updates the progress every 5 ms until canceled; over 1000 steps it throws, so
		// a cancel that never arrives ends the worker; it returns the step count.
		FutureTask<Integer> worker = new FutureTask<Integer>(() ->
			{
				dialog.set(SimpleProgressJDialog.createProgressJDialog("Copying", "Started", true));
				int step = 0;
				while (!dialog.get().hasBeenCanceled())
				{
					if (step > 1000) throw new RuntimeException("never canceled");
					dialog.get().setProgress("Step " + step++);
					Thread.sleep(5);
				}
				dialog.get().dispose();
				return step;
			});
		new Thread(worker, "worker").start();

		// Proves that text set from the worker thread has reached the label before Cancel is
		// clicked.
		waitFor(() -> dialog.get() != null && dialog.get().isShowing() && findLabel(dialog.get()).getText().startsWith("Step "), "steps shown");
		click(dialog.get(), "Cancel");
		// After the click the button shows "Cancel requested" and is disabled.
		AbstractButton button = onEdt(() -> findButton(dialog.get(), "Cancel requested"));
		assertNotNull(button);
		assertFalse(onEdt(() -> button.isEnabled()));

		// get rethrows a worker failure, and a count above 0 shows steps ran before the cancel.
		assertTrue(worker.get(5, TimeUnit.SECONDS) > 0);
		assertTrue(dialog.get().hasBeenCanceled());
		assertFalse(isOpen(dialog.get()));
	}

	@Test
	public void notCancelableDialogHasNoButtonAndIgnoresTheCloseButton()
	{
		SimpleProgressJDialog dialog = SimpleProgressJDialog.createProgressJDialog("Working", "Please wait", false);
		waitFor(() -> dialog.isShowing(), "dialog shown");
		// findButton returns null when no button has the text.
		assertNull(onEdt(() -> findButton(dialog, "Cancel")));

		pressCloseButton(dialog);
		assertTrue(isOpen(dialog));
		assertFalse(dialog.hasBeenCanceled());
		dialog.setProgress("Done");
		waitFor(() -> findLabel(dialog).getText().equals("Done"), "progress text");
		dialog.dispose();
		assertFalse(isOpen(dialog));
	}

	@Test
	public void disposedDialogIsNotMadeDisplayableAgain() throws Exception
	{
		// Three progress updates, then a dispose; the 600 ms sleep leaves time for whatever they
		// queued to run, and none of it may make the dialog displayable again.
		SimpleProgressJDialog dialog = SimpleProgressJDialog.createProgressJDialog("Copying", "Starting", true);
		for (int i = 0; i < 3; i++) dialog.setProgress("Step " + i);
		onEdt(() -> dialog.dispose());
		Thread.sleep(600);
		assertFalse(onEdt(() -> dialog.isDisplayable()));
	}

	@Test
	public void dialogDisposedBeforeItIsShownStaysClosed()
	{
		// A task on the event thread that ends before the queued showing has run.
		SimpleProgressJDialog dialog = onEdt(() ->
			{
				SimpleProgressJDialog d = SimpleProgressJDialog.createProgressJDialog("Quick", "Started", true);
				d.dispose();
				return d;
			});
		// Each empty task waits for the events queued before it, so by the assertion the queued
		// showing has had its turn.
		onEdt(() -> {});
		onEdt(() -> {});
		assertFalse(isOpen(dialog));
	}
}
