/*
 * Wraps a JTextArea in a scroll-pane component and forwards text, caret, selection, wrapping and
 * line-geometry calls to it. The two-argument setText method is the core: it replaces the text,
 * keeps the caret where it was (clamped to the new length), and tells the undo manager about the
 * replace. By default it also moves the caret to the start on the first call and clears the undo
 * history. BadLocationException from offset-based queries is rethrown unchecked.
 */
package norvinia.ui.component;

import norvinia.StringUtil;
import norvinia.ui.other.MyUndoManager;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;

public class MyJTextArea extends AbstractDelegatingJScrollPane
{
	private static final long serialVersionUID = 7195806586966402037L;
	private MyUndoManager myUndoManager;
	
	/**
	 * The real text component. Every public method below forwards to it, and
	 * getDelegatingJComponent hands it to the base class.
	 */
	private JTextAreaHack textArea = new JTextAreaHack();
	/**
	 * Starts true and is cleared once setText moves the caret, so only the first one-argument
	 * setText call jumps the caret to offset 0.
	 */
	private boolean moveCaretInitial = true;
	
        private class JTextAreaHack extends JTextArea
	{
		private static final long serialVersionUID = -434197405913512358L;
    	
		@Override
		public int getRowHeight()
		{
			// I'm overriding this method only so that I can use it in this
			// class
			return super.getRowHeight();
		}
	}

	public MyJTextArea()
	{
		super();
		initActionMap();
		setViewportView(textArea);
		// Installed after the view is set. The setText methods call myUndoManager without a null
		// check, so it must exist before text is set.
		myUndoManager = MyUndoManager.addUndoToTextComponent(textArea);
	}
	
	// Add a CaretListener to the text area
	public void addCaretListener(CaretListener c)
	{
		textArea.addCaretListener(c);
	}
	
	// Set the caret being used by the text area
	public void setCaret(Caret c)
	{
		textArea.setCaret(c);
	}
	
	public void setCaretPosition(int location)
	{
		textArea.setCaretPosition(location);
	}

	public int getCaretPosition()
	{
		return textArea.getCaretPosition();
	}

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
			final DefaultCaret caret = (DefaultCaret) textArea.getCaret();
			final int updatePolicy = caret.getUpdatePolicy();
			// NEVER_UPDATE stops the document replace from moving the caret, so the caret position
			// saved next can be put back afterwards.
			caret.setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
			final int oldCaretPosition = getCaretPosition();
			
			// JTextArea.setText replaces the content with a remove and an insert, which are two
			// document edits. The undo manager is told just before they happen.
			myUndoManager.nextUndoIsDouble();
			textArea.setText(text);
			
			if (oldCaretPosition != getCaretPosition())
			{
				// Clamp the saved position to the new text. For example, a caret at 10 with new
				// text "abcd" becomes 4, and null text gives 0.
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

        // Runs even when the text was unchanged. Through the one-argument setText it fires only on
        // the first call.
        if (doMoveCaretInitial)
		{
			setCaretPosition(0);
			moveCaretInitial = false;
		}

        // The one-argument setText always passes true here, so text set that way starts with an
        // empty undo history.
        if (doUndoManagerDiscard)
        {
	    	myUndoManager.discardAllEdits();
        }
	}

	public String getText()
	{
		return textArea.getText();
	}
	
	public String getText(int offs, int len)
	{
		try
		{
	        return textArea.getText(offs, len);
        }
		catch (BadLocationException e)
		{
	        // Bad offsets surface as unchecked exceptions, so callers need no try blocks. The same
	        // pattern is used by the line-offset methods below.
	        throw new RuntimeException(e);
        }
	}

	public void setEditable(boolean editable)
	{
		textArea.setEditable(editable);
	}

	public boolean getLineWrap()
	{
		return textArea.getLineWrap();
	}

	public void setLineWrap(boolean wrap)
	{
		textArea.setLineWrap(wrap);
	}

	public boolean getWrapStyleWord()
	{
		return textArea.getWrapStyleWord();
	}
	
	public void setWrapStyleWord(boolean word)
	{
		textArea.setWrapStyleWord(word);
	}

	public void setDisabledTextColor(Color c)
	{
		textArea.setDisabledTextColor(c);
	}
	
	public String getSelectedText()
	{
		return textArea.getSelectedText();
	}
	
	public void select(int selectionStart, int selectionEnd)
	{
		textArea.select(selectionStart, selectionEnd);
	}
	
	public int getSelectionStart()
	{
		return textArea.getSelectionStart();
	}
	
	public int getSelectionEnd()
	{
		return textArea.getSelectionEnd();
	}

	// Pass-through methods to the wrapped text area

	public int getRowHeight()
	{
		return textArea.getRowHeight();
	}

	public int getLineOfOffset(int o)
	{
		try
		{
	        return textArea.getLineOfOffset(o);
        }
		catch (BadLocationException e)
		{
	        throw new RuntimeException(e);
        }
	}

	public int getLineCount()
	{
		return textArea.getLineCount();
	}

	public int getLineStartOffset(int line)
	{
		try
		{
	        return textArea.getLineStartOffset(line);
        }
		catch (BadLocationException e)
		{
	        throw new RuntimeException(e);
        }
	}

	public int getLineEndOffset(int line)
	{
		try
		{
	        return textArea.getLineEndOffset(line);
        }
		catch (BadLocationException e)
		{
	        throw new RuntimeException(e);
        }
	}

	public int getTabSize()
	{
		return textArea.getTabSize();
	}

	public void setTabSize(int x)
	{
		textArea.setTabSize(x);
	}

	@Override
	protected JComponent getDelegatingJComponent()
	{
		return textArea;
	}
}
