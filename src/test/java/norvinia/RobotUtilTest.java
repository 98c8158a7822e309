/*
 * Drives the real mouse and keyboard through RobotUtil against an undecorated frame. The frame is
 * placed at screen point (100, 80) with size 300 x 200 and holds a text field on top and a red
 * panel below. Every test gets a fresh frame that is disposed afterwards, and the panel records
 * the screen location of each mouse press and release. Robot input and painting reach the frame
 * later on the event thread, so each check polls with waitUntil rather than asserting once.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class RobotUtilTest
{
	private JFrame frame;
	private JTextField textField;
	private JPanel panel;
	/**
	 * The mouse listener fills this list on the event thread while the test thread reads it, hence
	 * the synchronized wrapper.
	 */
	private final List<Point> pressedAndReleased = Collections.synchronizedList(new ArrayList<Point>());

	private static void waitUntil(BooleanSupplier condition, String message)
	{
		// Polls every 20 ms and fails with the message once 5 seconds pass without the condition
		// holding.
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, message);
			Util.sleep(20);
		}
	}

	@BeforeEach
	public void openFrame() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("RobotUtilTest");
			frame.setUndecorated(true);
			textField = new JTextField();
			panel = new JPanel();
			panel.setBackground(Color.RED);
			panel.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					pressedAndReleased.add(e.getLocationOnScreen());
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
					pressedAndReleased.add(e.getLocationOnScreen());
				}
			});
			frame.add(textField, BorderLayout.NORTH);
			frame.add(panel, BorderLayout.CENTER);
			frame.setBounds(100, 80, 300, 200);
			frame.setVisible(true);
		});
		// The frame may be shown or moved after setVisible returns, so setup waits until it really
		// sits at (100, 80).
		waitUntil(() -> frame.isShowing() && frame.getLocationOnScreen().equals(new Point(100, 80)), "frame not shown");
	}

	@AfterEach
	public void disposeFrame() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void moveMouseToAndCenterMouseOnFrame()
	{
		RobotUtil.moveMouseTo(130, 95);
		waitUntil(() -> RobotUtil.getMouseLocation().equals(new Point(130, 95)), "mouse at " + RobotUtil.getMouseLocation());

		RobotUtil.centerMouseOnFrame(frame);
		// The frame centre is (100 + 300 / 2, 80 + 200 / 2) = (250, 180).
		waitUntil(() -> RobotUtil.getMouseLocation().equals(new Point(250, 180)), "mouse at " + RobotUtil.getMouseLocation());
	}

	@Test
	public void clickOnTextFieldAndTypeWithModifier()
	{
		final Point field = textField.getLocationOnScreen();
		RobotUtil.moveMouseTo(field.x + 20, field.y + textField.getHeight() / 2);
		// Pressing button 1 over the field gives it focus, which the typing below needs.
		RobotUtil.mousePress(1);
		waitUntil(() -> textField.isFocusOwner(), "text field has no focus");

		// The earlier codes are held as modifiers around the last one, so Shift with A types "A",
		// while B alone types "b".
		RobotUtil.keyPress(KeyEvent.VK_SHIFT, KeyEvent.VK_A);
		RobotUtil.keyPress(KeyEvent.VK_B);
		RobotUtil.keyPress(new int[] { KeyEvent.VK_SHIFT }, KeyEvent.VK_1);
		waitUntil(() -> textField.getText().equals("Ab!"), "text \"" + textField.getText() + "\"");

		// type sends a whole string, space included, and appends it to the "Ab!" already in the
		// field.
		RobotUtil.type(" Hello world");
		waitUntil(() -> textField.getText().equals("Ab! Hello world"), "text \"" + textField.getText() + "\"");
	}

	@Test
	public void dragMouseTo()
	{
		final Point start = new Point(150, 200);
		final Point end = new Point(320, 250);
		RobotUtil.moveMouseTo(start);
		// Both points lie on the panel, which fills the frame below the text field. The press at
		// the start and the release at the end therefore both reach its listener, in that order.
		RobotUtil.dragMouseTo(end.x, end.y, 1);

		waitUntil(() -> pressedAndReleased.size() == 2, "events " + pressedAndReleased);
		assertEquals(start, pressedAndReleased.get(0));
		assertEquals(end, pressedAndReleased.get(1));
	}

	@Test
	public void doScreenCaptureOfAFramePaintedInOneColour()
	{
		final Point p = panel.getLocationOnScreen();
		waitUntil(() -> {
			// The region starts 10 pixels inside the panel; the capture is retried because the
			// panel may not be painted red yet.
			final BufferedImage image = RobotUtil.doScreenCapture(p.x + 10, p.y + 10, 40, 30);
			if (image.getWidth() != 40 || image.getHeight() != 30)
				return false;
			for (int y = 0; y < 30; y++)
				for (int x = 0; x < 40; x++)
					if (image.getRGB(x, y) != Color.RED.getRGB())
						return false;
			return true;
		}, "capture is not red");
	}
}
