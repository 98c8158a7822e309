package norvinia.ui.window;

import norvinia.ui.other.GUIUtil;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * Implements the keyboard esc to close
 * <br>It sets the default close action to do nothing
 * <br>AbstractJDialog is set as modal
 */
public abstract class AbstractJDialog extends JDialog implements WindowListener {
	
	
	private static final String ACTION_NAME = "esc";
	
	
	/**
	 * Owner for dialogs built without one: the focused window, else the first frame that is a
	 * validate root, else null.
	 */
	public static Window getCurrentWindow() {
		Window window = GUIUtil.getFocusedWindow();
		if (window!=null) return window;
		for (Frame frame : Frame.getFrames()) {
			if (frame.isValidateRoot()) return frame;
		}
		return null;
	}


	private static final long serialVersionUID = 6378528340774886934L;

	
	/**
	 * See JDialog constructor
	 */
	public AbstractJDialog(String title) {
		this(getCurrentWindow(), title);
	}
	
	
	/**
	 * See JDialog constructor
	 * <br>addEscapeKey - If false the esc key will NOT close the window!
	 * If this is false you need to take care of this functionality your selv
	 */
	public AbstractJDialog(String title, boolean addEscapeKey) {
		this(getCurrentWindow(), title, addEscapeKey);
	}


	/**
	 * See JDialog constructor
	 */
	public AbstractJDialog(Window owner, String title) {
		this(owner, title, true);
	}
	
	
	/**
	 * See JDialog constructor
	 * <br>addEscapeKey - If false the esc key will NOT close the window!
	 * If this is false you need to take care of this functionality your selv
	 */
	public AbstractJDialog(Window owner, String title, boolean addEscapeKey) {
		// The dialog is application modal, so setVisible(true) blocks until it is hidden or
		// disposed.
		super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);

		// runs windowClosing when the close button is pressed
		// see windowClosing
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Without DO_NOTHING_ON_CLOSE the close button would hide the dialog even when canClose
		// returns false.
		addWindowListener(this);

		// escape key
		if (addEscapeKey) {
			((JComponent)getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),ACTION_NAME);
			((JComponent)getContentPane()).getActionMap().put(ACTION_NAME,new AbstractAction() {
				private static final long serialVersionUID = 4771650539043850557L;
				// The key-code overload binds Escape
				// pressed with no modifiers. The content pane must be a JComponent. Escape passes
				// a null event, so overrides of windowClosing must allow null.
				public void actionPerformed(ActionEvent ae) {windowClosing(null);}
			});
		}
	}


	/**
	 * AbstractJDialog and this method works together
	 * <br>canClose is called from windowClosing
	 * <br>If this method returns false: Don't close and don't clean up this dialog
	 * <br>If this method returns true: Do normal closing and clean up
	 * <br>- It always must return true if you dont want to force the user to finish this dailog.
	 * @return True if the windows shold be closed.
	 */
	protected boolean canClose() {
		return true;
	}
	
	
	/** Called if the user want's to close the dialog. */
	public void windowClosing(WindowEvent e) {
		if (canClose()==false) return;
		dispose();
	}
	
	
	
	public void windowOpened(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}


}
