/*
 * Wraps a JTable in a scroll pane and adjusts editing, scrolling and column dragging. The inner
 * table's editCellAt ignores keystrokes that are not plain typed characters and scrolls an
 * editable cell into view before editing. A column model listener reacts to a moved column: it
 * sets a horizontal target centred on that column, and a MyTimer callback moves the scroll bar
 * toward it in shrinking steps. The pane drops scroll requests made from the table header's
 * scrollToColumn and forwards many JTable methods unchanged.
 */
package norvinia.ui.component;

import norvinia.MyTimer;
import norvinia.exception.ExceptionUtil;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Scrollar automatiskt table
 * Skrollar automatiskt tabellen vid flyttning av kolumner
 */
public class MyJTable extends AbstractDelegatingJScrollPane {
   private static final long            serialVersionUID = -5190178640342915193L;
   
   /**
    * Inner table; the delegating methods below all forward to it.
    */
   private JTable                       table;
   /**
    * When false, moving a column leaves the horizontal scroll position unchanged.
    */
   private boolean                      scrollToMovedColumn;
   private TableColumnModelListener     tableColumnModelListener;
   /**
    * Scroll bar value the animation moves toward. The column listener writes it and the timer
    * callback reads it.
    */
   private int                          scrollToX;
   /**
    * Reset to 0 on each move and incremented once per tick.
    */
   private int                          scrollToCount; // Counting how many turns of the timer. Used for to timeout the timer
   /**
    * Non-null only while a callback is registered with MyTimer, so a new move reuses the running
    * callback instead of adding a second one.
    */
   private ActionListener               scrollTimerActionListener;
   
   public MyJTable() {
      init(null);
   }
   
   public MyJTable(TableModel model) {
      init(model);
   }
   
   private void init(TableModel model) {
      table = new JTable() {
         private static final long serialVersionUID = -5585816045933213137L;
         
         @Override
         public boolean editCellAt(int row, int column, EventObject event) {
            if (event instanceof KeyEvent) {
               // Cancel keyboard input
               KeyEvent keyEvent = (KeyEvent) event;
               // A key event may open an editor only if it carries a typed character with neither
               // Ctrl nor Alt held. Keys with CHAR_UNDEFINED, Escape and shortcuts return false,
               // so no editor starts.
               boolean ctrlDown = (keyEvent.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK; // Ignore Ctrl + ... too
               boolean altDown = (keyEvent.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK; // Ignore Alt + ... too
               if (keyEvent.getKeyChar() == KeyEvent.CHAR_UNDEFINED || keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE ||
                     ctrlDown ||
                     altDown) {
                  return false;
               }
            }
            
            // Coordinates outside the table are refused before any rectangle is computed.
            if (row < 0 || row >= getRowCount() || column < 0 || column >= getColumnCount()) {
               return false;
            }
            
            if (isCellEditable(row, column)) {
               // Inside this anonymous JTable, getRowCount, isCellEditable and the
               // scrollRectToVisible below resolve to the table's own inherited methods, so the
               // rectangle stays in table coordinates. getViewportBorderBounds belongs to the
               // outer pane.
               Rectangle cellRect = table.getCellRect(row, column, true);
               final Rectangle borderBounds = getViewportBorderBounds();
               // Cells wider than the viewport are scrolled to by at most the viewport width
               if (cellRect.width > borderBounds.width) {
                  cellRect.width = borderBounds.width;
               }
               
               scrollRectToVisible(cellRect);
            }
            // The superclass still decides whether editing actually starts.
            return super.editCellAt(row, column, event);
         }
      };
      initActionMap();
      setViewportView(table);
      
      if (model != null) {
         setModel(model);
      }
      table.setFillsViewportHeight(true);
      
      scrollToMovedColumn = true;
      tableColumnModelListener = new TableColumnModelListener() {
         
         @Override
         public void columnSelectionChanged(ListSelectionEvent e) {
         }
         
         @Override
         public void columnRemoved(TableColumnModelEvent e) {
         }
         
         @Override
         public void columnMoved(TableColumnModelEvent event) {
            // Moves that end where they started are skipped; DefaultTableColumnModel fires
            // columnMoved even when both indexes are equal.
            if (event.getFromIndex() != event.getToIndex() &&
                  scrollToMovedColumn) {

               int column = event.getToIndex();
               int row = 0;

               // The row only affects the cell's y coordinate, and only rect.x is used below; the
               // first selected row or row 0 is enough.
               int[] selectedRows = table.getSelectedRows();
               if (selectedRows.length > 0) {
                  row = selectedRows[0];
               }

               Rectangle rect = table.getCellRect(row, column, true);
               // Centres the moved column's left edge in the pane. Example: a column starting at x
               // 900 in a pane 400 wide gives a target of 700.
               scrollToX = rect.x - (getWidth() / 2);
               // Resetting the counter lets a move made during a running animation get a full run
               // toward the new target.
               scrollToCount = 0;
               if (scrollTimerActionListener == null) {
                  scrollTimerActionListener = new ActionListener() {
                     @Override
                     public void actionPerformed(ActionEvent event) {
                        // At most 26 ticks (counter values 0 to 25) are animated while the pane is
                        // visible. After that, or once it is hidden, the callback unregisters
                        // itself.
                        if (scrollToCount++ <= 25 &&
                              horizontalScrollBar != null &&
                              isVisible()) {

                           // The step is posted to the event dispatch thread, where Swing state
                           // such as the scroll bar is changed.
                           SwingUtilities.invokeLater(new Runnable() {
                              @Override
                              public void run() {
                                 int value = getHorizontalScrollBar().getValue();
                                 int dist = scrollToX - value;
                                 // Each step covers one fifth of the remaining distance, truncated
                                 // toward zero; the min always selects abs(dist)/5. Example: from
                                 // 0 toward 500 the steps are 100, 80, 64 and so on. Once fewer
                                 // than 5 pixels remain, the step is 0.
                                 int move = (dist > 0 ? 1 : -1) *
                                       Math.min(Math.abs(dist), Math.abs(dist) / 5);
                                 getHorizontalScrollBar().setValue(
                                       value +
                                             move);
                              }
                           });
                        }
                        else {
                           // Clearing the field lets the next column move register a fresh
                           // callback.
                           MyTimer.removeActionListener(scrollTimerActionListener);
                           scrollTimerActionListener = null;
                        }
                     }
                  };
                  
                  MyTimer.addActionListener(1, scrollTimerActionListener);
               }
            }
         }
         
         @Override
         public void columnMarginChanged(ChangeEvent e) {
         }
         
         @Override
         public void columnAdded(TableColumnModelEvent e) {
         }
      };
      
      // Registered only on the current column model; setColumnModel registers it again on a
      // replacement.
      table.getColumnModel().addColumnModelListener(tableColumnModelListener);
   }
   
   public void setColumnModel(TableColumnModel columnModel) {
      table.setColumnModel(columnModel);
      // Added to the new model, because a replacement column model does not carry this listener.
      table.getColumnModel().addColumnModelListener(tableColumnModelListener);
   }
   
   public boolean isRowVisible(int row) {
      if (row == -1) {
         return false;
      }
      
      Rectangle visibleRectangle = table.getVisibleRect();
      // The row's top is computed as if every row had the table's row height.
      int rowMin = table.getRowHeight() * row;
      
      // The comparisons are strict, so a row counts as visible only when it lies wholly inside the
      // view without touching either edge. Example: height 16 and row 3 give 48..64; a view from y
      // 40 with height 40 (to 80) passes.
      if (visibleRectangle.y < rowMin &&
            visibleRectangle.y +
                  visibleRectangle.height >
                  rowMin +
                        table.getRowHeight()) {

         return true;
      }
      
      return false;
   }
   
   public void setSelectedIndex(int i) {
      if (i == -1) {
         // Passing -1 removes rows 0 through rowCount from the selection. After that,
         // scrollToSelectedVisible gets -1 and does nothing.
         table.getSelectionModel().removeSelectionInterval(0, table.getRowCount());
      }
      else {
         table.getSelectionModel().setSelectionInterval(i, i);
      }
      scrollToSelectedVisible();
   }
   
   public void scrollToSelectedVisible() {
      scrollToVisible(table.getSelectedRow());
   }
   
   public void scrollToVisible(int rowIndex) {
      if (rowIndex == -1) {
         return;
      }
      int x = getHorizontalScrollBar().getValue();
      // The rectangle starts at the current horizontal scroll value, so the request targets the
      // row's vertical position without pulling the view back to column 0.
      Rectangle rect = new Rectangle(x, table.getRowHeight() * rowIndex, x + 1, table.getRowHeight());
      scrollRectToVisible(rect);
   }
   
   @Override
   public void scrollRectToVisible(Rectangle rect) {
      // Scroll requests coming from BasicTableHeaderUI.scrollToColumn are ignored
      StackTraceElement[] stackTraceElements = ExceptionUtil.stackToStackTraceElements();
      // Only the frame at index 2 of ExceptionUtil's stack array is compared, by exact class and
      // method name. Any other caller falls through to the normal scroll.
      String methodScrollToColumn = "scrollToColumn";
      String basicTableHeaderUIClass = "javax.swing.plaf.basic.BasicTableHeaderUI";
      if (basicTableHeaderUIClass.equals(stackTraceElements[2].getClassName()) &&
            methodScrollToColumn.equals(stackTraceElements[2].getMethodName())) {
         return;
      }
      
      super.scrollRectToVisible(rect);
   }
   
   public boolean getScrollToMovedColumn() {
      return scrollToMovedColumn;
   }
   
   public void setScrollToMovedColumn(boolean scrollToMovedColumn) {
      this.scrollToMovedColumn = scrollToMovedColumn;
   }
   
   @Override
   protected JComponent getDelegatingJComponent() {
      return table;
   }
   
   public JTable getTable() {
      return table;
   }
   
   public TableModel getModel() {
      return table.getModel();
   }
   
   public void setModel(TableModel model) {
      table.setModel(model);
   }
   
   public ListSelectionModel getSelectionModel() {
      return table.getSelectionModel();
   }
   
   public void setSelectionMode(int mode) {
      table.setSelectionMode(mode);
   }
   
   public void setSelectionModel(ListSelectionModel model) {
      table.setSelectionModel(model);
   }
   
   public TableColumnModel getColumnModel() {
      return table.getColumnModel();
   }
   
   public int getColumnCount() {
      return table.getColumnCount();
   }
   
   public int getSelectedColumn() {
      return table.getSelectedColumn();
   }
   
   public void moveColumn(int column, int targetColumn) {
      table.moveColumn(column, targetColumn);
   }
   
   public int getRowCount() {
      return table.getRowCount();
   }
   
   public int getSelectedRow() {
      return table.getSelectedRow();
   }
   
   public int[] getSelectedRows() {
      return table.getSelectedRows();
   }
   
   public void addRowSelectionInterval(int index0, int index1) {
      table.addRowSelectionInterval(index0, index1);
   }
   
   public void setRowSelectionInterval(int index0, int index1) {
      table.setRowSelectionInterval(index0, index1);
   }
   
   public void removeRowSelectionInterval(int index0, int index1) {
      table.removeRowSelectionInterval(index0, index1);
   }
   
   public TableCellEditor getCellEditor() {
      return table.getCellEditor();
   }
   
   public TableCellEditor getCellEditor(int row, int column) {
      return table.getCellEditor(row, column);
   }
   
   public TableCellEditor getDefaultEditor(Class<?> columnClass) {
      return table.getDefaultEditor(columnClass);
   }
   
   public TableCellRenderer getCellRenderer(int row, int column) {
      return table.getCellRenderer(row, column);
   }
   
   public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer) {
      table.setDefaultRenderer(columnClass, renderer);
   }
   
   public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
      return table.getDefaultRenderer(columnClass);
   }
   
   public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
      return table.getCellRect(row, column, includeSpacing);
   }
   
   public void setAutoResizeMode(int mode) {
      table.setAutoResizeMode(mode);
   }
   
   public boolean isEditing() {
      return table.isEditing();
   }
   
   public void setRowHeight(int rowHeight) {
      table.setRowHeight(rowHeight);
   }
   
   public void setShowGrid(boolean b) {
      table.setShowGrid(b);
   }
   
   public void setTableHeader(JTableHeader tableHeader) {
      table.setTableHeader(tableHeader);
   }
   
   public void setFillsViewportHeight(boolean b) {
      table.setFillsViewportHeight(b);
   }
   
   public int convertColumnIndexToView(int modelColumnIndex) {
      return table.convertColumnIndexToView(modelColumnIndex);
   }
   
}
