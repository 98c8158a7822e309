package norvinia.ui.window;

import norvinia.ApplicationUtil;
import norvinia.ui.other.GUIUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * Implements the keyboard esc to close
 * <br>It sets the default close action to do nothing
 */
public abstract class AbstractJFrame extends JFrame implements WindowListener {
	
	
	private static final String ACTION_NAME = "esc";
	private static final long serialVersionUID = 3061122728038293760L;

	
	/**
	 * See JFrame constructor
	 * <br>addEscapeKey will be true
	 * <br>If you create sub-frames with this one the esc key will work as expected
	 * <br>Uses ApplicationUtil.getDefaultApplicationFrameTitle() as title;
	 */
	public AbstractJFrame() {
		this(null);
	}
	
	
	/**
	 * See JFrame constructor
	 * <br>addEscapeKey will be true
	 * <br>If you create sub-frames with this one the esc key will work as expected
	 */
	public AbstractJFrame(String title) {
		this(title, true);
	}
	
	
	/**
	 * See JFrame constructor
	 * <br>addEscapeKey - If false the esc key will NOT close the window!
	 * If this is false you need to take care of this functionality your selv
	 */
	public AbstractJFrame(String title, boolean addEscapeKey) {
		// A null title falls back to the application's default frame title.
		super(title==null ? ApplicationUtil.getDefaultApplicationFrameTitle() : title);

		// runs windowClosing when the close button is pressed
		// see windowClosing
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Close requests reach the frame only through windowClosing, which disposes only when
		// canClose returns true.
		addWindowListener(this);
		
		// escape key
		if (addEscapeKey) {
			((JComponent)getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),ACTION_NAME);
			((JComponent)getContentPane()).getActionMap().put(ACTION_NAME,new AbstractAction() {
				private static final long serialVersionUID = 4771650539043850557L;
				// The key-code overload binds Escape
				// pressed with no modifiers. The content pane must be a JComponent for these
				// bindings.
				public void actionPerformed(ActionEvent ae) {
					// In full screen, Escape leaves full screen instead of closing. windowClosing
					// gets a null event, so overrides must allow null.
					if (GUIUtil.inFullScreenMode()) cancelFullScreen();
					else windowClosing(null);
				}
			});
		}
	}
	
	
	protected void cancelFullScreen() {
		GUIUtil.cancelFullScreen();
	}
	
	
	/**
	 * AbstractJFrame and this method works together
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
