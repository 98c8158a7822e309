/*
 * Stores a window's size and position as four ints, where -1 in any field means unset, and as an
 * ActionList it fires named events when they change. loadWindowSettings clamps the values to the
 * screen and applies them, or packs and centers the window when unset. saveWindowSettings reads
 * the window back through set, which fires only on a real change. A transient flag makes any save
 * attempted while a load is applying values return without effect.
 */
package norvinia.persistens;

import norvinia.event.ActionList;
import norvinia.ui.other.GUIUtil;

import java.awt.Dimension;
import java.awt.Window;

public abstract class AbstractWindowSettings extends ActionList implements ISettings {
	public static final String EVENT_WIDTH_CHANGED = "Width changed";
	public static final String EVENT_HEIGHT_CHANGED = "Height changed";
	public static final String EVENT_X_CHANGED = "X changed";
	public static final String EVENT_Y_CHANGED = "Y changed";

	/**
	 * Any field equal to -1 counts as unset, including a real coordinate of -1.
	 */
	private static final int NOT_INITIALIZED = -1;
	
	public static final String EVENT_SETTINGS_CHANGED = "Settings changed";
	
	private int width;
	private int height;
	private int x;
	private int y;
	
	/**
	 * Transient, so it is not stored. It is true only while loadWindowSettings is applying values.
	 */
	private transient boolean changedInProcess;
	
	public AbstractWindowSettings() {
		width = NOT_INITIALIZED;
		height = NOT_INITIALIZED;
		x = NOT_INITIALIZED;
		y = NOT_INITIALIZED;
	}
	
	public AbstractWindowSettings(int width, int height, int x, int y) {
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
	}
	
	/**
	 * A single unset field makes the whole settings count as uninitialized.
	 */
	public boolean isInitialized() {
		if (getWidth() == NOT_INITIALIZED) return false;
		if (getHeight() == NOT_INITIALIZED) return false;
		if (getX() == NOT_INITIALIZED) return false;
		if (getY() == NOT_INITIALIZED) return false;
		return true;
	}
	
	/**
	 * Make sure the window is located at least a bit in the screen.
	 */
	public void validate() {
		// Example on a 1920x1080 screen: a width of 2000 becomes 1870. Then x=500 gives 500+1870 >
		// 1920, so x becomes 1920-1870-50 = 0. The fields are written directly, so no events fire.
		Dimension size = GUIUtil.getScreenSize();
		
		if (width > size.width) {
			System.out.println("width > screenSize.width " + this);
			width = size.width - 50;
		} 
		if (height > size.height) {
			System.out.println("height > screenSize.height " + this);
			height = size.height - 50;
		} 
		if ((x + width) > size.width) {
			System.out.println("x + width > screenSize.width " + this);
			x = size.width - width - 50;
		} 
		if ((y + height) > size.height) {
			System.out.println("y + height > screenSize.height " + this);
			y = size.height - height - 50;
		}

	
		// Final clamps keep the position non-negative and the size at least 10 by 10, whatever the
		// earlier steps produced.
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		if (width < 10) width = 10;
		if (height < 10) height = 10;
	}
	
	public void loadWindowSettings(Window window, boolean changeSize) {
		if (!isInitialized()) {
			GUIUtil.packAndCenterOnScreen(window);
			return;
		}
		
		// Set before validate and the window calls, so any saveWindowSettings triggered by
		// setLocation or setSize is ignored.
		changedInProcess = true;
		validate();
		window.setLocation(getX(), getY());
		// A window that is not resized keeps its packed size, and only its position is restored.
		if (changeSize) window.setSize(getWidth(), getHeight());
		else window.pack();
		changedInProcess = false;
	}
	
	public boolean saveWindowSettings(Window window, boolean changeSize) {
		// Returns false without recording anything while a load is in progress.
		if (changedInProcess) return false;
		
		if (changeSize) {
			return set(window.getWidth(), window.getHeight(), window.getX(), window.getY());
		} else {
			// Width and height are stored as 0, which is not -1, so the settings still count as
			// initialized, and loading packs instead of sizing.
			return set(0, 0, window.getX(), window.getY());
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("width: ").append(width).append(" height: ").append(height).append(" x: ").append(x).append(" y: ").append(y);
		return sb.toString();
	}
	
	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {
		if (this.width == width) return;
		this.width = width;
		
		// Fires a per-field event, separate from the single EVENT_SETTINGS_CHANGED that set fires.
		fireActionListeners(EVENT_WIDTH_CHANGED);
	}
	
	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		if (this.height == height) return;
		this.height = height;
		
		fireActionListeners(EVENT_HEIGHT_CHANGED);
	}
	
	/**
	 * @return the x
	 */
	public int getX() {
		return x;
	}
	
	/**
	 * @param x the x to set
	 */
	public void setX(int x) {
		if (this.x == x) return;
		this.x = x;
		
		fireActionListeners(EVENT_X_CHANGED);
	}
	
	/**
	 * @return the y
	 */
	public int getY() {
		return y;
	}
	
	/**
	 * @param y the y to set
	 */
	public void setY(int y) {
		if (this.y == y) return;
		this.y = y;
		
		fireActionListeners(EVENT_Y_CHANGED);
	}
	
	/**
	 * Copies the other object's fields directly, unset -1 values included.
	 */
	public void set(AbstractWindowSettings ws) {
		set(ws.width, ws.height, ws.x, ws.y);
	}
	
	/**
	 * Fires one event for any combination of changes. It returns false when all four values are
	 * already equal.
	 */
	public boolean set(int width, int height, int x, int y) {
		if (this.width == width && this.height == height && this.x == x && this.y == y) return false;
		
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		
		fireActionListeners(EVENT_SETTINGS_CHANGED);
		return true;
	}
	
	private static final long serialVersionUID = -4937308873904925436L;
}
