/*
 * Checks that SimpleImageJComponent paints a solid red 400x100 image scaled into a 201x101
 * component, and then at its natural size. All Swing work runs in one invokeAndWait on the event
 * thread. The frame is disposed through a second invokeAndWait in the finally block, so a failed
 * assertion still releases the window.
 */
package norvinia.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class SimpleImageJComponentTest
{
	@Test
	public void showsTheImageScaledToFitAndAtNaturalSize() throws Exception
	{
		final BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		final Graphics graphics = image.getGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 400, 100);
		graphics.dispose();

		// A one-element array lets the lambda assign the frame and lets the finally block reach it
		// afterwards.
		final JFrame[] frame = new JFrame[1];
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				final SimpleImageJComponent component = new SimpleImageJComponent();
				component.setBufferedImage(image);
				component.setBounds(0, 0, 201, 101);
				final JPanel panel = new JPanel(null);
				panel.add(component);
				frame[0] = new JFrame("SimpleImageJComponent");
				frame[0].setUndecorated(true);
				frame[0].setContentPane(panel);
				frame[0].setBounds(40, 40, 201, 101);
				frame[0].setVisible(true);

				// Scaled to fit: ratio 0.5, centred vertically.
				final BufferedImage shown = ImageUtil.componentToImage(component);
				// At ratio 0.5 the image is 400*0.5=200 by 100*0.5=50, and the vertical offset is
				// (101-50)/2=25, so the red band covers rows 25 to 74.
				assertEquals(new Rectangle(0, 25, 200, 50), component.getDisplayRectangle());
				assertEquals(Color.RED.getRGB(), shown.getRGB(100, 25));
				assertEquals(Color.RED.getRGB(), shown.getRGB(199, 74));
				// Rows 24 and 75 lie just outside the band and stay 0, so nothing is painted above
				// or below the scaled image.
				assertEquals(0, shown.getRGB(100, 24));
				assertEquals(0, shown.getRGB(100, 75));

				component.setScaleImage(false);
				// Without scaling, the preferred size is the image's own size.
				assertEquals(new Dimension(400, 100), component.getPreferredSize());
				final BufferedImage natural = ImageUtil.componentToImage(component);
				// At natural size the image is wider than the component, so it overhangs the left
				// edge by 100 pixels and fills the whole height.
				assertEquals(new Rectangle(-100, 0, 400, 100), component.getDisplayRectangle());
				assertEquals(Color.RED.getRGB(), natural.getRGB(0, 0));
				assertEquals(Color.RED.getRGB(), natural.getRGB(200, 99));
			});
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}
}
