/*
 * Wraps a String list in a scroll pane and keeps its own ArrayList of items behind an
 * AbstractListModel that reads that list directly. Each mutator changes the ArrayList first and
 * then calls update, which tells the model's registered data listeners to re-read the contents.
 * Client selection listeners are held here and reached through one internal listener on the inner
 * JList. While this class's own selection setters run, the updateInProgress flag blocks that
 * forwarding, so clients only see settled selection changes made in other ways.
 */
package norvinia.ui.component;

import norvinia.ArrayUtil;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MyJList extends AbstractDelegatingJScrollPane {
   private static final long  serialVersionUID = -6971893970210035428L;
   
   /**
    * Inner list shown in the viewport; all selection and visibility calls below are delegated to
    * it.
    */
   private JList<String> jlist;
   
   /**
    * Client listeners. The field is null whenever no client is registered, and that is also when
    * the internal bridge listener is detached from the inner list.
    */
   private ArrayList<ListSelectionListener> listSelectionListeners;
   private ListSelectionListener            myListSelectionListener;
   
   /**
    * Backing data read directly by the anonymous model; edits to it reach the view only once
    * update fires.
    */
   private ArrayList<String>                items;
   private AbstractListModel<String>        listModel;
   
   /**
    * True only while setSelectedIndex, addSelectedIndex or setSelectedIndices run, so the
    * selection events they cause are not forwarded to clients.
    */
   private boolean updateInProgress;
   
   public MyJList() {
      jlist = new JList<String>();
      initActionMap();
      setViewportView(jlist);
      
      items = new ArrayList<String>();
      listModel = new AbstractListModel<String>() {
         private static final long serialVersionUID = -8769269893116663354L;
         
         @Override
         public String getElementAt(int index) {
            return items.get(index);
         }
         
         @Override
         public int getSize() {
            return items.size();
         }
      };
      jlist.setModel(listModel);
      // Starts in single selection; setSelectMulti can switch the mode later.
      jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      
      setPreferredSize(new Dimension(25, 25));
      
   }
   
   public void addListSelectionListener(ListSelectionListener listener) {
      // The bridge is created and attached only on the first registration, so several clients
      // still share one bridge and each event is forwarded once per client.
      if (myListSelectionListener == null) {
         myListSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
               eventListValueChanged(event);
            }
         };
         jlist.addListSelectionListener(myListSelectionListener);
      }
      if (listSelectionListeners == null) {
         listSelectionListeners = new ArrayList<ListSelectionListener>();
      }
      // Duplicates are kept, so a listener added twice is called twice and must be removed twice.
      listSelectionListeners.add(listener);
   }
   
   public void removeListSelectionListener(ListSelectionListener listener) {
      if (listSelectionListeners == null) {
         return;
      }
      listSelectionListeners.remove(listener);
      // After the last client is removed, the bridge is detached and both fields reset, so a later
      // add starts over from scratch.
      if (listSelectionListeners.size() == 0) {
         listSelectionListeners = null;
         jlist.removeListSelectionListener(myListSelectionListener);
         myListSelectionListener = null;
      }
   }
   
   private void eventListValueChanged(ListSelectionEvent event) {
      if (!(listSelectionListeners == null) && !updateInProgress) {
         // Events fired while a drag or key change is still adjusting are dropped; clients receive
         // only the final one.
         if (!event.getValueIsAdjusting()) {
            for (ListSelectionListener listener : listSelectionListeners) {
               listener.valueChanged(event);
            }
         }
      }
   }
   
   public void addAll(List<String> list) {
      items.addAll(list);
      update();
   }
   
   public void add(String item) {
      items.add(item);
      update();
   }
   
   public void add(int i, String item) {
      // Indexes outside 0..size make ArrayList throw before update runs, so the view is never
      // notified of a failed insert.
      items.add(i, item);
      update();
   }
   
   public void remove(String item) {
      // Removes only the first equal entry. If nothing matches, the list is unchanged but update
      // still fires.
      items.remove(item);
      update();
   }
   
   public String removeItem(int index) {
      String text = items.remove(index);
      update();
      return text;
   }
   
   public ListModel<String> getModel() {
      return listModel;
   }
   
   private void update() {
      // A CONTENTS_CHANGED event over 0..0 is sent whatever changed; the JList's listener on the
      // model reacts by re-reading size and elements. The source is this pane, not the model.
      ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 0);
      // AbstractListModel's fire methods are protected, so the listeners are fetched and called
      // here directly.
      ListDataListener[] listDataListeners = listModel.getListDataListeners();
      for (int i = 0; i < listDataListeners.length; i++) {
         listDataListeners[i].contentsChanged(e);
      }
   }
   
   public int getItemCount() {
      return items.size();
   }
   
   public String getItem(int i) {
      return items.get(i);
   }
   
   public int getSelectedIndex() {
      int selectedIndex = jlist.getSelectedIndex();
      // An index at or past the item count is reported as no selection.
      if (selectedIndex >= getItemCount()) {
         return -1;
      }
      return selectedIndex;
   }
   
   public int[] getSelectedIndices() {
      return jlist.getSelectedIndices();
   }
   
   public String getSelectedValue() {
      // Returns null both when nothing is selected and when getSelectedIndex rejects the index.
      if (getSelectedIndex() == -1) {
         return null;
      }
      return jlist.getSelectedValue();
   }
   
   public List<String> getSelectedValuesList() {
      return jlist.getSelectedValuesList();
   }
   
   public void setSelectedIndex(int i) {
      updateInProgress = true;
      
      if (i == -1) {
         jlist.clearSelection();
      }
      else {
         jlist.setSelectedIndex(i);
      }
      
      updateInProgress = false;
   }
   
   public void addSelectedIndex(int i) {
      updateInProgress = true;
      
      if (i == -1) {
         // The flag is cleared before throwing, so a rejected call does not leave forwarding
         // disabled.
         updateInProgress = false;
         throw new RuntimeException("index == -1");
      }
      else {
         jlist.addSelectionInterval(i, i);
      }
      
      updateInProgress = false;
   }
   
   public void setSelectedIndices(int[] indices) {
      updateInProgress = true;
      
      // Replaces the whole selection. In single selection mode each addSelectionInterval replaces
      // the previous one, so the last index wins.
      jlist.clearSelection();
      for (int i : indices) {
         jlist.addSelectionInterval(i, i);
      }
      
      updateInProgress = false;
   }
   
   public void ensureSelectedIsVisible() {
      int[] selectedIndices = getSelectedIndices();
      // Nothing to do without a selection, or when the list has no visible rows yet (both visible
      // indexes are -1).
      if (selectedIndices.length == 0) {
         return;
      }
      
      int firstVisibleIndex = jlist.getFirstVisibleIndex();
      int lastVisibleIndex = jlist.getLastVisibleIndex();
      
      if (firstVisibleIndex == -1 || lastVisibleIndex == -1) {
         return;
      }
      
      int minSelectedIndex = ArrayUtil.min(selectedIndices);
      int maxSelectedIndex = ArrayUtil.max(selectedIndices);
      
      // If the selected span is narrower than the visible span, the rows just outside both ends
      // are brought into view. Example: selected {5, 8} with rows 10 to 20 visible gives 3 < 10,
      // so rows 4 and then 9 are made visible.
      if (maxSelectedIndex - minSelectedIndex < lastVisibleIndex - firstVisibleIndex) {
         ensureIndexIsVisible(minSelectedIndex - 1);
         ensureIndexIsVisible(maxSelectedIndex + 1);
      }
      else {
         // Otherwise the selection cannot fit; if any selected row is already visible, nothing
         // moves.
         for (int i = 0; i < selectedIndices.length; i++) {
            if (selectedIndices[i] >= firstVisibleIndex && selectedIndices[i] <= lastVisibleIndex) {
               return;
            }
         }
         // With no selected row visible, the view scrolls toward the selection: to the row before
         // the largest index when the view lies after it, or to the row after the smallest when it
         // lies before it.
         if (firstVisibleIndex > maxSelectedIndex) {
            ensureIndexIsVisible(maxSelectedIndex - 1);
         }
         else if (lastVisibleIndex < minSelectedIndex) {
            ensureIndexIsVisible(minSelectedIndex + 1);
         }
         else {
            // Reached when selected rows lie on both sides of the view, as with {0, 100} and rows
            // 10 to 20 visible.
            ensureIndexIsVisible(minSelectedIndex - 1);
         }
      }
   }
   
   public void ensureIndexIsVisible(int index) {
      // Clamps to 0..size-1, so callers can pass neighbours such as -1 or size. For an empty list
      // the index ends at -1.
      if (index < 0) {
         index = 0;
      }
      if (index > items.size() - 1) {
         index = items.size() - 1;
      }
      jlist.ensureIndexIsVisible(index);
   }
   
   @Override
   public void removeAll() {
      items.clear();
      update();
   }
   
   /**
    * To be used when JList is used as selection of many values
    */
   public void setSelectMulti(boolean selectMulti) {
      if (selectMulti) {
         jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      }
      else {
         jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      }
   }
   
   @Override
   protected JComponent getDelegatingJComponent() {
      return jlist;
   }
   
}
