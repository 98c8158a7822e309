/*
 * Checks the Ok, Apply and Cancel rules of AbstractOKCancelSettingsJDialog and
 * AbstractOKCancelSettingsJFrame through one test subclass of each: Ok, Enter and Apply call save
 * only when validateDialogData returns true, Ok and Enter then close the window and set
 * getOkPressed, Apply leaves it open, and Cancel closes without saving. Settings are pointed at a
 * file in a temporary directory once, before any window is built. The two tests run the same
 * sequence of steps, so a difference between the window kinds shows up at the same step.
 */
package norvinia.ui.window;

import static norvinia.ui.window.WindowTestHelper.click;
import static norvinia.ui.window.WindowTestHelper.disposeAll;
import static norvinia.ui.window.WindowTestHelper.isOpen;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.typeKey;
import static norvinia.ui.window.WindowTestHelper.waitForShowingWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import norvinia.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import norvinia.persistens.SettingsUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class AbstractOKCancelSettingsWindowTest
{
	/**
	 * A concrete subclass that serves as the default settings object; it adds nothing.
	 */
	public static class TestSettings extends AbstractSettingWithFrameDialogAndTableSettings
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * valid is the answer of validateDialogData and saves counts calls to save; both cross between
	 * the test and event threads, hence volatile.
	 */
	private static class TestJDialog extends AbstractOKCancelSettingsJDialog
	{
		private static final long serialVersionUID = 1L;
		private volatile boolean valid;
		private volatile int saves;

		public TestJDialog()
		{
			super("Settings dialog");
			// Components are built, then the Apply button the test clicks is added.
			createComponents();
			addApplyButton();
		}

		@Override
		protected Component createCenterComponent()
		{
			return new JLabel("Centre");
		}

		@Override
		protected boolean validateDialogData()
		{
			return valid;
		}

		@Override
		protected void save()
		{
			saves++;
		}
	}

	/**
	 * The frame twin of TestJDialog, with the same fields and overrides.
	 */
	private static class TestJFrame extends AbstractOKCancelSettingsJFrame
	{
		private static final long serialVersionUID = 1L;
		private volatile boolean valid;
		private volatile int saves;

		public TestJFrame()
		{
			super("Settings frame");
			createComponents();
			addApplyButton();
		}

		@Override
		protected Component createCenterComponent()
		{
			return new JLabel("Centre");
		}

		@Override
		protected boolean validateDialogData()
		{
			return valid;
		}

		@Override
		protected void save()
		{
			saves++;
		}
	}

	@BeforeAll
	public static void initSettings() throws Exception
	{
		// Settings go to a file in a fresh temporary directory, with TestSettings as the default,
		// set before any window exists.
		File dir = Files.createTempDirectory("okcancel").toFile();
		dir.deleteOnExit();
		SettingsUtil.warnOnNotExist = false;
		SettingsUtil.setSettingsFileName(new File(dir, "settings.xml").getPath());
		SettingsUtil.setDefaultSettings(new TestSettings());
	}

	@AfterEach
	public void disposeWindows()
	{
		disposeAll();
	}

	@Test
	public void dialogSavesOnOkEnterAndApplyOnlyWhenValidAndCancelDoesNotSave()
	{
		// Modal: setVisible blocks until the dialog is closed.
		SwingUtilities.invokeLater(() -> new TestJDialog().setVisible(true));
		TestJDialog dialog = waitForShowingWindow(TestJDialog.class);
		// With invalid data Ok leaves the dialog open and Apply saves nothing.
		click(dialog, "Ok");
		assertTrue(isOpen(dialog));
		click(dialog, "Apply");
		assertEquals(0, dialog.saves);

		dialog.valid = true;
		// With valid data Apply saves once but neither closes the dialog nor counts as Ok.
		click(dialog, "Apply");
		assertEquals(1, dialog.saves);
		assertTrue(isOpen(dialog));
		assertFalse(dialog.getOkPressed());

		// Enter acts as Ok: the second save runs, the dialog closes and getOkPressed turns true.
		typeKey(dialog.getContentPane(), KeyEvent.VK_ENTER);
		assertEquals(2, dialog.saves);
		assertFalse(isOpen(dialog));
		assertTrue(dialog.getOkPressed());

		SwingUtilities.invokeLater(() -> new TestJDialog().setVisible(true));
		TestJDialog dialog2 = waitForShowingWindow(TestJDialog.class);
		dialog2.valid = true;
		// Cancel saves nothing even though the data is valid.
		click(dialog2, "Cancel");
		assertFalse(isOpen(dialog2));
		assertEquals(0, dialog2.saves);
		assertFalse(dialog2.getOkPressed());
	}

	@Test
	public void frameSavesOnOkEnterAndApplyOnlyWhenValidAndCancelDoesNotSave()
	{
		// The frame is not modal, so it is built and shown in one event-thread task.
		TestJFrame frame = onEdt(() ->
			{
				TestJFrame f = new TestJFrame();
				f.setVisible(true);
				return f;
			});
		click(frame, "Ok");
		assertTrue(isOpen(frame));
		click(frame, "Apply");
		assertEquals(0, frame.saves);

		frame.valid = true;
		click(frame, "Apply");
		assertEquals(1, frame.saves);
		assertTrue(isOpen(frame));
		assertFalse(frame.getOkPressed());

		typeKey(frame.getContentPane(), KeyEvent.VK_ENTER);
		assertEquals(2, frame.saves);
		assertFalse(isOpen(frame));
		assertTrue(frame.getOkPressed());

		TestJFrame frame2 = onEdt(() ->
			{
				TestJFrame f = new TestJFrame();
				// valid is set before the frame is shown, within the same task.
				f.valid = true;
				f.setVisible(true);
				return f;
			});
		click(frame2, "Cancel");
		assertFalse(isOpen(frame2));
		assertEquals(0, frame2.saves);
		assertFalse(frame2.getOkPressed());
	}
}
