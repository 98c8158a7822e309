/*
 * Windows built on the settings base classes remember their bounds under their class name. Each
 * bounds test shows a window, moves it until its stored settings hold the new bounds, disposes it,
 * saves and reloads the settings file, then opens a new instance and waits until it has the same
 * bounds. The other tests cover fallback frame settings that are used when nothing is stored, a
 * saved state that is iconified and maximised, and a dialog whose stored position lies far off the
 * screen. Window work runs on the event thread through WindowTestHelper.
 */
package norvinia.persistens;

import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvinia.ApplicationUtil;
import norvinia.ui.window.AbstractSettingsJDialog;
import norvinia.ui.window.AbstractSettingsJFrame;

public class WindowSettingsTest {

	public static class Settings extends AbstractSettingWithFrameDialogAndTableSettings {
		private static final long serialVersionUID = 1L;
	}

	public static class PlainFrame extends AbstractSettingsJFrame {
		public PlainFrame() {
			super("Plain", false);
		}
		private static final long serialVersionUID = 1L;
	}

	public static class FallbackFrame extends AbstractSettingsJFrame {
		public FallbackFrame() {
			// As the first assertion shows, these fallback settings give width 300, height 200, x
			// 20 and y 20.
			super("Fallback", false, true, new FrameSettings(300, 200, 20, 20, Frame.NORMAL));
		}
		private static final long serialVersionUID = 1L;
	}

	public static class StateFrame extends AbstractSettingsJFrame {
		final List<Integer> appliedStates = new ArrayList<Integer>();

		public StateFrame() {
			// The fallback state combines iconified and maximised; the test expects the window to
			// open only maximised.
			super("State", false, true, new FrameSettings(300, 200, 20, 20, Frame.ICONIFIED | Frame.MAXIMIZED_BOTH));
		}

		@Override
		public void setExtendedState(int state) {
			// Field initialisers run after the super constructor, so appliedStates is still null
			// if setExtendedState is called from there.
			if (appliedStates != null) appliedStates.add(state);
			super.setExtendedState(state);
		}
		private static final long serialVersionUID = 1L;
	}

	public static class TestDialog extends AbstractSettingsJDialog {
		public TestDialog() {
			super("Dialog");
		}
		private static final long serialVersionUID = 1L;
	}

	@BeforeAll
	static void init(@TempDir Path dir) {
		System.setProperty("SettingsFileName", dir.resolve("windows.xml").toString());
		ApplicationUtil.initGuiApplication("WindowSettingsTest", "1.0", 1, Settings.class);
	}

	private static Settings settings() {
		return (Settings) SettingsUtil.load();
	}

	/**
	 * The window is built on the event thread and made visible with a later event; the method then
	 * polls until it is showing.
	 */
	private static <T extends Window> T show(Supplier<T> create) throws Exception {
		T window = onEdt(create::get);
		SwingUtilities.invokeLater(() -> window.setVisible(true));
		waitFor(() -> window.isShowing(), "not shown");
		return window;
	}

	private static void dispose(Window window) throws Exception {
		onEdt(() -> {
			window.dispose();
			return null;
		});
	}

	/**
	 * Moves and resizes the window as a user would, until its stored settings hold the new bounds.
	 */
	private static void moveUntilStored(Window window, Rectangle bounds, Supplier<AbstractWindowSettings> stored) throws Exception {
		// Retries for up to 5 seconds before failing.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			onEdt(() -> {
				// Setting slightly different bounds first makes the final setBounds always a real
				// change, so move and resize handling runs even if the window already sits there.
				window.setBounds(bounds.x + 5, bounds.y + 5, bounds.width - 5, bounds.height - 5);
				window.setBounds(bounds);
				return null;
			});
			// Gives the event thread time to handle the move before the check.
			Thread.sleep(50);
			boolean done = onEdt(() -> {
				AbstractWindowSettings s = stored.get();
				// Done only when both the window and its stored settings hold the target x, y,
				// width and height.
				return s != null && window.getBounds().equals(bounds) && new Rectangle(s.getX(), s.getY(), s.getWidth(), s.getHeight()).equals(bounds);
			});
			if (done) return;
			// After the deadline, the failure message shows the last stored settings.
			assertTrue(System.currentTimeMillis() < end, "bounds not stored: " + stored.get());
		}
	}

	private static void saveAndReload() {
		SettingsUtil.saveUsingTempFileIfChanged();
		SettingsUtil.reload();
	}

	@Test
	void frameRemembersBounds() throws Exception {
		PlainFrame frame = show(PlainFrame::new);
		Rectangle bounds = new Rectangle(50, 40, 320, 220);
		moveUntilStored(frame, bounds, () -> settings().getFrameSettings(PlainFrame.class.getName()));
		dispose(frame);
		saveAndReload();

		PlainFrame again = show(PlainFrame::new);
		waitFor(() -> again.getBounds().equals(bounds), "bounds not restored: " + bounds);
		dispose(again);
	}

	@Test
	void fallbackFrameSettingsAreKept() throws Exception {
		FallbackFrame frame = show(FallbackFrame::new);
		assertEquals(new Rectangle(20, 20, 300, 200), onEdt(() -> frame.getBounds()));
		Rectangle bounds = new Rectangle(60, 50, 310, 210);
		moveUntilStored(frame, bounds, () -> settings().getFrameSettings(FallbackFrame.class.getName()));
		dispose(frame);
		saveAndReload();

		FallbackFrame again = show(FallbackFrame::new);
		waitFor(() -> again.getBounds().equals(bounds), "bounds not restored: " + bounds);
		dispose(again);
	}

	@Test
	void frameMinimisedFromMaximisedDoesNotOpenMinimised() throws Exception {
		StateFrame frame = show(StateFrame::new);
		List<Integer> applied = onEdt(() -> new ArrayList<Integer>(frame.appliedStates));
		dispose(frame);
		assertEquals(Frame.MAXIMIZED_BOTH, applied.get(applied.size() - 1));
		// No applied state carries the iconified bit, and the last one applied is maximised.
		for (int state : applied) assertEquals(0, state & Frame.ICONIFIED, applied.toString());
	}

	@Test
	void dialogRemembersBoundsPulledOntoTheScreen() throws Exception {
		TestDialog dialog = onEdt(TestDialog::new);
		onEdt(() -> {
			// Width 200 and height 150 at x and y 5000 put the dialog far outside the screen
			// before it is shown.
			dialog.setDialogSettings(new DialogSettings(200, 150, 5000, 5000));
			return null;
		});
		show(() -> dialog);
		Rectangle shown = onEdt(() -> dialog.getBounds());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Only the right and bottom edges are checked against the default screen size.
		assertTrue(shown.x + shown.width <= screen.width && shown.y + shown.height <= screen.height, shown + " " + screen);

		Rectangle bounds = new Rectangle(70, 60, 260, 180);
		moveUntilStored(dialog, bounds, () -> settings().getDialogSettings(TestDialog.class.getName()));
		dispose(dialog);
		saveAndReload();

		TestDialog again = show(TestDialog::new);
		waitFor(() -> again.getBounds().equals(bounds), "bounds not restored: " + bounds);
		dispose(again);
	}
}
