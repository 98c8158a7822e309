/*
 * Runs test code on the Swing event thread and waits for it, polls for conditions and windows,
 * searches component trees for buttons and labels, and sends clicks, keys and window-closing
 * events as a user would. Most helpers go through onEdt(Callable), which hands results and
 * failures back to the calling thread; waitFor builds on it, and waitForShowingWindow on waitFor.
 */
package norvinia.ui.window;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Drives real windows and components on the event thread as a user would.
 */
public class WindowTestHelper
{
	/**
	 * Like Runnable but allowed to throw checked exceptions; a lambda with no value matches this
	 * overload and one returning a value matches the Callable one.
	 */
	public interface Step
	{
		void run() throws Exception;
	}

	public static void onEdt(Step step)
	{
		onEdt(() ->
			{
				step.run();
				return null;
			});
	}

	/** An Error thrown on the event thread, such as a failed assertion, is thrown as it is. */
	public static <T> T onEdt(Callable<T> callable)
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		try
		{
			// invokeAndWait throws an Error when called on the event thread itself, so callers
			// must be on another thread.
			SwingUtilities.invokeAndWait(() ->
				{
					try
					{
						result.set(callable.call());
					}
					catch (Throwable t)
					{
						// Catching everything here keeps failures away from the event thread's
						// handler so they can be thrown on the caller's thread.
						failure.set(t);
					}
				});
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		// Errors, such as JUnit's assertion failures, pass unwrapped so the test reports them as
		// failures; other throwables are wrapped in a RuntimeException.
		if (failure.get() instanceof Error) throw (Error)failure.get();
		if (failure.get() != null) throw new RuntimeException(failure.get());
		return result.get();
	}

	/** Polls the condition on the event thread for up to 10 seconds. */
	public static void waitFor(Callable<Boolean> condition, String what)
	{
		// The condition runs on the event thread every 10 ms; the deadline is checked only after a
		// false result, so the condition is always evaluated at least once.
		long end = System.currentTimeMillis() + 10000;
		while (!onEdt(condition))
		{
			if (System.currentTimeMillis() > end) fail("Timeout waiting for: " + what);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	public static <T extends Window> T waitForShowingWindow(Class<T> windowClass)
	{
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() ->
			{
				for (Window window : Window.getWindows())
				{
					// Every showing instance is stored in turn, so with several the last one in
					// getWindows order is returned.
					if (windowClass.isInstance(window) && window.isShowing()) found.set(windowClass.cast(window));
				}
				return found.get() != null;
			}, "a showing " + windowClass.getSimpleName());
		return found.get();
	}

	/** Shows the component alone in a frame of the given size. */
	public static JFrame show(JComponent component, int width, int height)
	{
		return onEdt(() ->
			{
				JFrame frame = new JFrame();
				// Alone in the center of a BorderLayout, the component fills the frame's content
				// area.
				frame.getContentPane().add(component, BorderLayout.CENTER);
				frame.setSize(width, height);
				frame.setVisible(true);
				return frame;
			});
	}

	public static void dispose(JFrame frame)
	{
		if (frame != null) onEdt(() -> frame.dispose());
	}

	public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> predicate)
	{
		// Searches depth first, testing each component before its children, and returns the first
		// match in that order, or null when nothing matches.
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component) && predicate.test(type.cast(component))) return type.cast(component);
			if (component instanceof Container)
			{
				T found = find((Container)component, type, predicate);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static AbstractButton findButton(Container container, String text)
	{
		return find(container, AbstractButton.class, button -> text.equals(button.getText()));
	}

	public static JLabel findLabel(Container container)
	{
		// Any label matches, so this returns the first label in search order.
		return find(container, JLabel.class, label -> true);
	}

	public static JLabel findLabel(Container container, String text)
	{
		return find(container, JLabel.class, label -> text.equals(label.getText()));
	}

	public static void click(Container container, String text)
	{
		onEdt(() ->
			{
				AbstractButton button = findButton(container, text);
				// fail throws, so doClick is never reached with null.
				if (button == null) fail("No button \"" + text + "\"");
				// With a press time of 0 the listeners run at once, before onEdt returns.
				button.doClick(0);
			});
	}

	/** Delivers a key event straight to its component, whichever component has the focus. */
	public static void key(Component target, int id, int modifiers, int keyCode, char keyChar)
	{
		// redispatchEvent hands the event straight to the target without the focus manager
		// rerouting it.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(target,
				new KeyEvent(target, id, System.currentTimeMillis(), modifiers, keyCode, keyChar));
	}

	public static void type(Component target, String text)
	{
		// Each character is sent as KEY_TYPED with no key code and no modifiers.
		for (char c : text.toCharArray()) key(target, KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, c);
	}

	/** Presses and releases the key on the component; bindings of the whole window see it. */
	public static void typeKey(Component component, int keyCode)
	{
		onEdt(() ->
			{
				long when = System.currentTimeMillis();
				// Press and release share one timestamp and are dispatched through the component's
				// normal processing.
				component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, when, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
				component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_RELEASED, when, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			});
	}

	/** As the close button of the window title bar. */
	public static void pressCloseButton(Window window)
	{
		// The close happens only if the window's listeners or default close operation act on
		// WINDOW_CLOSING.
		onEdt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
	}

	public static boolean isOpen(Window window)
	{
		// A disposed window is not displayable and a hidden one not visible; either counts as
		// closed.
		return onEdt(() -> window.isDisplayable() && window.isVisible());
	}

	public static void disposeAll()
	{
		onEdt(() ->
			{
				// Disposes every window the process still knows, including hidden ones and frames
				// never shown.
				for (Window window : Window.getWindows()) window.dispose();
			});
	}
}
