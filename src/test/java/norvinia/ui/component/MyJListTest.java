/*
 * Checks that after a selected item is removed and the selection is cleared to -1, adding an item
 * with the same text back leaves nothing selected.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MyJListTest {

	@Test
	void clearedSelectionStaysClearedWhenItemsComeBack() {
		onEdt(() -> {
			final MyJList list = new MyJList();
			list.add("a");
			list.add("b");
			list.add("c");
			list.setSelectedIndex(2);
			list.removeItem(2);
			list.setSelectedIndex(-1);
			list.add("c");
			assertEquals(-1, list.getSelectedIndex());
		});
	}
}
