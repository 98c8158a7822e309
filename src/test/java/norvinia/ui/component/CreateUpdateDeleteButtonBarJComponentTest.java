/*
 * Wires one button bar to a MyJTable and another to a MyJList, then checks how the Create, Update
 * and Delete buttons follow the selection. Each bar records its callbacks in one shared list, so
 * the order of the presses can be checked. Create stays enabled. Update and Delete are enabled
 * only while a row or item is selected and the bar itself is enabled. Removing every row or item
 * counts as having no selection.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.findButton;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.show;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class CreateUpdateDeleteButtonBarJComponentTest {

	/**
	 * Builds a bar whose three callbacks each append its name and action, for example "table
	 * update", to the shared list.
	 */
	private static CreateUpdateDeleteButtonBarJComponent bar(final List<String> pressed, final String name) {
		return new CreateUpdateDeleteButtonBarJComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			public void createPressed() {
				pressed.add(name + " create");
			}

			@Override
			public void updatePressed() {
				pressed.add(name + " update");
			}

			@Override
			public void deletePressed() {
				pressed.add(name + " delete");
			}
		};
	}

	/**
	 * Finds the buttons by their text. Update and Delete are expected to share one enabled state,
	 * and Create has its own.
	 */
	private static void assertButtons(final CreateUpdateDeleteButtonBarJComponent bar, final boolean create, final boolean updateDelete) {
		assertEquals(create, findButton(bar, "Create...").isEnabled());
		assertEquals(updateDelete, findButton(bar, "Update...").isEnabled());
		assertEquals(updateDelete, findButton(bar, "Delete").isEnabled());
	}

	@Test
	void updateAndDeleteFollowTheSelectionOfTableAndList() {
		final List<String> pressed = new ArrayList<>();
		final DefaultTableModel model = new DefaultTableModel(new Object[][] { { "a" }, { "b" }, { "c" } }, new Object[] { "name" });
		// Swing components are built on the event thread. Their references are then handed back to
		// the test thread.
		final MyJTable table = onEdt(() -> new MyJTable(model));
		final MyJList list = onEdt(() -> new MyJList());
		final CreateUpdateDeleteButtonBarJComponent tableBar = onEdt(() -> bar(pressed, "table"));
		final CreateUpdateDeleteButtonBarJComponent listBar = onEdt(() -> bar(pressed, "list"));
		final JPanel panel = onEdt(() -> {
			final JPanel p = new JPanel(new GridLayout(4, 1));
			p.add(table);
			p.add(tableBar);
			p.add(list);
			p.add(listBar);
			return p;
		});
		final JFrame frame = show(panel, 400, 400);
		try {
			onEdt(() -> {
				tableBar.connectJTable(table);
				listBar.connectJList(list);
				list.add("x");
				list.add("y");
				// Nothing is selected yet, so only Create is enabled on either bar.
				assertButtons(tableBar, true, false);
				assertButtons(listBar, true, false);

				final JTable innerTable = table.getTable();
				innerTable.setRowSelectionInterval(1, 1);
				assertButtons(tableBar, true, true);
				@SuppressWarnings("unchecked")
				final JList<String> innerList = (JList<String>) list.getDelegatingJComponent();
				innerList.setSelectedIndex(0);
				assertButtons(listBar, true, true);

				// Clicks all three buttons of the table bar, then all three of the list bar.
				// doClick(0) skips the pressed delay, and each click calls its callback at once.
				for (final CreateUpdateDeleteButtonBarJComponent bar : List.of(tableBar, listBar)) {
					for (final String text : List.of("Create...", "Update...", "Delete")) {
						findButton(bar, text).doClick(0);
					}
				}
				assertEquals(List.of("table create", "table update", "table delete", "list create", "list update", "list delete"), pressed);

				// While the bar is disabled, a new selection must not enable its buttons. Enabling
				// the bar again restores them from the current selection, which is row 0 here.
				tableBar.setEnabled(false);
				assertButtons(tableBar, false, false);
				innerTable.setRowSelectionInterval(0, 0);
				assertButtons(tableBar, false, false);
				tableBar.setEnabled(true);
				assertButtons(tableBar, true, true);

				innerTable.clearSelection();
				assertButtons(tableBar, true, false);
				// A row is still selected when every row is removed, yet Update and Delete must
				// turn off.
				innerTable.setRowSelectionInterval(0, 0);
				model.setRowCount(0);
				assertButtons(tableBar, true, false);

				innerList.clearSelection();
				assertButtons(listBar, true, false);
				innerList.setSelectedIndex(1);
				// The same holds for the list: removing every item while item 1 is selected
				// disables Update and Delete.
				list.removeAll();
				assertButtons(listBar, true, false);
			});
		}
		finally {
			// The frame is disposed even when an assertion fails, so no window outlives the test.
			dispose(frame);
		}
	}
}
