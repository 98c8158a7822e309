package norvinia.ui.window;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Drives real windows on the event thread as a user would.
 */
public class WindowTestHelper
{
	public static void onEdt(Runnable runnable)
	{
		try
		{
			SwingUtilities.invokeAndWait(runnable);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static <T> T onEdt(Callable<T> callable)
	{
		AtomicReference<T> result = new AtomicReference<T>();
		onEdt(() ->
			{
				try
				{
					result.set(callable.call());
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
		return result.get();
	}

	public static void waitFor(Callable<Boolean> condition, String what)
	{
		long end = System.currentTimeMillis() + 5000;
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
					if (windowClass.isInstance(window) && window.isShowing()) found.set(windowClass.cast(window));
				}
				return found.get() != null;
			}, "a showing " + windowClass.getSimpleName());
		return found.get();
	}

	public static AbstractButton findButton(Container container, String text)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof AbstractButton && text.equals(((AbstractButton)component).getText())) return (AbstractButton)component;
			if (component instanceof Container)
			{
				AbstractButton button = findButton((Container)component, text);
				if (button != null) return button;
			}
		}
		return null;
	}

	public static JLabel findLabel(Container container)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof JLabel) return (JLabel)component;
			if (component instanceof Container)
			{
				JLabel label = findLabel((Container)component);
				if (label != null) return label;
			}
		}
		return null;
	}

	public static void click(Container container, String text)
	{
		onEdt(() ->
			{
				AbstractButton button = findButton(container, text);
				if (button == null) fail("No button \"" + text + "\"");
				button.doClick(0);
			});
	}

	/** Presses and releases the key on the component; bindings of the whole window see it. */
	public static void typeKey(Component component, int keyCode)
	{
		onEdt(() ->
			{
				long when = System.currentTimeMillis();
				component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, when, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
				component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_RELEASED, when, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			});
	}

	/** As the close button of the window title bar. */
	public static void pressCloseButton(Window window)
	{
		onEdt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
	}

	public static boolean isOpen(Window window)
	{
		return onEdt(() -> window.isDisplayable() && window.isVisible());
	}

	public static void disposeAll()
	{
		onEdt(() ->
			{
				for (Window window : Window.getWindows()) window.dispose();
			});
	}
}
