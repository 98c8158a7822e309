package norvinia.ui.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Runs test steps on the event thread and finds components in a window.
 */
final class SwingTestSupport {

	interface Step {
		void run() throws Exception;
	}

	private SwingTestSupport() {
	}

	static void onEdt(final Step step) {
		onEdt(() -> {
			step.run();
			return null;
		});
	}

	static <T> T onEdt(final Callable<T> callable) {
		final Object[] result = new Object[1];
		final Throwable[] failure = new Throwable[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = callable.call();
				}
				catch (final Throwable t) {
					failure[0] = t;
				}
			});
		}
		catch (final Exception e) {
			throw new RuntimeException(e);
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
		@SuppressWarnings("unchecked")
		final T t = (T) result[0];
		return t;
	}

	/** Polls the condition on the event thread for up to 10 seconds. */
	static void waitFor(final String what, final Callable<Boolean> condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			}
			catch (final InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Shows the component alone in a frame of the given size. */
	static JFrame show(final JComponent component, final int width, final int height) {
		return onEdt(() -> {
			final JFrame frame = new JFrame();
			frame.getContentPane().add(component, BorderLayout.CENTER);
			frame.setSize(width, height);
			frame.setVisible(true);
			return frame;
		});
	}

	static void dispose(final JFrame frame) {
		if (frame != null) {
			onEdt(() -> frame.dispose());
		}
	}

	static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> predicate) {
		for (final Component child : root.getComponents()) {
			if (type.isInstance(child) && predicate.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				final T found = find((Container) child, type, predicate);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Delivers a key event straight to its component, whichever component has the focus. */
	static void key(final Component target, final int id, final int modifiers, final int keyCode, final char keyChar) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(target,
				new KeyEvent(target, id, System.currentTimeMillis(), modifiers, keyCode, keyChar));
	}

	static void type(final Component target, final String text) {
		for (final char c : text.toCharArray()) {
			key(target, KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, c);
		}
	}

	static AbstractButton button(final Container root, final String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static JLabel label(final Container root, final String text) {
		return find(root, JLabel.class, l -> text.equals(l.getText()));
	}
}
