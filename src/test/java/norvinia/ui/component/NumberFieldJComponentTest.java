/*
 * Checks that NumberFieldJComponent keeps its number between its minimum and maximum when driven
 * through its spinner arrow buttons, and that setting a number or a bound notifies its action
 * listeners. All steps run on the event thread through WindowTestHelper, and the hosting frame is
 * disposed in finally even when an assertion fails.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.find;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.show;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class NumberFieldJComponentTest {

	@Test
	void numberBoundsAndChangedEvents() {
		final List<String> heard = new ArrayList<>();
		final NumberFieldJComponent number = onEdt(() -> new NumberFieldJComponent(5, 0, 10));
		final JFrame frame = show(number, 200, 80);
		try {
			onEdt(() -> {
				// Each event is recorded as command, id and whether its source is the component
				// itself, so one list checks all three; the expected list shows the id carrying
				// the new number.
				number.addActionListener(e -> heard.add(e.getActionCommand() + " " + e.getID() + " " + (e.getSource() == number)));
				// The arrow buttons are found by the names Swing's basic spinner UI gives them,
				// searching the component's whole tree.
				final AbstractButton next = find(number, AbstractButton.class, b -> "Spinner.nextButton".equals(b.getName()));
				final AbstractButton previous = find(number, AbstractButton.class, b -> "Spinner.previousButton".equals(b.getName()));

				// Trace of events: setNumber(7) gives 7, next gives 8, setMaximum(8) gives 8, the
				// blocked next gives none, setMinimum(7) gives 8, the first previous gives 7 and
				// the second gives none, five in all.
				number.setNumber(7);
				assertEquals(7, number.getNumber());
				next.doClick(0);
				assertEquals(8, number.getNumber());

				number.setMaximum(8);
				// At the maximum of 8 the click leaves the number at 8 and adds no event.
				next.doClick(0);
				assertEquals(8, number.getNumber());
				number.setMinimum(7);
				// From 8 with minimum 7 the first click reaches 7 and the second is stopped by the
				// bound.
				previous.doClick(0);
				previous.doClick(0);
				assertEquals(7, number.getNumber());
				// a new bound is a change of the model too
				assertEquals(List.of("Changed 7 true", "Changed 8 true", "Changed 8 true", "Changed 8 true", "Changed 7 true"), heard);
			});
		}
		finally {
			dispose(frame);
		}
	}
}
