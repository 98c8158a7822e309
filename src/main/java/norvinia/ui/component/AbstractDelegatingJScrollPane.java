/*
 * A scroll pane that passes focus, fonts, colours, popup menus, scrolling and listeners on to a
 * component that each subclass supplies through getDelegatingJComponent. The style setters update
 * both the pane and the delegate. getFont reads from the delegate. The font and colour methods
 * tolerate a null delegate, but the focus, popup, scrolling and most listener methods dereference
 * it directly, so it must exist before they are called. A mouse listener added while the delegate
 * is still null is re-attempted later on the event thread.
 */
package norvinia.ui.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A subclass instead of {@link JScrollPane} in order to workaround GUIFinder.
 */
public abstract class AbstractDelegatingJScrollPane extends JScrollPane {
	private static final long serialVersionUID = -8312376892569350837L;

	/**
	 * The pane shares the delegate's action map, so key bindings on either resolve to the same
	 * actions; call this only once the delegate exists.
	 */
	protected void initActionMap() {
		setActionMap(getDelegatingJComponent().getActionMap());
	}

	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		getDelegatingJComponent().setEnabled(enabled);
	}

	public void requestFocus() {
		getDelegatingJComponent().requestFocus();
	}

	public boolean requestFocusInWindow() {
		return getDelegatingJComponent().requestFocusInWindow();
	}

	public boolean hasFocus() {
		return getDelegatingJComponent().hasFocus();
	}

	/**
	 * Return the JComponent that this component delegates to.
	 * 
	 * @return the JComponent that this component delegates to
	 */
	protected abstract JComponent getDelegatingJComponent();

	/**
	 * When the delegate is null, the pane's own font is returned, so this can run before any
	 * delegate is available.
	 */
	public Font getFont() {
		final JComponent tc = getDelegatingJComponent();
		if (tc == null) {
			return super.getFont();
		}
		return tc.getFont();
	}

	public void setFont(final Font font) {
		// The superclass is set first, so the pane keeps the value even when there is no delegate
		// to pass it to.
		super.setFont(font);
		final JComponent tc = getDelegatingJComponent();
		if (tc == null) {
			return;
		}
		tc.setFont(font);
	}

	public void setForeground(final Color c) {
		super.setForeground(c);
		final JComponent tc = getDelegatingJComponent();
		if (tc == null) {
			return;
		}
		tc.setForeground(c);
	}

	public void setBackground(final Color bg) {
		super.setBackground(bg);
		final JComponent tc = getDelegatingJComponent();
		if (tc == null) {
			return;
		}
		tc.setBackground(bg);
	}

	public void add(final JPopupMenu pop) {
		getDelegatingJComponent().add(pop);
	}

	public void scrollRectToVisible(final Rectangle aRect) {
		getDelegatingJComponent().scrollRectToVisible(aRect);
	}

	/**
	 * If the vertical scrollbar is visible, attempt scrolling to the bottom.
	 * 
	 * @return true if the scrollToTheBottom message is delivered, false if
	 *         insufficient editor layout is available yet.
	 */
	public boolean scrollToTheBottom() {
		// A hidden scrollbar means there is nothing to scroll, so this counts as success.
		if (!verticalScrollBar.isVisible()) {
			return true;
		}
		final int max = verticalScrollBar.getMaximum();
		final int height = verticalScrollBar.getHeight();
		// A zero height means the scrollbar has not been laid out yet; returning false lets the
		// caller try again later.
		if (height == 0) {
			return false;
		}
		// For example, a maximum of 500 and a height of 120 give a value of 380; the range model
		// may clamp it so that value plus extent stays within the maximum.
		verticalScrollBar.setValue(max - height);
		return true;
	}

	public synchronized void addMouseListener(final MouseListener l) {
		if (l == null) {
			return;
		}
		// A listener whose class has exactly this name is dropped without being registered
		// anywhere.
		if (l.getClass().getName().equals("guifinder.GUIFinderMouseAdapter")) {
			return;
		}

		final JComponent tc = getDelegatingJComponent();
		if (tc == null) {
			// the delegate is not there yet; retry later
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addMouseListener(l);
				}
			});
		}
		else {
			// The listener is added to both the pane and the delegate so that clicks on either
			// reach it; removeMouseListener undoes both.
			super.addMouseListener(l);
			tc.addMouseListener(l);
		}
	}

	public synchronized void removeMouseListener(final MouseListener l) {
		super.removeMouseListener(l);
		getDelegatingJComponent().removeMouseListener(l);
	}

	public synchronized void addMouseMotionListener(final MouseMotionListener l) {
		// Motion and key listeners go only to the delegate, never to the pane.
		getDelegatingJComponent().addMouseMotionListener(l);
	}

	public synchronized void removeMouseMotionListener(final MouseMotionListener l) {
		getDelegatingJComponent().removeMouseMotionListener(l);
	}

	public void addKeyListener(final KeyListener l) {
		getDelegatingJComponent().addKeyListener(l);
	}

	public void removeKeyListener(final KeyListener l) {
		getDelegatingJComponent().removeKeyListener(l);
	}
}
