/*
 * Adds a frame's extended state to the window settings. Loading first resets the frame to normal
 * so the stored bounds apply to the un-maximized frame, then re-applies the saved state. Saving
 * records the state but updates bounds only while the frame is normal, so a maximized size never
 * overwrites the normal bounds. Both are skipped in full-screen mode, and a flag of this class
 * blocks saves during the whole frame load.
 */
package norvinia.persistens;

import norvinia.ui.other.GUIUtil;

import java.awt.Frame;

public class FrameSettings extends AbstractWindowSettings implements Cloneable {
	public static final String EVENT_FRAME_SETTINGS_CHANGED = "Frame settings changed";
	
	public static final String EVENT_STATE_CHANGED = "State changed";
	
	private int state;
	
	/**
	 * Separate from the superclass's private flag, and it also covers the state change made after
	 * loadWindowSettings returns.
	 */
	private transient boolean changedInProcess;
	
	public FrameSettings() {
		
	}
	
	public FrameSettings(int width, int height, int x, int y, int state) {
		super(width, height, x, y);
		this.state = state;
	}
	
	public void loadFrameSettings(Frame frame) {
		if (GUIUtil.inFullScreenMode()) return;
		if (!isInitialized()) {
			GUIUtil.packAndCenterOnScreen(frame);
			return;
		}
		
		changedInProcess = true;
		// Resetting to normal first makes setLocation and setSize act on the normal bounds, not
		// the maximized ones.
		frame.setExtendedState(Frame.NORMAL);
		loadWindowSettings(frame, frame.isResizable());
		// Maximized-type states are re-applied, the iconified bit never: an iconified frame opens normal.
		if ((state & ~Frame.ICONIFIED) != Frame.NORMAL) frame.setExtendedState(state & ~Frame.ICONIFIED);
		changedInProcess = false;
	}
	
	public void saveFrameSettings(Frame frame) {
		if (changedInProcess) return;
		
		if (GUIUtil.inFullScreenMode()) return;
		
		// A state change alone fires EVENT_FRAME_SETTINGS_CHANGED. For example, going from
		// maximized to normal with new bounds makes set fire EVENT_SETTINGS_CHANGED, and this flag
		// is then cleared so only one event fires.
		boolean okToFire = false;
		
		if (state != frame.getExtendedState()) {
			state = frame.getExtendedState();
			okToFire = true;
		}
		
		if (state == Frame.NORMAL) {
			if (saveWindowSettings(frame, frame.isResizable())) okToFire = false;
		}
			
		if (okToFire) fireActionListeners(EVENT_FRAME_SETTINGS_CHANGED);
	}
	
	@Override
	public Object clone() {
		try {
			// Listeners are removed from the copy, so the clone starts without listeners.
			FrameSettings copy = (FrameSettings) super.clone();
			copy.removeAllActionListeners();
			return copy;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(" state: ").append(state);
		return sb.toString();
	}
	
	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		// Fires EVENT_STATE_CHANGED. saveFrameSettings writes the field directly and fires
		// EVENT_FRAME_SETTINGS_CHANGED instead.
		if (this.state == state) return;
		this.state = state;
		fireActionListeners(EVENT_STATE_CHANGED);
	}

	
	private static final long serialVersionUID = -43470332725489411L;

}
