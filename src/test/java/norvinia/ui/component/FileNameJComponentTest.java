/*
 * Checks FileNameJComponent and PathJComponent against text typed into them, text set through
 * their setters, Enter in the path field, and the Browse button with its modal JFileChooser. The
 * browse helper clicks Browse off the test thread and finds the chooser among the open windows. It
 * then approves or cancels the chooser and waits for it to close. The PathJComponent subclass
 * records each changed call, so the test can tell which actions notify and which do not.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.find;
import static norvinia.ui.window.WindowTestHelper.findButton;
import static norvinia.ui.window.WindowTestHelper.key;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.show;
import static norvinia.ui.window.WindowTestHelper.type;
import static norvinia.ui.window.WindowTestHelper.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileNameJComponentTest {

	/** Clicks Browse, waits for the modal chooser and approves the given file, or cancels for null. */
	private static void browse(final Container component, final File choice) {
		final AbstractButton browseButton = onEdt(() -> findButton(component, "Browse"));
		// The chooser is modal, so the click is queued on the event thread instead of being run
		// and waited for. This leaves the test thread free to find the dialog.
		SwingUtilities.invokeLater(() -> browseButton.doClick(0));
		// A one-element array lets the polling lambda hand the chooser it found back out.
		final JFileChooser[] chooser = new JFileChooser[1];
		waitFor(() -> {
			for (final Window window : Window.getWindows()) {
				// Skips the frame that holds the component. Any other showing window that contains
				// a JFileChooser is taken as the dialog.
				if (window.isShowing() && window != SwingUtilities.getWindowAncestor(component)) {
					chooser[0] = find(window, JFileChooser.class, c -> true);
					if (chooser[0] != null) {
						return true;
					}
				}
			}
			return false;
		}, "the file chooser");
		onEdt(() -> {
			if (choice == null) {
				chooser[0].cancelSelection();
			}
			else {
				chooser[0].setSelectedFile(choice);
				chooser[0].approveSelection();
			}
		});
		waitFor(() -> !chooser[0].isShowing(), "the chooser to close");
		// lets the Browse action finish
		onEdt(() -> {
		});
	}

	@Test
	void namesReadBackAndBrowseTakesTheChoice(@TempDir final Path dir) throws Exception {
		// Creates a real file and a real subdirectory under the temporary directory, so the
		// chooser can select them.
		final File file = dir.resolve("chosen.txt").toFile();
		file.createNewFile();
		final File sub = dir.resolve("sub").toFile();
		sub.mkdir();
		final List<String> changed = new ArrayList<>();
		final FileNameJComponent fileName = onEdt(() -> new FileNameJComponent());
		// The changed override records each path the component reports.
		final PathJComponent path = onEdt(() -> new PathJComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void changed(final String p) {
				changed.add(p);
			}
		});
		final JPanel panel = onEdt(() -> {
			final JPanel p = new JPanel(new GridLayout(2, 1));
			p.add(fileName);
			p.add(path);
			return p;
		});
		final JFrame frame = show(panel, 500, 120);
		try {
			onEdt(() -> {
				// Typing into the inner MyJTextField must read back through getFileName, as
				// setFileName does.
				type(find(fileName, MyJTextField.class, f -> true), "typed.txt");
				assertEquals("typed.txt", fileName.getFileName());
				fileName.setFileName("set.txt");
				assertEquals("set.txt", fileName.getFileName());

				path.setPath(dir.toString());
				path.requestFocus();
			});
			// Enter is the field's action only while the field has the focus
			final MyJTextField pathField = onEdt(() -> find(path, MyJTextField.class, f -> true));
			// Enter is sent only after the path field really owns the focus. Otherwise the field
			// would not act on the key.
			waitFor(() -> pathField.isFocusOwner(), "the focus");
			onEdt(() -> {
				// Enter is expected to add a trailing separator to the directory and to report
				// that path through changed exactly once.
				key(pathField, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n');
				assertEquals(dir + File.separator, path.getPath());
				assertEquals(List.of(dir + File.separator), changed);
			});

			browse(fileName, file);
			assertEquals(file.getAbsolutePath(), onEdt(() -> fileName.getFileName()));
			// Cancelling the chooser leaves the chosen absolute path in place.
			browse(fileName, null);
			assertEquals(file.getAbsolutePath(), onEdt(() -> fileName.getFileName()));

			// A directory picked through Browse is stored as its absolute path with no trailing
			// separator. It is reported as the second change.
			browse(path, sub);
			assertEquals(sub.getAbsolutePath(), onEdt(() -> path.getPath()));
			assertEquals(List.of(dir + File.separator, sub.getAbsolutePath()), changed);
			browse(path, null);
			assertEquals(sub.getAbsolutePath(), onEdt(() -> path.getPath()));
			// Cancelling on the path component reports nothing, so the list still holds two
			// entries.
			assertEquals(2, changed.size());
		}
		finally {
			dispose(frame);
		}
	}
}
