/*
 * Extends MyJTable to persist column layout under a settings id. It loads a MyJTableSettings entry
 * for that id, applies it to the table, and writes it back whenever a column is added, removed,
 * moved, resized or has its preferred width changed. Listeners are attached only through setModel,
 * and only on a later event-dispatch turn. The updateInProgress flag stops the saves that applying
 * settings would itself trigger, including around a deferred reload after a structure change.
 */
package norvinia.ui.component;

import norvinia.Util;
import norvinia.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import norvinia.persistens.MyJTableSettings;
import norvinia.persistens.SettingsUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class MyJTableWithSettings extends MyJTable {
   private static final long         serialVersionUID = -4304709979649528556L;
   
   private MyJTableSettings          tableSettings;
   private String                    tableSettingsId;
   private PropertyChangeListener    propertyChangeListener;
   private TableColumnModelListener  tableColumnModelListener;
   private TableModelListener        tableModelListener;
   /**
    * True while settings are being applied or a structure reload is pending; saveTableSettings
    * returns early while it is set.
    */
   private boolean                   updateInProgress;
   
   public MyJTableWithSettings(String tableSettingsId) {
      // Without a model, MyJTable's init skips setModel, so no persistence listeners exist until
      // setModel is called.
      init(tableSettingsId, null);
   }
   
   public MyJTableWithSettings(String tableSettingsId, TableModel tableModel) {
      // MyJTable's constructor calls setModel, which dispatches to the override here before init
      // has set the id and settings. The listener setup it posts runs only after construction,
      // when init has run.
      super(tableModel);
      init(tableSettingsId, null);
   }
   
   public MyJTableWithSettings(
         String tableSettingsId,
         TableModel tableModel,
         MyJTableSettings tableSettings) {

      super(tableModel);
      init(tableSettingsId, tableSettings);
   }
   
   public MyJTableWithSettings(String tableSettingsId, MyJTableSettings tableSettings) {
      super();
      init(tableSettingsId, tableSettings);
   }
   
   /**
    * Private, so it is separate from MyJTable's private init rather than an override of it.
    */
   private void init(String tableSettingsId, MyJTableSettings tableSettings) {
      this.tableSettingsId = tableSettingsId;
      // Auto-resize is turned off so that widths applied from settings are not redistributed by
      // the table.
      setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      
      AbstractSettingWithFrameDialogAndTableSettings settings = (AbstractSettingWithFrameDialogAndTableSettings) SettingsUtil.load();
      // Passes false here, while saveTableSettings passes true when no entry was returned at this
      // point.
      this.tableSettings = settings.getTableSettings(tableSettingsId, false, tableSettings);
   }
   
   @Override
   public void setModel(TableModel tableModel) {
      // Listeners leave the old model and columns before the model is replaced, so they stop
      // reacting to a model this table no longer shows.
      removeAllListeners();
      super.setModel(tableModel);
      if (!SwingUtilities.isEventDispatchThread()) {
         Util.printMessageWithSourceLine("!SwingUtilities.isEventDispatchThread() => Table settings might not work");
      }
      // Deferred to a later event-dispatch turn. Removing again before adding means several
      // setModel calls made before it runs still leave a single registration of each listener.
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            removeAllListeners();
            updateAndAddAllListeners();
         }
      });
   }
   
   private void removeAllListeners() {
      if (getColumnModel() != null) {
         if (propertyChangeListener != null) {
            for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
               getColumnModel().getColumn(i).removePropertyChangeListener(propertyChangeListener);
            }
         }
         if (tableColumnModelListener != null) {
            getColumnModel().removeColumnModelListener(tableColumnModelListener);
         }
      }
      if (tableModelListener != null) {
         getModel().removeTableModelListener(tableModelListener);
      }
   }
   
   private void updateAndAddAllListeners() {
      loadTableSettings();
      if (tableModelListener == null) {
         tableModelListener = new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
               // First and last row both -1 is the event that fireTableStructureChanged sends
               // (TableModelEvent.HEADER_ROW), after which JTable can rebuild its columns. The
               // flag blocks the saves that rebuild would cause until the deferred reload applies
               // the stored layout.
               if (e.getFirstRow() == -1 && e.getLastRow() == -1) {
                  // Wait until models is static before loading and storing table Model changes
                  updateInProgress = true;
                  SwingUtilities.invokeLater(new Runnable() {
                     @Override
                     public void run() {
                        updateInProgress = false;
                        loadTableSettings();
                     }
                  });
               }
            }
         };
      }
      getModel().addTableModelListener(tableModelListener);
      
      if (propertyChangeListener == null) {
         // The proxy limits this listener to the preferredWidth property of each column.
         propertyChangeListener = new PropertyChangeListenerProxy("preferredWidth",
               new PropertyChangeListener() {
                  @Override
                  public void propertyChange(PropertyChangeEvent evt) {
                     saveTableSettings();
                  }
               });
      }
      // Attached to each column present at this moment.
      for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
         getColumnModel().getColumn(i).addPropertyChangeListener(propertyChangeListener);
      }
      if (tableColumnModelListener == null) {
         tableColumnModelListener = new TableColumnModelListener() {
            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
            
            @Override
            public void columnRemoved(TableColumnModelEvent e) {
               saveTableSettings();
            }
            
            @Override
            public void columnMoved(TableColumnModelEvent e) {
               saveTableSettings();
            }
            
            @Override
            public void columnMarginChanged(ChangeEvent e) {
               saveTableSettings();
            }
            
            @Override
            public void columnAdded(TableColumnModelEvent e) {
               saveTableSettings();
            }
         };
      }
      getColumnModel().addColumnModelListener(tableColumnModelListener);
   }
   
   private void loadTableSettings() {
      if (tableSettings == null) {
         return;
      }
      // Applying settings moves and resizes columns, which fires the listeners above; the flag
      // turns those saves into no-ops.
      updateInProgress = true;
      tableSettings.loadTableSettings(this);
      updateInProgress = false;
   }
   
   private void saveTableSettings() {
      if (updateInProgress) {
         return;
      }
      if (tableSettings == null) {
         // If no entry was obtained at init, one is requested on the first save with true.
         AbstractSettingWithFrameDialogAndTableSettings settings = (AbstractSettingWithFrameDialogAndTableSettings) SettingsUtil
               .load();
         tableSettings = settings.getTableSettings(tableSettingsId, true, null);
      }
      tableSettings.saveTableSettings(this);
   }
   
   public void setTableSettings(MyJTableSettings tableSettings) {
      this.tableSettings = tableSettings;
   }
   
   public MyJTableSettings getTableSettings() {
      return tableSettings;
   }
   
}
