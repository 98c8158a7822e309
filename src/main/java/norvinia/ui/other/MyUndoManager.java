/*
 * Extends Swing's UndoManager so that linked edits are undone and redone as one step. doubleUndo
 * holds one flag per added edit, and index points at the last edit that is not undone; a true flag
 * at position i joins edit i with edit i+1. addEdit records the flags, undo and redo move index by
 * one or two, and discardAllEdits clears the flags along with the parent's edits.
 */
package norvinia.ui.other;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Add an undo manager to a JTextComponent and get undo/redo functionality out of the box.
 * <br>Edits made within a millisecond of each other are undone and redone together
 */
public class MyUndoManager extends UndoManager {
	
	
	private static final long serialVersionUID = 4127345062834612017L;
	
	
	public static final boolean FAST_EDITS_ARE_THE_SAME_EDIT = true;
	
	
	private ArrayList<Boolean> doubleUndo;
	private int index;
	private boolean nextUndoIsDouble;
	private long lastChangedTimeNano;
	
	
	public static MyUndoManager addUndoToTextComponent(JTextComponent textComponent) {
		final MyUndoManager myUndoManager = new MyUndoManager();
		textComponent.getDocument().addUndoableEditListener(new UndoableEditListener() {
			public void undoableEditHappened(UndoableEditEvent evt) {
				myUndoManager.addEdit(evt.getEdit());
			}
		});
		textComponent.getActionMap().put("Undo", new AbstractAction("Undo") {
			private static final long serialVersionUID = 7732797549184931993L;

			public void actionPerformed(ActionEvent evt) {
				try {
					if (myUndoManager.canUndo()) {
						myUndoManager.undo();
					}
				} catch (CannotUndoException e) {
				}
			}
		});
		textComponent.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
		textComponent.getActionMap().put("Redo", new AbstractAction("Redo") {
			private static final long serialVersionUID = 6838362662435784818L;

			public void actionPerformed(ActionEvent evt) {
				try {
					if (myUndoManager.canRedo()) {
						myUndoManager.redo();
					}
				} catch (CannotRedoException e) {
				}
			}
		});
		textComponent.getInputMap().put(KeyStroke.getKeyStroke("control shift Z"), "Redo");
		return myUndoManager;
	}

	
	public MyUndoManager() {
		reset();
	}

	
	private void reset() {
		doubleUndo = new ArrayList<Boolean>();
		index = -1;
		lastChangedTimeNano = -1;
	}

	
	/**
	 * Sets the flag of the next added edit, linking that edit with the one after it.
	 */
	public void nextUndoIsDouble() {
		nextUndoIsDouble = true;
	}
	
	
	public synchronized boolean addEdit(UndoableEdit anEdit) {
		//check for need to purge the doubleUndo list
		if (index+1!=doubleUndo.size()) doubleUndo = new ArrayList<Boolean>(doubleUndo.subList(0, index+1));
		doubleUndo.add(nextUndoIsDouble);
		index++;
		nextUndoIsDouble = false;
		long timeNs = System.nanoTime();
		// An edit arriving less than 1,000,000 ns after the previous one sets the previous edit's
		// flag, so the two are undone together.
		if (FAST_EDITS_ARE_THE_SAME_EDIT && timeNs-lastChangedTimeNano<1000*1000) doubleUndo.set(index-1, true);
		lastChangedTimeNano = timeNs;
		return super.addEdit(anEdit);
	}

	
	public void undo() throws CannotUndoException {
		// With index 3 and flag 2 true, edits 3 and 2 are undone and index ends at 1.
		if (FAST_EDITS_ARE_THE_SAME_EDIT && index>0 && doubleUndo.get(index-1)==true) {
			index--;
			super.undo();
		}
		index--;
		super.undo();
	}

	
	public void redo() throws CannotRedoException {
		// Mirrors undo: with index 1 and flag 2 true, edits 2 and 3 are redone and index ends at
		// 3.
		if (FAST_EDITS_ARE_THE_SAME_EDIT && index+1<doubleUndo.size() && doubleUndo.get(index+1)==true) {
			index++;
			super.redo();
		}
		index++;
		super.redo();
	}
	
	
	public synchronized void discardAllEdits() {
		reset();
		super.discardAllEdits();
	}
	
	
	public String toString() {
		return "index: "+index+", doubleUndo: "+doubleUndo+", nextUndoIsDouble: "+nextUndoIsDouble;
	}

}
