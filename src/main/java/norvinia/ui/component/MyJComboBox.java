/*
 * Wraps a JComboBox in a JPanel and forwards selection, item, editor, font, colour, focus and
 * listener calls to it. Item listeners registered here are not attached to the combo box directly.
 * One internal listener, attached on the first registration and removed with the last, passes them
 * SELECTED events only. The methods of this class that change the selection or items set
 * updateInProgress around the combo box call, so the events those calls fire are not passed on.
 */
package norvinia.ui.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class MyJComboBox extends JPanel {

   /**
    * Outside listeners; null whenever none are registered.
    */
   private ArrayList<ItemListener> itemListeners;

   /**
    * The only listener this class attaches to the combo box; it exists exactly while itemListeners
    * is non-null.
    */
   private ItemListener myItemListener;

   /**
    * True while this class changes the selection or items itself; events fired during that time
    * are dropped.
    */
   private boolean updateInProgress;

   private boolean limitWidth = false;

   private JComboBox<Object> jcomboBox;

   private static final long serialVersionUID = 6821161690550390085L;

   public MyJComboBox() {
      this(false);
   }

   public MyJComboBox(String[] array) {
      // Items go through addItem, so the selection event when the first item is added is not
      // forwarded.
      this(false);

      for (int ii = 0; ii < array.length; ii++) {
         addItem(array[ii]);
      }
   }

   /**
    * @param limitWidth = will limit size to its preferred size
    */
   public MyJComboBox(boolean limitWidth) {
      this.limitWidth = limitWidth;

      setLayout(new BorderLayout());

      // The override makes the combo box report its preferred size as its size while limitWidth is
      // true.
      jcomboBox = new JComboBox<Object>() {

         private static final long serialVersionUID = 114098764356595406L;

         /** reports the preferred size when the width is limited */
         @Override
         public synchronized Dimension getSize() {

            if (MyJComboBox.this.limitWidth) {

               return getPreferredSize();
            } else {
               return super.getSize();
            }
         }
      };

      add(jcomboBox, BorderLayout.CENTER);

      // Key bindings put in this panel's action map go to the combo box's map.
      setActionMap(jcomboBox.getActionMap());
   }

   public void addItemListener(final ItemListener listener) {

      if (myItemListener == null) {
         myItemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
               eventComboBoxItemStateChanged(event);
            }
         };

         jcomboBox.addItemListener(myItemListener);
      }

      if (itemListeners == null) {
         itemListeners = new ArrayList<ItemListener>();
      }

      itemListeners.add(listener);
   }

   /**
    * A selection change fires DESELECTED for the old item and SELECTED for the new one; passing on
    * only SELECTED means each change reaches listeners once.
    */
   private void eventComboBoxItemStateChanged(ItemEvent event) {

      // prevent double triggers
      if (event.getStateChange() == ItemEvent.DESELECTED) {
         return;
      }

      if (itemListeners != null && !updateInProgress) {

         for (ItemListener listener : itemListeners) {
            listener.itemStateChanged(event);
         }
      }
   }

   public void removeItemListener(ItemListener listener) {

      if (itemListeners == null) {
         return;
      }

      itemListeners.remove(listener);

      // When the last listener goes, the internal listener is detached too; removing a listener
      // that was never registered leaves everything as it is.
      if (itemListeners.size() == 0) {
         itemListeners = null;

         jcomboBox.removeItemListener(myItemListener);
         myItemListener = null;
      }
   }

   public int getSelectedIndex() {
      return jcomboBox.getSelectedIndex();
   }

   public void setSelectedIndex(int index) {

      // The flag wraps the call because the resulting SELECTED event is fired during it, and must
      // be dropped.
      updateInProgress = true;
      jcomboBox.setSelectedIndex(index);
      updateInProgress = false;
   }

   public void setSelectedItem(Object anObject) {

      updateInProgress = true;
      jcomboBox.setSelectedItem(anObject);
      updateInProgress = false;
   }

   public void setText(String label) {
      // Changes only the editor text, not the list selection.
      jcomboBox.getEditor().setItem(label);
   }

   public String getSelectedString() {
      // Throws ClassCastException if the item is not a String.
      return (String) getSelectedItem();
   }

   public Object getSelectedItem() {
      // For an editable box this returns the editor's current item, which may be typed text that
      // is not in the list.
      if (isEditable()) {
         return jcomboBox.getEditor().getItem();
      }

      return jcomboBox.getSelectedItem();
   }

   public void addItem(Object anObject) {

      updateInProgress = true;
      jcomboBox.addItem(anObject);
      updateInProgress = false;
   }

   @Override
   public void removeAll() {
      // Clears the combo box items instead of the panel's children, so the combo box stays in
      // place.
      removeAllItems();
   }

   public void removeAllItems() {

      updateInProgress = true;
      jcomboBox.removeAllItems();
      updateInProgress = false;
   }

   public Object getItemAt(int index) {
      return jcomboBox.getItemAt(index);
   }

   public String getStringAt(int index) {
      return (String) getItemAt(index);
   }

   public int getItemCount() {
      return jcomboBox.getItemCount();
   }

   public void setEditable(boolean aFlag) {
      jcomboBox.setEditable(aFlag);
   }

   public boolean isEditable() {
      return jcomboBox.isEditable();
   }

   public void setEnabled(boolean enabled) {

      super.setEnabled(enabled);
      jcomboBox.setEnabled(enabled);
   }

   public void requestFocus() {
      jcomboBox.requestFocus();
   }

   public boolean requestFocusInWindow() {
      return jcomboBox.requestFocusInWindow();
   }

   public boolean hasFocus() {
      return jcomboBox.hasFocus();
   }

   public Font getFont() {

      // The JPanel constructor can call these overrides before jcomboBox is assigned, so they fall
      // back to the panel itself.
      if (jcomboBox == null)
         return super.getFont();

      return jcomboBox.getFont();
   }

   public void setFont(Font font) {

      super.setFont(font);

      if (jcomboBox == null)
         return;

      jcomboBox.setFont(font);
   }

   @Override
   public void setForeground(Color fg) {

      super.setForeground(fg);

      if (jcomboBox == null)
         return;

      jcomboBox.setForeground(fg);
   }

   @Override
   public void setBackground(Color bg) {
      super.setBackground(bg);

      if (jcomboBox == null)
         return;

      jcomboBox.setBackground(bg);
   }

   public void add(JPopupMenu jpopupMenu) {
      jcomboBox.add(jpopupMenu);
   }

   @Override
   public synchronized void addMouseListener(final MouseListener l) {
      // If the combo box does not exist yet, registration is retried later on the event thread.
      if (jcomboBox == null)

         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               addMouseListener(l);
            }
         });

      else {

         // The listener goes on both the panel and the combo box, and removeMouseListener takes it
         // off both.
         super.addMouseListener(l);
         jcomboBox.addMouseListener(l);
      }
   }

   @Override
   public synchronized void removeMouseListener(MouseListener l) {
      super.removeMouseListener(l);
      jcomboBox.removeMouseListener(l);
   }

   @Override
   public synchronized void addMouseMotionListener(MouseMotionListener l) {
      jcomboBox.addMouseMotionListener(l);
   }

   @Override
   public synchronized void removeMouseMotionListener(MouseMotionListener l) {
      jcomboBox.removeMouseMotionListener(l);
   }

   @Override
   public void addKeyListener(KeyListener l) {
      // In an editable box, keys go to the editor component, so the listener is placed there. The
      // choice is made at this call, so changing editable later does not move the listener.
      if (isEditable()) {
         jcomboBox.getEditor().getEditorComponent().addKeyListener(l);
      } else {
         jcomboBox.addKeyListener(l);
      }
   }

   @Override
   public void removeKeyListener(KeyListener l) {

      if (isEditable()) {
         jcomboBox.getEditor().getEditorComponent().removeKeyListener(l);
      } else {
         jcomboBox.removeKeyListener(l);
      }
   }
}
