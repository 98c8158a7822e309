/*
 * Checks three behaviours of a MyJTable that holds 100 rows and 20 columns. Selecting a row must
 * scroll it into view. Only a plain typed key may start a cell edit. A column moved as by a header
 * drag must scroll into view. Column auto-resize is turned off so the columns keep their widths
 * and overflow the viewport, which gives the table a horizontal scroll bar.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.show;
import static norvinia.ui.window.WindowTestHelper.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class MyJTableTest {

	/**
	 * Builds a KEY_PRESSED event aimed at the inner table, with the current time, the given
	 * modifiers, the key code and the character, for passing to editCellAt.
	 */
	private static KeyEvent keyPressed(final JTable table, final int modifiers, final int keyCode, final char keyChar) {
		return new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, keyChar);
	}

	@Test
	void selectionScrollsRowsIntoViewAndEditsAndColumnMovesFollowTheUser() {
		final MyJTable table = onEdt(() -> {
			final MyJTable t = new MyJTable(new DefaultTableModel(100, 20));
			t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			return t;
		});
		final JFrame frame = show(table, 400, 300);
		try {
			onEdt(() -> {
				// Lays out the frame first, so the viewport has its size before any scrolling is
				// measured.
				frame.validate();
				// Selecting row 60 must scroll down. Rows 58 and 60 are expected in view, and rows
				// 5 and 62 out of it.
				table.setSelectedIndex(60);
				assertEquals(60, table.getSelectedRow());
				assertTrue(table.getVerticalScrollBar().getValue() > 0);
				assertTrue(table.isRowVisible(58));
				assertFalse(table.isRowVisible(5));
				assertFalse(table.isRowVisible(62));

				// Going back to row 0 must return the scroll bar to exactly 0. Row -1 is never
				// reported as visible.
				table.setSelectedIndex(0);
				assertEquals(0, table.getVerticalScrollBar().getValue());
				assertTrue(table.isRowVisible(2));
				assertFalse(table.isRowVisible(58));
				assertFalse(table.isRowVisible(-1));

				final JTable inner = table.getTable();
				// Keys with Ctrl or Alt held, Escape, and F2 without a character must not start an
				// edit. A plain 'c' must start one.
				assertFalse(inner.editCellAt(1, 1, keyPressed(inner, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c')));
				assertFalse(inner.editCellAt(1, 1, keyPressed(inner, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_C, 'c')));
				assertFalse(inner.editCellAt(1, 1, keyPressed(inner, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE)));
				assertFalse(inner.editCellAt(1, 1, keyPressed(inner, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
				assertFalse(table.isEditing());
				assertTrue(inner.editCellAt(1, 1, keyPressed(inner, 0, KeyEvent.VK_C, 'c')));
				assertTrue(table.isEditing());
				// The edit is cancelled so that it does not stay open during the column move
				// below.
				inner.getCellEditor().cancelCellEditing();

				assertEquals(0, table.getHorizontalScrollBar().getValue());
				// as a drag in the header does
				table.getColumnModel().moveColumn(0, 15);
			});
			// The target is column 15's left edge minus half the table's width, in pixels. The
			// wait below allows 20 pixels of slack, because the scroll happens after the move.
			final int target = onEdt(() -> table.getCellRect(0, 15, true).x - table.getWidth() / 2);
			waitFor(() -> table.getHorizontalScrollBar().getValue() > target - 20, "the moved column to scroll into view");
		}
		finally {
			dispose(frame);
		}
	}
}
