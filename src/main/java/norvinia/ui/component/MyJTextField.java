/*
 * Extends JTextField with the same undo-aware setText as the text-area wrapper. The difference is
 * that its first one-argument setText puts the caret at the end of the text. It also copes with
 * setText being called while the super constructor runs, before its own fields are set.
 */
package norvinia.ui.component;

import norvinia.StringUtil;
import norvinia.ui.other.MyUndoManager;

import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;

public class MyJTextField extends JTextField
{
	private static final long serialVersionUID = 6591496933833049128L;
	private MyUndoManager myUndoManager;
	private boolean moveCaretInitial;


	public MyJTextField()
	{
		super();
		init();
	}

	public MyJTextField(int columns) {
		super(columns);
		init();
	}

	public MyJTextField(String text)
	{
		super(text);
		init();
	}


	private void init()
	{
		myUndoManager = MyUndoManager.addUndoToTextComponent(this);
		// Set here rather than by a field initializer. If super(text) calls setText, this is still
		// false and myUndoManager is still null, so that call neither moves the caret nor touches
		// undo. The first later setText(String) then moves the caret.
		moveCaretInitial = true;
	}

    @Override
    public void setText(String text)
    {
        setText(text, true, moveCaretInitial);
    }

    public void setText(String text, boolean doUndoManagerDiscard, boolean doMoveCaretInitial)
	{
		if (!StringUtil.stringEquals(
                text, getText()))
		{
			// Save the old update policy, and set new update policy:
			final DefaultCaret caret = (DefaultCaret) getCaret();
			final int updatePolicy = caret.getUpdatePolicy();
			caret.setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
			final int oldCaretPosition = getCaretPosition();

			// The undo manager is not yet set while the super constructor runs
			if (myUndoManager != null)
				myUndoManager.nextUndoIsDouble();
			super.setText(text);
			
			if (oldCaretPosition != getCaretPosition())
			{
				int newCaretPosition = oldCaretPosition;
				if (text == null)
				{
					newCaretPosition = 0;
				} else if (newCaretPosition > text.length())
				{
					newCaretPosition = text.length();
				}
				setCaretPosition(newCaretPosition);
			}
			// Restore the old update policy:
			caret.setUpdatePolicy(updatePolicy);
		}

        if (doMoveCaretInitial)
		{
			// The caret goes to the end, e.g. position 5 for "hello". Null text leaves the caret
			// in place but still clears the flag.
			if (text != null)
				setCaretPosition(text.length());
			moveCaretInitial = false;
		}

        // The null check covers the same constructor-time call as above.
        if (doUndoManagerDiscard && myUndoManager != null)
        {
	    	myUndoManager.discardAllEdits();
        }
	}
}
