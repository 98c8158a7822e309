package norvinia.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * A list of ActionListeners, fired synchronously in the calling thread. The list is transient and
 * created on first use, so subclasses that are saved never store their listeners and work again
 * after loading, even when no constructor ran.
 */
public class ActionList {

	private transient ArrayList<ActionListener> actionListeners;

	public ActionList() {
	}

	public synchronized void addActionListener(ActionListener actionListener) {
		if (actionListeners == null)
			actionListeners = new ArrayList<ActionListener>();
		actionListeners.add(actionListener);
	}

	public synchronized boolean removeActionListener(ActionListener actionListener) {
		if (actionListeners == null)
			return false;
		return actionListeners.remove(actionListener);
	}

	/**
	 * Copies the listeners of the other list into this one; null adds nothing.
	 */
	public void addActionListeners(ActionList actionList) {
		if (actionList == null || actionList == this)
			return;
		ArrayList<ActionListener> copy = actionList.copyActionListeners();
		if (copy == null)
			return;
		synchronized (this) {
			if (actionListeners == null)
				actionListeners = new ArrayList<ActionListener>();
			actionListeners.addAll(copy);
		}
	}

	/**
	 * Drops the reference instead of clearing the list, so a clone made by Object.clone, which
	 * shares the list, loses its listeners while the original keeps them.
	 */
	public synchronized void removeAllActionListeners() {
		actionListeners = null;
	}

	public synchronized boolean isActionListenersEmpty() {
		return actionListeners == null || actionListeners.isEmpty();
	}

	public void fireActionListeners(String command) {
		fireActionListeners(this, ActionEvent.ACTION_PERFORMED, command);
	}

	/**
	 * Listeners are called outside the lock on a copy, so they may add or remove listeners.
	 */
	public void fireActionListeners(Object source, int id, String command) {
		ArrayList<ActionListener> copy = copyActionListeners();
		if (copy == null)
			return;
		ActionEvent actionEvent = new ActionEvent(source, id, command);
		for (ActionListener actionListener : copy) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	private synchronized ArrayList<ActionListener> copyActionListeners() {
		if (actionListeners == null || actionListeners.isEmpty())
			return null;
		return new ArrayList<ActionListener>(actionListeners);
	}

}
