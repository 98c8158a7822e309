/*
 * Checks that an AbstractJFrame subclass stays open on Escape and on the close button while
 * canClose returns false and closes once it returns true. Frames are built and shown on the event
 * thread, and all windows are disposed after each test.
 */
package norvinia.ui.window;

import static norvinia.ui.window.WindowTestHelper.disposeAll;
import static norvinia.ui.window.WindowTestHelper.isOpen;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.pressCloseButton;
import static norvinia.ui.window.WindowTestHelper.typeKey;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class AbstractJFrameTest
{
	private static class TestJFrame extends AbstractJFrame
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Set from the test thread and read on the event thread, hence volatile.
		 */
		private volatile boolean closeAllowed;

		public TestJFrame(boolean closeAllowed)
		{
			super("Test frame");
			this.closeAllowed = closeAllowed;
			setSize(300, 200);
			// The constructor shows the frame, so it is called inside onEdt.
			setVisible(true);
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

	@Test
	public void escapeAndCloseButtonCloseOnlyWhenCanCloseAllows()
	{
		TestJFrame frame = onEdt(() -> new TestJFrame(false));
		typeKey(frame.getContentPane(), KeyEvent.VK_ESCAPE);
		pressCloseButton(frame);
		assertTrue(isOpen(frame));

		frame.closeAllowed = true;
		typeKey(frame.getContentPane(), KeyEvent.VK_ESCAPE);
		assertFalse(isOpen(frame));

		// A fresh frame tests the close button with closing allowed, since the first was closed by
		// Escape.
		TestJFrame frame2 = onEdt(() -> new TestJFrame(true));
		pressCloseButton(frame2);
		assertFalse(isOpen(frame2));
	}
}
