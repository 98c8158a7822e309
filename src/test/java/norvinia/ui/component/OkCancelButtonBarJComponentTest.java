/*
 * Checks that OkCancelButtonBarJComponent sends its Ok and Cancel buttons to the overridable
 * handlers, and that a button given to addExtraButton is shown to the left of Ok and keeps its own
 * listener. The bar is built and clicked on the event thread, and its frame is disposed in
 * finally.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.findButton;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class OkCancelButtonBarJComponentTest {

	@Test
	void okAndCancelCallTheirHandlersAndExtraButtonsAreAdded() {
		final List<String> heard = new ArrayList<>();
		// An anonymous subclass records which handler ran, in the order of the clicks.
		final OkCancelButtonBarJComponent bar = onEdt(() -> new OkCancelButtonBarJComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			public void eventOkActionPerformed(final ActionEvent event) {
				heard.add("ok");
			}

			@Override
			public void eventCancelActionPerformed(final ActionEvent event) {
				heard.add("cancel");
			}
		});
		final JFrame frame = show(bar, 400, 80);
		try {
			onEdt(() -> {
				final JButton extra = new JButton("Extra");
				extra.addActionListener(e -> heard.add("extra"));
				bar.addExtraButton(extra);
				// The frame is validated after the button is added so the button is laid out,
				// which isShowing and getLocationOnScreen depend on.
				frame.validate();
				assertTrue(extra.isShowing());
				// Comparing screen x coordinates proves that the extra button sits left of Ok.
				assertTrue(extra.getLocationOnScreen().x < findButton(bar, "Ok").getLocationOnScreen().x);

				findButton(bar, "Ok").doClick(0);
				findButton(bar, "Cancel").doClick(0);
				extra.doClick(0);
				// doClick runs the listeners before it returns, so the list follows the order of
				// the three clicks.
				assertEquals(List.of("ok", "cancel", "extra"), heard);
			});
		}
		finally {
			dispose(frame);
		}
	}
}
