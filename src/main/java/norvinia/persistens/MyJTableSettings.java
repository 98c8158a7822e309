/*
 * Stores a table's preferred column widths and view positions, both indexed by model column, and
 * applies them back to a table. Saving reads each model column's width and view index and fires
 * one event if either array changed. Loading sets the widths, then moves columns so each ends at
 * its saved view index. An array whose length differs from the table's column count is reported
 * and skipped.
 */
package norvinia.persistens;

import norvinia.Util;
import norvinia.event.ActionList;
import norvinia.ui.component.MyJTable;

import java.util.Arrays;

import javax.swing.JTable;

public class MyJTableSettings extends ActionList implements ISettings {
	public static final String EVENT_TABLE_SETTINGS_CHANGED = "Table settings changed";
	
	private int[] columnWidth;
	private int[] columnLocation;

	public MyJTableSettings() {
		
	}
	
	/**
	 * Places each column at its own model position.
	 */
	public MyJTableSettings(int[] columnWidth) {
		this.columnWidth = columnWidth;
		columnLocation = new int[this.columnWidth.length];
		for (int i = 0; i < columnLocation.length; i++) columnLocation[i] = i;
	}
	
	public MyJTableSettings(int[] columnWidth, int[] columnLocation) {
		this.columnWidth = columnWidth;
		this.columnLocation = columnLocation;
	}
	
	public void loadTableSettings(JTable table) {
		loadTableSettings(null, table);
	}
	public void loadTableSettings(MyJTable table) {
		loadTableSettings(table, table.getTable());
	}
	private void loadTableSettings(MyJTable myTable, JTable table) {
		if (columnWidth != null) {
			if (columnWidth.length != table.getColumnModel().getColumnCount()) Util.printMessageWithSourceLine("columnWidth.length != table.getColumnModel().getColumnCount() " + columnWidth.length + " != " + table.getColumnModel().getColumnCount() + "  " + Arrays.toString(columnWidth));
			else for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
				// getColumn takes a view index, so the width of model column i is set on the view
				// column that shows it.
				int column = table.convertColumnIndexToView(i);
				table.getColumnModel().getColumn(column).setPreferredWidth(columnWidth[i]);
			}
		}
		
		// Automatic scrolling to a moved column is off during the moves and turned back on
		// afterwards.
		if (myTable != null) myTable.setScrollToMovedColumn(false);
		if (columnLocation != null) {
			if (columnLocation.length != table.getColumnModel().getColumnCount()) Util.printMessageWithSourceLine("columnLocation.length != table.getColumnModel().getColumnCount() " + columnLocation.length + " != " + table.getColumnModel().getColumnCount() + "  " + Arrays.toString(columnLocation));
			else for (int i = 0; i < columnLocation.length; i++) {
				for (int c = 0; c < columnLocation.length; c++) {
					if (columnLocation[c] != i) continue;
					int toIndex = columnLocation[c];
					int fromIndex = table.convertColumnIndexToView(c);
					if (fromIndex != toIndex) table.moveColumn(fromIndex, toIndex);
					break;
				}
			}
		}
		if (myTable != null) myTable.setScrollToMovedColumn(true);
	}
	
	public void saveTableSettings(MyJTable table) {
		saveTableSettings(table.getTable());
	}
	public void saveTableSettings(JTable table) {
		int[] columnWidth = new int[table.getColumnModel().getColumnCount()];
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			int column = table.convertColumnIndexToView(i);
			// A model column with no view index keeps a width of 0.
			if (column != -1) columnWidth[i] = table.getColumnModel().getColumn(column).getPreferredWidth();
		}
		// On the first save the stored array is null, so the arrays differ and an event fires.
		boolean changed = !Arrays.equals(this.columnWidth, columnWidth);
		this.columnWidth = columnWidth;

		int[] columnLocation = new int[columnWidth.length];
		for (int i = 0; i < columnLocation.length; i++) columnLocation[i] = table.convertColumnIndexToView(i);
		if (!Arrays.equals(this.columnLocation, columnLocation)) changed = true;
		this.columnLocation = columnLocation;

		
		if (changed) fireActionListeners(EVENT_TABLE_SETTINGS_CHANGED);
	}

	@Override
	public String toString() {
        return "columnWidth: " + Arrays.toString(columnWidth) + "\ncolumnLocation: " + Arrays.toString(columnLocation);
	}
	
	private static final long serialVersionUID = 2570326593482166343L;
}
