/*
 * Passes item events on to registered listeners except while setSelected is running, so the radio
 * state can be changed in code without firing handlers. One internal listener is attached to the
 * superclass on the first add and removed when the last listener is removed.
 */
package norvinia.ui.other;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JRadioButtonMenuItem;

public class MyJRadioButtonMenuItem extends JRadioButtonMenuItem {
	private ArrayList<ItemListener> itemListeners;
	private ItemListener myItemListener;
	private boolean updateInProgress;
	
	
	private static final long serialVersionUID = 8659969418719333286L;

	public MyJRadioButtonMenuItem(String text) {
		super(text);
	}
	public void addItemListener(ItemListener listener) {
		if (myItemListener==null) {
			myItemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					eventMenuItemStateChanged(e);
				}
			};
			super.addItemListener(myItemListener);
		}
		if (itemListeners==null) itemListeners = new ArrayList<ItemListener>();
		// Duplicates are kept, so the same listener added twice runs twice per event.
		itemListeners.add(listener);
	}
	public void removeItemListener(ItemListener listener) {
		if (itemListeners==null) return;
		itemListeners.remove(listener);
		if (itemListeners.size()==0) {
			itemListeners = null;
			super.removeItemListener(myItemListener);
			myItemListener = null;
		}
	}
	private void eventMenuItemStateChanged(ItemEvent e) {
		if (itemListeners==null) return;
		if (updateInProgress) return;
		for (ItemListener listener : itemListeners) listener.itemStateChanged(e);
	}
	public void setSelected(boolean b) {
		updateInProgress = true;
		super.setSelected(b);
		updateInProgress = false;
	}
}
