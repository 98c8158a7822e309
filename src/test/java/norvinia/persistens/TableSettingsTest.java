/*
 * Starts a GUI application with its settings file in a temp folder and registers the table id
 * "people". The first test resizes and moves columns the way the header does, checks that a change
 * event fires, then disposes the table, saves and reloads. It builds a new table with the same id
 * and checks that the column order and width come back. The second test checks that building a
 * table with an unregistered id throws.
 */
package norvinia.persistens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvinia.ApplicationUtil;
import norvinia.ui.component.MyJTableWithSettings;

public class TableSettingsTest {

	public static class Settings extends AbstractSettingWithFrameDialogAndTableSettings {
		private static final long serialVersionUID = 1L;
	}

	@BeforeAll
	static void init(@TempDir Path dir) {
		System.setProperty("SettingsFileName", dir.resolve("tables.xml").toString());
		ApplicationUtil.initGuiApplication("TableSettingsTest", "1.0", 1, Settings.class);
		// Only registered ids are accepted when a table is built, as the second test shows.
		AbstractSettingWithFrameDialogAndTableSettings.addValidTableSettingsId("people");
	}

	private static JFrame frame;
	private static MyJTableWithSettings table;

	private static void showTable(String id) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// A model with three named columns and two rows.
			table = new MyJTableWithSettings(id, new DefaultTableModel(new Object[] {"Name", "Age", "City"}, 2));
			frame = new JFrame("Table");
			frame.add(table);
			frame.pack();
			frame.setVisible(true);
		});
		// the table starts saving its columns in a later event
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static void disposeTable() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	void tableRemembersColumnWidthAndOrder() throws Exception {
		List<String> events = new CopyOnWriteArrayList<String>();
		((Settings) SettingsUtil.load()).addTableActionListener(e -> events.add(e.getActionCommand()));
		showTable("people");
		SwingUtilities.invokeAndWait(() -> {
			// as the table header does when the user drags a column edge and then a column
			JTableHeader header = table.getTable().getTableHeader();
			TableColumn name = table.getColumnModel().getColumn(0);
			header.setResizingColumn(name);
			name.setWidth(150);
			header.setResizingColumn(null);
			// Moving column 2 to the front makes City first and pushes Name to index 1, as the
			// later assertions expect.
			table.getColumnModel().moveColumn(2, 0);
		});
		assertTrue(events.contains(MyJTableSettings.EVENT_TABLE_SETTINGS_CHANGED), events.toString());
		// The table is disposed before the settings are saved and reloaded from disk.
		disposeTable();
		SettingsUtil.saveUsingTempFileIfChanged();
		SettingsUtil.reload();

		showTable("people");
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("City", table.getColumnModel().getColumn(0).getHeaderValue());
			assertEquals("Name", table.getColumnModel().getColumn(1).getHeaderValue());
			// The restored width shows up as the column's preferred width.
			assertEquals(150, table.getColumnModel().getColumn(1).getPreferredWidth());
		});
		disposeTable();
	}

	@Test
	void unregisteredTableIdIsRefused() throws Exception {
		// The table is built on the event thread, as in showTable, so the exception is thrown
		// there and checked there.
		SwingUtilities.invokeAndWait(() -> assertThrows(RuntimeException.class,
				() -> new MyJTableWithSettings("unregistered", new DefaultTableModel(1, 1))));
	}
}
