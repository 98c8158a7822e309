/*
 * Lays out a form inside a scrollable panel, one row per added item: a label or check box in
 * column 0 followed by one or more fields, or a single header or button spanning the full width. A
 * titled-border row sends the rows after it into a new bordered sub-panel. Every add method wraps
 * its input in a LabelFieldJComponentData row, appends it to components and rebuilds the whole
 * GridBagLayout from scratch in updateComponents. For rows with a text label, listeners on the
 * fields keep the label's enabled and visible state in step with its fields and rebuild the layout
 * when visibility changes. When there are titled sections, a later pass on the event thread pads
 * the labels so they share one width across all panels.
 */
package norvinia.ui.component;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class LabelFieldJComponent extends JScrollPane {

   /**
    * LABEL_LEFT_SPACE is the left inset of every label cell, and FIELD_LEFT_SPACE is internal
    * horizontal padding (ipadx) given to a label that sits beside fields, both in pixels.
    */
   private static final int LABEL_LEFT_SPACE = 2, FIELD_LEFT_SPACE = 2;

   /**
    * One form row; which members are set decides its kind: titledBorder for a section start, label
    * alone for a header or lone button, and fields for a label-and-fields row.
    */
   private class LabelFieldJComponentData {

      /**
       * Set to false once every field of the row is hidden; updateComponents then skips the row
       * entirely.
       */
      private boolean visible = true;

      /**
       * A JLabel, a check box or radio button used as the label, or a header; null for an
       * unlabelled row or a titled-border marker.
       */
      private JComponent label;

      /**
       * Null for rows without fields; updateComponents uses that to span the label across all
       * columns.
       */
      private Collection<JComponent> fields;

      /**
       * Indexes count from the first field left after any leading check box is removed; null marks
       * no field.
       */
      private int[] full; // indexes of the fields that take the full width

      /**
       * Same length as fields when set; any non-null array makes every field in the row fill both
       * ways and stops the bottom filler from being added.
       */
      private boolean[] scrollPanes; // fields that also fill vertically

      private String titledBorder;
   }

   /**
    * Rows in the order they were added; null until the first add, which updateLabelVisible checks
    * before rebuilding.
    */
   private ArrayList<LabelFieldJComponentData> components;

   /**
    * Viewport content, emptied and refilled from components on every rebuild.
    */
   private JPanel panel;

   private static final long serialVersionUID = -7751875158251563952L;

   public LabelFieldJComponent() {
      // Scrolls 8 pixels per unit step.
      getVerticalScrollBar().setUnitIncrement(8);

      panel = new JPanel();
      this.setViewportView(panel);
      panel.setLayout(new GridBagLayout());
   }

   public void addCheckBox(JCheckBox checkBox) {
      addLabelField(null, checkBox);
   }

   public void addCheckBox(JCheckBox checkBox,
         JComponent[] pcomponents, int full) {

      addCheckBox(checkBox, pcomponents, new int[] { full });
   }

   public void addCheckBox(JCheckBox checkBox,
         JComponent[] pcomponents, int[] full) {

      addCheckBox(checkBox, pcomponents, full, null);
   }

   public void addCheckBox(JCheckBox checkBox,
         JComponent[] components, int[] full, int[] scrollPane) {

      // The check box becomes field 0, so every index in full and scrollPane is raised by one, in
      // copies of the caller's arrays. addLabelField then removes the leading check box and
      // subtracts the same offset. For example, full {0} becomes {1} here and is mapped back to 0
      // there.
      JComponent[] newComps = new JComponent[components.length + 1];
      newComps[0] = checkBox;
      System.arraycopy(components, 0, newComps, 1, components.length);

      if (full != null) {
         full = full.clone();
         for (int i = 0; i < full.length; i++) {
            full[i]++;
         }
      }

      if (scrollPane != null) {
         scrollPane = scrollPane.clone();
         for (int i = 0; i < scrollPane.length; i++) {
            scrollPane[i]++;
         }
      }

      addLabelField(null, newComps, full, scrollPane);
   }

   /**
    * A lone check box takes the label slot and has no fields, so it is placed across the full
    * width; a text label is rejected.
    */
   public void addLabelField(String label, JCheckBox component) {

      if (label != null) {
         throw new IllegalArgumentException("label != null");
      }

      LabelFieldJComponentData lfjcd = new LabelFieldJComponentData();
      lfjcd.label = component;

      addComponent(lfjcd);
   }

   public void addRadioButton(JRadioButton radio) {
      addLabelField(null, radio);
   }

   /**
    * As with a check box, the radio button fills the label slot of a row that has no fields.
    */
   public void addLabelField(String label, JRadioButton component) {

      if (label != null) {
         throw new IllegalArgumentException("label != null");
      }

      LabelFieldJComponentData lfjcd = new LabelFieldJComponentData();
      lfjcd.label = component;

      addComponent(lfjcd);
   }

   public void addLabelField(String label, JComponent component) {
      // A single field is marked as taking the full width.
      addLabelField(label, new JComponent[] { component }, new int[] { 0 });
   }

   public void addLabelField(String label, JComponent[] pcomponents,
         int full) {

      addLabelField(label, pcomponents, new int[] { full });
   }

   /** as for full, put the index numbers of the pcomponents which take the full width */
   public void addLabelField(String label, JComponent[] pcomponents,
         int[] full) {

      addLabelField(label, pcomponents, full, null);
   }

   public void addLabelField(String label, JComponent[] pcomponents,
         int[] full, int[] scrollPane) {

      // The copy into a fresh list keeps the caller's array unchanged when a leading check box is
      // later removed from the list.
      ArrayList<JComponent> list = new ArrayList<JComponent>();

      for (int i = 0; i < pcomponents.length; i++) {
         list.add(pcomponents[i]);
      }

      addLabelField(label, list, full, scrollPane);
   }

   public void addLabelField(String label, List<JComponent> pcomponents,
         int full) {

      addLabelField(label, pcomponents, new int[] { full });
   }

   public void addLabelField(String label, List<JComponent> pcomponents,
         int[] full) {

      addLabelField(label, pcomponents, full, null);
   }

   public void addLabelField(String label,
         List<JComponent> pcomponents, int[] full, int[] scrollPane) {

      addLabelField(label, null, pcomponents, full, scrollPane);
   }

   public void addLabelField(String label, Character mnemonic,
         List<JComponent> pcomponents, int[] full, int[] scrollPane) {

      // Checks the input, picks the label, wires the field listeners, maps the full and scrollPane
      // indexes to field positions, then appends the row.
      if (pcomponents == null) {
         throw new IllegalArgumentException("pcomponents == null");
      }

      if (pcomponents.size() == 0) {
         throw new IllegalArgumentException("pcomponents.size() == 0");
      }

      final LabelFieldJComponentData lfjcd = new LabelFieldJComponentData();

      int offset = 0;

      if (label != null) {
         if (label.length() == 0) {
            throw new RuntimeException("label.length() == 0");
         }

         JLabel jlabel = new JLabel(label);
         lfjcd.label = jlabel;
         // A mnemonic on the label moves focus to the first field.
         jlabel.setLabelFor(pcomponents.get(0));

         if (mnemonic != null) {
            jlabel.setDisplayedMnemonic(mnemonic.charValue());
         }

      } else {
         // Without a text label, a leading check box is taken out of the given list itself and
         // becomes the label, and offset records the shift for the index arrays below. Any other
         // first component stays a field, and the label cell is left empty.
         JComponent jcomponent = pcomponents.get(0);

         if (jcomponent instanceof JCheckBox) {
            pcomponents.remove(0);

            lfjcd.label = jcomponent;
            offset = 1;
         }
      }

      for (JComponent jcomponent : pcomponents) {

         if (jcomponent == null) {
            throw new IllegalArgumentException("component == null " + pcomponents);
         }

         // Only text labels follow their fields; these listeners re-run the enabled and visibility
         // checks whenever a field is enabled, disabled, shown or hidden.
         if (label != null) {

            jcomponent.addPropertyChangeListener("enabled", new PropertyChangeListener() {
               public void propertyChange(PropertyChangeEvent e) {
                  updateLabelEnabled(lfjcd);
               }
            });

            jcomponent.addComponentListener(new ComponentAdapter() {
               @Override
               public void componentShown(ComponentEvent e) {
                  updateLabelVisible(lfjcd);
               }

               public void componentHidden(ComponentEvent e) {
                  updateLabelVisible(lfjcd);
               }

            });
         }

      }

      // Copied after the check box is removed, so fields holds only the real fields.
      lfjcd.fields = new ArrayList<JComponent>(pcomponents);

      // As with the listeners above, a check box used as the label is left as it is, so it can
      // always be ticked.
      if (label != null) {
         updateLabelEnabled(lfjcd);
         updateLabelVisible(lfjcd);
      }

      if (full != null) {

         for (int i = 0; i < full.length; i++) {
            int fullIndex = full[i];

            // Index 0 before the shift is the check box itself, which is not a field.
            if (fullIndex == 0 && offset == 1)
               throw new IllegalArgumentException("fullIndex == 0 && offset == 1 " + Arrays.toString(full));

            // account for the check box offset
            fullIndex -= offset;
            // The shifted index is written back into the given array, which lfjcd then keeps. With
            // offset 1, full {2} becomes {1}, the second real field.
            full[i] = fullIndex;

            if (fullIndex < 0 || fullIndex >= pcomponents.size())
               throw new IllegalArgumentException("fullIndex < 0 || fullIndex >= pcomponents.size() " + fullIndex
                     + " " + pcomponents.size());
         }

         lfjcd.full = full;
      }

      if (scrollPane != null) {
         lfjcd.scrollPanes = new boolean[pcomponents.size()];

         // These indexes are not range-checked; one that falls outside the fields after the shift
         // throws ArrayIndexOutOfBoundsException.
         for (int i = 0; i < scrollPane.length; i++) {
            // account for the check box offset
            lfjcd.scrollPanes[scrollPane[i] - offset] = true;
         }

      } else {
         // Without explicit indexes, every JScrollPane field is marked, and the array is created
         // only if at least one exists.
         for (int i = 0; i < pcomponents.size(); i++) {
            JComponent jcomponent = pcomponents.get(i);

            if (jcomponent instanceof JScrollPane) {
               if (lfjcd.scrollPanes == null) {
                  lfjcd.scrollPanes = new boolean[pcomponents.size()];
               }

               lfjcd.scrollPanes[i] = true;
            }
         }
      }

      addComponent(lfjcd);
   }

   /**
    * The label is enabled only while at least one field is both enabled and visible; setEnabled is
    * called only when this changes.
    */
   private void updateLabelEnabled(LabelFieldJComponentData lfjcd) {

      boolean anyEnabled = false;

      for (JComponent jcomponent : lfjcd.fields) {

         if (jcomponent.isEnabled() && jcomponent.isVisible()) {
            anyEnabled = true;
            break;
         }
      }

      if (lfjcd.label != null && lfjcd.label.isEnabled() != anyEnabled) {

         lfjcd.label.setEnabled(anyEnabled);
      }
   }

   /**
    * Shows the label while any field is visible and records that in visible. The layout is rebuilt
    * when that flag flips, or whenever the row has more than one field, because hiding one of
    * several fields changes the columns even if the row stays shown.
    */
   private void updateLabelVisible(LabelFieldJComponentData lfjcd) {

      boolean anyVisible = false;

      for (JComponent jcomponent : lfjcd.fields) {

         if (jcomponent.isVisible()) {
            anyVisible = true;
            break;
         }
      }

      updateLabelEnabled(lfjcd);

      if (lfjcd.label != null && lfjcd.label.isVisible() != anyVisible) {

         lfjcd.label.setVisible(anyVisible);
      }

      boolean change = false;

      if (lfjcd.visible != anyVisible) {
         lfjcd.visible = anyVisible;
         change = true;
      }

      if (lfjcd.fields != null && lfjcd.fields.size() != 1) {
         change = true;
      }

      // components is null only while the very first row is still being built in addLabelField,
      // before addComponent has run.
      if (change && components != null) {
         updateComponents();

         panel.revalidate();
      }
   }

   /**
    * A header has a label and no fields, so it spans the width; the 7-pixel top border sets it
    * apart from the row above.
    */
   public void addHeader(String header) {
      JLabel jlabel = new JLabel(header);
      jlabel.setBorder(new EmptyBorder(7, 0, 0, 0));

      LabelFieldJComponentData lfjcd = new LabelFieldJComponentData();
      lfjcd.label = jlabel;
      addComponent(lfjcd);
   }

   /**
    * Marks the start of a bordered section; every later row goes into that section's panel until
    * the next marker.
    */
   public void addTitledBorder(String header) {
      LabelFieldJComponentData lfjcd = new LabelFieldJComponentData();
      lfjcd.titledBorder = header;

      addComponent(lfjcd);
   }

   private GridBagConstraints createGridBagConstraints() {
      GridBagConstraints c = new GridBagConstraints();
      // Each row increments gridy before use, so starting at -1 puts the first row at 0.
      c.gridy = -1;
      return c;
   }

   private void addComponent(LabelFieldJComponentData lfjcd) {
      if (components == null) {
         components = new ArrayList<LabelFieldJComponentData>();
      }

      components.add(lfjcd);
      updateComponents();
   }

   /**
    * Rebuilds the whole panel: the row with the most visible fields sets maxPerLine, labels take
    * column 0 and fields take columns 1 to maxPerLine.
    */
   private void updateComponents() {
      int maxPerLine = 0;

      for (LabelFieldJComponentData labelData : components) {
         if (labelData.fields != null) {
            int count = 0;

            for (JComponent jcomponent : labelData.fields) {

               if (jcomponent.isVisible()) {
                  count++;
               }
            }

            if (maxPerLine < count) {
               maxPerLine = count;
            }
         }
      }

      panel.removeAll();

      JPanel target = panel;

      // titledGB places section panels in the outer panel, while gb places rows within the current
      // target.
      GridBagConstraints titledGB = null;

      boolean titled = false;

      GridBagConstraints gb = createGridBagConstraints();
      boolean needVerticleFill = false;

      for (LabelFieldJComponentData labelData : components) {

         if (!labelData.visible) {
            continue;
         }

         gb.gridy++;

         if (labelData.titledBorder != null) {
            titled = true;

            if (titledGB == null) {
               // The first section reuses the outer gb object, so it continues below any rows
               // added before the marker; later sections share titledGB and stack one per outer
               // row.
               titledGB = gb;

               titledGB.anchor = GridBagConstraints.WEST;
               titledGB.fill = GridBagConstraints.HORIZONTAL;
               titledGB.weightx = 1;
               titledGB.gridx = 0;
               titledGB.gridwidth = maxPerLine + 1;
            }

            JPanel jpanel = new JPanel();
            panel.add(jpanel, titledGB);

            jpanel.setBorder(new TitledBorder(labelData.titledBorder));
            jpanel.setLayout(new GridBagLayout());

            titledGB.gridy++;

            target = jpanel;
            // Rows of a section are numbered from 0 inside its own panel.
            gb = createGridBagConstraints();
            continue;
         }

         gb.weighty = 0;
         gb.anchor = GridBagConstraints.WEST;
         gb.fill = GridBagConstraints.HORIZONTAL;
         gb.insets = new Insets(0, LABEL_LEFT_SPACE, 0, 0);

         if (labelData.scrollPanes != null) {
            needVerticleFill = true;
         }

         JComponent label = labelData.label;
         Collection<JComponent> pcomponents = labelData.fields;

         // A header or a lone check box or radio button spans the label column plus all field
         // columns.
         if (pcomponents == null) {
            gb.gridx = 0;
            gb.weightx = .01;
            gb.gridwidth = maxPerLine + 1;
            target.add(label, gb);
            continue;
         }

         if (label != null) {
            gb.gridx = 0;
            gb.weightx = 0;
            gb.ipadx = FIELD_LEFT_SPACE;
            gb.ipady = 0;
            gb.gridwidth = 1;

            target.add(label, gb);
         }

         List<JComponent> visibleComponents = new ArrayList<JComponent>();

         for (JComponent jcomponent : pcomponents) {

            if (!jcomponent.isVisible()) {
               continue;
            }

            visibleComponents.add(jcomponent);
         }

         int index = 0;

         for (JComponent component : visibleComponents) {

            if (!component.isVisible()) {
               continue;
            }

            // full and scrollPanes hold indexes among all fields, hidden ones included
            int fieldIndex = ((List<JComponent>) pcomponents).indexOf(component);

            // With several visible fields, each takes its own column.
            if (visibleComponents.size() != 1) {

               boolean isFull = false;

               if (labelData.full != null) {
                  for (int i = 0; i < labelData.full.length; i++) {
                     if (labelData.full[i] == fieldIndex) {
                        isFull = true;
                        break;
                     }
                  }
               }

               if (isFull) {
                  gb.weightx = 1;
               } else {
                  gb.weightx = 0;
               }

               // A row with any scroll pane makes its fields fill in both directions and grow
               // vertically; a field marked in scrollPanes also takes extra width.
               if (labelData.scrollPanes != null) {
                  gb.weighty = 1;
                  gb.anchor = GridBagConstraints.NORTHWEST;
                  gb.fill = GridBagConstraints.BOTH;

                  if (labelData.scrollPanes[fieldIndex]) {
                     gb.weightx = 1;
                  }

               } else {
                  gb.anchor = GridBagConstraints.WEST;
                  gb.fill = GridBagConstraints.HORIZONTAL;
               }

               // The last visible field stretches to the final column. With maxPerLine 3 and two
               // visible fields, the first goes to gridx 1 with width 1, and the second to gridx 2
               // with width 3 - 1 = 2.
               if (index == visibleComponents.size() - 1) {
                  gb.gridwidth = maxPerLine - index;
               } else {
                  gb.gridwidth = 1;
               }

               gb.gridx = ++index;

            } else {
               // A single visible field spans all field columns and takes all extra width.
               gb.gridx = 1;
               gb.weightx = 1;
               gb.gridwidth = maxPerLine;

               if (labelData.scrollPanes != null) {
                  gb.weighty = 1;
                  gb.fill = GridBagConstraints.BOTH;
               } else {
                  gb.fill = GridBagConstraints.HORIZONTAL;
               }
            }

            // The label's padding and inset must not carry over to the fields.
            gb.ipadx = 0;
            gb.ipady = 0;
            gb.insets = new Insets(0, 0, 0, 0);

            target.add(component, gb);
         }
      }

      // When no row grows vertically, an empty label with weighty 1 below the last row takes the
      // spare height, so rows stay at the top. In a titled layout it goes into the outer panel
      // below the last section.
      if (!needVerticleFill) {

         if (titled) {
            gb = titledGB;
         }
         gb.gridy++;
         gb.gridx = 0;
         gb.weighty = 1;
         gb.weightx = 0;
         gb.gridwidth = 1;
         gb.insets = new Insets(0, 0, 0, 0);

         JLabel label = new JLabel("");
         panel.add(label, gb);
      }

      // once laid out, give the labels in all titled panels the same width
      if (titled) {

         SwingUtilities.invokeLater(new Runnable() {

            public void run() {
               updateTitleBorderLeftComponents();
            }
         });
      }
   }

   /**
    * Takes the widest label, counting its current ipadx, among visible label-and-fields rows in
    * all panels, then sets each label's ipadx to the difference. For example, widths 60 and 80
    * with padding 2 give wd 82, so the labels get ipadx 22 and 2.
    */
   private void updateTitleBorderLeftComponents() {

      Iterator<LabelFieldJComponentData> iterator = components.iterator();
      int wd = 0;

      Map<JComponent, GridBagConstraints> map = new HashMap<JComponent, GridBagConstraints>();
      Map<JComponent, GridBagLayout> layoutMap = new HashMap<JComponent, GridBagLayout>();

      while (iterator.hasNext()) {
         LabelFieldJComponentData labelData = iterator.next();

         if (labelData.titledBorder != null || !labelData.visible) {
            continue;
         }

         if (labelData.fields == null) {
            continue;
         }

         JComponent jcomponent = labelData.label;

         if (jcomponent == null) {
            continue;
         }

         // A label sits in the outer panel or in a section panel, so each label's own parent
         // layout is read here and updated below.
         GridBagLayout layout = (GridBagLayout) jcomponent.getParent().getLayout();
         GridBagConstraints c = layout.getConstraints(jcomponent);

         wd = Math.max(wd, jcomponent.getSize().width + c.ipadx);

         map.put(jcomponent, c);
         layoutMap.put(jcomponent, layout);
      }

      for (JComponent jcomponent : map.keySet()) {

         GridBagConstraints c = map.get(jcomponent);
         c.ipadx = wd - jcomponent.getSize().width;

         layoutMap.get(jcomponent).setConstraints(jcomponent, c);
         jcomponent.getParent().revalidate();
      }
   }
}
