/*
 * Fills a LabelFieldJComponent with label rows, check boxes, a radio button, a header and two
 * titled sections, then checks the resulting layout and how each label follows its fields. The x
 * helper maps a component into the container's coordinates, so fields in different nested panels
 * can be compared. The test waits for the asynchronous alignment of the sections. It then checks
 * the following: every component is showing, the sections are stacked, and a label's enabled state
 * follows its fields. It also checks that a label hides and shows again with its field.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.findLabel;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LabelFieldJComponentTest {

	/**
	 * Converts the component's location from its parent's coordinates into those of the
	 * LabelFieldJComponent. Fields in separate section panels then share one x axis.
	 */
	private static int x(final Component c, final LabelFieldJComponent lf) {
		return SwingUtilities.convertPoint(c.getParent(), c.getLocation(), lf).x;
	}

	@Test
	void rowsSectionsAndLabelsFollowingTheirFields() {
		final JTextField name = new JTextField(10);
		final JTextField first = new JTextField(5);
		final JTextField second = new JTextField(5);
		final JCheckBox check = new JCheckBox("check");
		final JTextField checkField = new JTextField(5);
		final JCheckBox offCheck = new JCheckBox("off");
		final JTextField offField = new JTextField(5);
		final JRadioButton radio = new JRadioButton("radio");
		final JTextField inA = new JTextField(10);
		final JTextField inB = new JTextField(10);
		final JTextField hidden = new JTextField(10);
		final LabelFieldJComponent lf = onEdt(() -> new LabelFieldJComponent());
		// built and shown in one step, so the labels have their sizes when the sections are aligned
		final JFrame frame = onEdt(() -> {
			lf.addLabelField("Name", name);
			lf.addLabelField("Two fields", new JComponent[] { first, second }, 1);
			lf.addCheckBox(check, new JComponent[] { checkField }, 0);
			// The field is disabled before it is added, to check that the check box controlling it
			// stays usable.
			offField.setEnabled(false);
			lf.addCheckBox(offCheck, new JComponent[] { offField }, 0);
			lf.addRadioButton(radio);
			lf.addHeader("Header");
			lf.addTitledBorder("Section A");
			lf.addLabelField("A", inA);
			lf.addTitledBorder("Section B");
			lf.addLabelField("A much longer label", inB);
			// The field is made invisible before it is added, and no "Hidden" label is expected to
			// exist afterwards.
			hidden.setVisible(false);
			lf.addLabelField("Hidden", hidden);
			final JFrame f = new JFrame();
			f.getContentPane().add(lf);
			f.setSize(500, 700);
			f.setVisible(true);
			return f;
		});
		try {
			// the fields of both sections line up once the labels are padded
			waitFor(() -> x(inA, lf) == x(inB, lf) && inA.getWidth() > 0, "aligned sections");
			final JLabel nameLabel = onEdt(() -> {
				for (final Component c : new Component[] { name, first, second, check, checkField, offCheck, radio, findLabel(lf, "Header"), inA, inB }) {
					assertTrue(c.isShowing(), String.valueOf(c));
				}
				// The two fields of one row sit side by side, first before second.
				assertTrue(x(first, lf) < x(second, lf));
				assertNull(findLabel(lf, "Hidden"));
				// the check box that enables its field can be ticked
				assertTrue(offCheck.isEnabled());

				// the sections stack under the rows above them, the spare height stays below
				final Component sectionA = inA.getParent();
				final Component sectionB = inB.getParent();
				assertNotSame(sectionA, sectionB);
				// Section B starts exactly where section A ends, with no gap between them.
				assertEquals(sectionA.getY() + sectionA.getHeight(), sectionB.getY());
				// The bottom of section B must lie in the upper half of the viewport. This shows
				// that the spare height is not spread between the rows.
				assertTrue(sectionB.getY() + sectionB.getHeight() < lf.getViewport().getHeight() / 2,
						sectionB.getBounds() + " in " + lf.getViewport().getSize());

				final JLabel nameRowLabel = findLabel(lf, "Name");
				// A single field's label takes on the field's enabled state in both directions.
				name.setEnabled(false);
				assertFalse(nameRowLabel.isEnabled());
				name.setEnabled(true);
				assertTrue(nameRowLabel.isEnabled());
				// With two fields, the label stays enabled while either field is enabled, and
				// turns off only when both are disabled.
				first.setEnabled(false);
				assertTrue(findLabel(lf, "Two fields").isEnabled());
				second.setEnabled(false);
				assertFalse(findLabel(lf, "Two fields").isEnabled());
				name.setVisible(false);
				return nameRowLabel;
			});
			// Hiding the field hides its label only later, so the test polls from off the event
			// thread.
			waitFor(() -> !nameLabel.isVisible(), "the label to hide with its field");
			onEdt(() -> name.setVisible(true));
			waitFor(() -> nameLabel.isShowing(), "the label to show with its field");
		}
		finally {
			dispose(frame);
		}
	}
}
