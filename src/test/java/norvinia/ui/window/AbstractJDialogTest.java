/*
 * Checks that an AbstractJDialog subclass stays open on Escape and on the title bar close button
 * while canClose returns false, closes on either once it returns true, and takes the focused frame
 * as its owner. The dialog is modal, so it is shown from a queued event-thread task and found
 * again by polling the open windows; all windows are disposed after each test.
 */
package norvinia.ui.window;

import static norvinia.ui.window.WindowTestHelper.disposeAll;
import static norvinia.ui.window.WindowTestHelper.isOpen;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.pressCloseButton;
import static norvinia.ui.window.WindowTestHelper.typeKey;
import static norvinia.ui.window.WindowTestHelper.waitFor;
import static norvinia.ui.window.WindowTestHelper.waitForShowingWindow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class AbstractJDialogTest
{
	private static class TestJDialog extends AbstractJDialog
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Written on the test thread and read by canClose on the event thread, hence volatile.
		 */
		private volatile boolean closeAllowed;

		public TestJDialog()
		{
			// No owner is passed; the test expects the dialog to pick the focused frame itself.
			super("Test dialog");
			setSize(300, 200);
		}

		@Override
		protected boolean canClose()
		{
			return closeAllowed;
		}
	}

	@AfterEach
	public void disposeWindows()
	{
		disposeAll();
	}

	private static JFrame showFrame(String title, int x)
	{
		return onEdt(() ->
			{
				JFrame frame = new JFrame(title);
				frame.setBounds(x, 0, 200, 100);
				frame.setVisible(true);
				return frame;
			});
	}

	@Test
	public void escapeAndCloseButtonCloseOnlyWhenCanCloseAllowsAndTheFocusedWindowIsTheOwner()
	{
		// Created first but never shown, so only focus tells the two frames apart.
		onEdt(() -> new JFrame("Other"));
		JFrame focused = showFrame("Focused", 250);
		// Focus arrives asynchronously, so toFront is repeated on each poll until the frame
		// reports focus.
		waitFor(() ->
			{
				if (!focused.isFocused()) focused.toFront();
				return focused.isFocused();
			}, "frame focused");

		// Modal: setVisible blocks until the dialog is closed.
		SwingUtilities.invokeLater(() -> new TestJDialog().setVisible(true));
		TestJDialog dialog = waitForShowingWindow(TestJDialog.class);
		assertSame(focused, dialog.getOwner());

		// With closeAllowed false both close attempts are refused.
		typeKey(dialog.getContentPane(), KeyEvent.VK_ESCAPE);
		pressCloseButton(dialog);
		assertTrue(isOpen(dialog));

		dialog.closeAllowed = true;
		typeKey(dialog.getContentPane(), KeyEvent.VK_ESCAPE);
		assertFalse(isOpen(dialog));

		// A second dialog tests the close button with closing allowed, since the first was closed
		// by Escape.
		SwingUtilities.invokeLater(() -> new TestJDialog().setVisible(true));
		TestJDialog dialog2 = waitForShowingWindow(TestJDialog.class);
		dialog2.closeAllowed = true;
		pressCloseButton(dialog2);
		assertFalse(isOpen(dialog2));
	}
}
