/*
 * Puts a MyJComboBox, MyJList, MyJSlider and two menu items in a frame and records every listener
 * event. Changes made through the wrappers' own setters must fire no listener, yet they must still
 * change the value. Changes made on the inner components, or by clicks, must fire each listener
 * once, in the order the changes were made.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import norvinia.ui.other.MyJCheckBoxMenuItem;
import norvinia.ui.other.MyJRadioButtonMenuItem;

import org.junit.jupiter.api.Test;

class MyJComboBoxTest {

	@Test
	void userChangesReachTheListenersSetterChangesDoNot() {
		final List<String> heard = new ArrayList<>();
		final MyJComboBox combo = onEdt(() -> new MyJComboBox(new String[] { "a", "b", "c" }));
		final MyJList list = onEdt(() -> new MyJList());
		final MyJSlider slider = onEdt(() -> new MyJSlider());
		final MyJCheckBoxMenuItem check = onEdt(() -> new MyJCheckBoxMenuItem("check"));
		final MyJRadioButtonMenuItem radio = onEdt(() -> new MyJRadioButtonMenuItem("radio"));
		final JFrame frame = onEdt(() -> {
			final JFrame f = new JFrame();
			// The menu items live in a real menu bar, so they sit in a menu the way they would in
			// an application.
			final JMenuBar menuBar = new JMenuBar();
			final JMenu menu = new JMenu("menu");
			menu.add(check);
			menu.add(radio);
			menuBar.add(menu);
			f.setJMenuBar(menuBar);
			f.getContentPane().setLayout(new GridLayout(3, 1));
			f.getContentPane().add(combo);
			f.getContentPane().add(list);
			f.getContentPane().add(slider);
			f.setSize(300, 300);
			f.setVisible(true);
			return f;
		});
		try {
			onEdt(() -> {
				// Each listener records its component name and the resulting value or state.
				combo.addItemListener(e -> heard.add("combo " + e.getItem()));
				list.add("x");
				list.add("y");
				list.addListSelectionListener(e -> heard.add("list " + list.getSelectedValue()));
				check.addItemListener(e -> heard.add("check " + check.isSelected()));
				radio.addItemListener(e -> heard.add("radio " + radio.isSelected()));
				slider.addChangeListener(e -> heard.add("slider " + slider.getValue()));

				// through the setters: no events
				combo.setSelectedIndex(2);
				combo.setSelectedItem("a");
				list.setSelectedIndex(1);
				check.setSelected(true);
				radio.setSelected(true);
				slider.setValue(30);
				assertEquals(List.of(), heard);
				// The setters fired nothing but still took effect: the combo shows "a" and the
				// list shows "y".
				assertEquals("a", combo.getSelectedItem());
				assertEquals("y", list.getSelectedValue());

				// as a user: on the inner components and by clicks
				@SuppressWarnings("unchecked")
				final JComboBox<Object> innerCombo = (JComboBox<Object>) combo.getComponent(0);
				innerCombo.setSelectedIndex(1);
				@SuppressWarnings("unchecked")
				final JList<String> innerList = (JList<String>) list.getDelegatingJComponent();
				innerList.setSelectedIndex(0);
				// Both items were set to selected above, so each click toggles them off and the
				// listeners hear false.
				check.doClick(0);
				radio.doClick(0);
				// Setting the value on the slider's model counts as a user change, unlike
				// slider.setValue above.
				slider.getModel().setValue(70);
				assertEquals(List.of("combo b", "list x", "check false", "radio false", "slider 70"), heard);
			});
		}
		finally {
			dispose(frame);
		}
	}
}
