/*
 * Checks where MyJTextField and MyJTextArea place the caret when setText is called, and how Ctrl+Z
 * and Ctrl+Shift+Z undo and redo. Key events for the area go to its inner component. The field
 * takes them directly. Plain setText is expected to clear the undo history. The three-argument
 * form tested at the end must let one undo restore the text from before it.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.key;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.show;
import static norvinia.ui.window.WindowTestHelper.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class MyJTextFieldTest {

	/**
	 * Sends Ctrl+Z as a key press, with no character.
	 */
	private static void undo(final JComponent target) {
		key(target, KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED);
	}

	/**
	 * Redo is Ctrl+Shift+Z, sent the same way.
	 */
	private static void redo(final JComponent target) {
		key(target, KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED);
	}

	@Test
	void setTextKeepsTheCaretAndUndoRedoFollowTyping() {
		final MyJTextField field = onEdt(() -> new MyJTextField());
		final MyJTextArea area = onEdt(() -> new MyJTextArea());
		final JPanel panel = onEdt(() -> {
			final JPanel p = new JPanel(new GridLayout(2, 1));
			p.add(field);
			p.add(area);
			return p;
		});
		final JFrame frame = show(panel, 300, 200);
		try {
			onEdt(() -> {
				final JComponent inner = area.getDelegatingJComponent();

				// the first setText puts the field's caret at the end and the area's at the start
				field.setText("hello world");
				// 11 is the length of "hello world", so the field's caret is at its end.
				assertEquals(11, field.getCaretPosition());
				area.setText("hello world");
				assertEquals(0, area.getCaretPosition());

				// later calls keep the caret, clamped to the new text
				field.setCaretPosition(3);
				area.setCaretPosition(5);
				field.setText("hello there");
				area.setText("hello there");
				assertEquals(3, field.getCaretPosition());
				assertEquals(5, area.getCaretPosition());
				field.setText("hi");
				area.setText("hi");
				// "hi" has only 2 characters, so carets at 3 and 5 are clamped to 2.
				assertEquals(2, field.getCaretPosition());
				assertEquals(2, area.getCaretPosition());

				// setText dropped the history: nothing to undo
				undo(field);
				undo(inner);
				assertEquals("hi", field.getText());
				assertEquals("hi", area.getText());

				// One typed character, then one undo and one redo, to check that the history
				// starts with typing after setText.
				type(field, "!");
				type(inner, "?");
				assertEquals("hi!", field.getText());
				assertEquals("hi?", area.getText());
				undo(field);
				undo(inner);
				assertEquals("hi", field.getText());
				assertEquals("hi", area.getText());
				redo(field);
				redo(inner);
				assertEquals("hi!", field.getText());
				assertEquals("hi?", area.getText());

				// keeping the history, one undo takes back a whole setText
				field.setText("other", false, false);
				area.setText("other", false, false);
				undo(field);
				undo(inner);
				assertEquals("hi!", field.getText());
				assertEquals("hi?", area.getText());
			});
		}
		finally {
			dispose(frame);
		}
	}
}
