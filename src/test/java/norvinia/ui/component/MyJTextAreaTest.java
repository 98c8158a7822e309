/*
 * Checks that MyJTextArea forwards the enabled state, font and colours to its inner text area. Key
 * and mouse listeners added to the wrapper must hear events dispatched to the inner area. After
 * 200 lines are set, the vertical scroll bar must stay at the top until scrollToTheBottom moves it
 * to the end.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.key;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollBar;

import org.junit.jupiter.api.Test;

class MyJTextAreaTest {

	@Test
	void delegatesToTheInnerTextAreaAndScrollsToTheBottom() {
		final MyJTextArea area = onEdt(() -> new MyJTextArea());
		final JFrame frame = show(area, 300, 200);
		try {
			final List<String> heard = new ArrayList<>();
			onEdt(() -> {
				// Assertions are made against the inner component, so they show what really
				// reached the text area.
				final JComponent inner = area.getDelegatingJComponent();
				area.setEnabled(false);
				assertFalse(inner.isEnabled());
				area.setEnabled(true);
				assertTrue(inner.isEnabled());
				final Font font = new Font(Font.MONOSPACED, Font.BOLD, 17);
				area.setFont(font);
				assertEquals(font, inner.getFont());
				assertEquals(font, area.getFont());
				area.setForeground(Color.RED);
				area.setBackground(Color.YELLOW);
				assertEquals(Color.RED, inner.getForeground());
				assertEquals(Color.YELLOW, inner.getBackground());

				// The listeners are added to the wrapper, while the key and click below are
				// dispatched on the inner area.
				area.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(final KeyEvent e) {
						heard.add("key");
					}
				});
				area.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(final MouseEvent e) {
						heard.add("mouse");
					}
				});
				key(inner, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED);
				inner.dispatchEvent(new MouseEvent(inner, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));

				final StringBuilder text = new StringBuilder();
				// 200 lines are far taller than the 200-pixel window, so there is room to scroll.
				for (int i = 0; i < 200; i++) {
					text.append("line ").append(i).append('\n');
				}
				area.setText(text.toString());
			});
			// Checked on the test thread once the event-thread block has finished, in the order
			// the events were sent.
			assertEquals(List.of("key", "mouse"), heard);

			onEdt(() -> {
				frame.validate();
				final JScrollBar bar = area.getVerticalScrollBar();
				// Setting the text alone must leave the view at the top.
				assertEquals(0, bar.getValue());
				assertTrue(area.scrollToTheBottom());
				assertTrue(bar.getValue() > 0);
				// At the bottom, the value plus the visible amount reaches the scroll bar's
				// maximum.
				assertEquals(bar.getMaximum(), bar.getValue() + bar.getVisibleAmount());
			});
		}
		finally {
			dispose(frame);
		}
	}
}
