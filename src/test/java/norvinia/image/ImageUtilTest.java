/*
 * Checks ImageUtil's colour conversion, its conversions between pixel arrays and images, drawing,
 * and round trips through files and bytes. It also covers GIF animation reading, cursor loading
 * and component rendering. Most tests build images from int pixel arrays, via createImage or
 * literals, and compare them back with compareImages. The animation test writes its own
 * three-frame GIF with ImageIO so the delays are known in advance. The component test shows a
 * frame and disposes it on the event thread.
 */
package norvinia.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImageUtilTest
{
	@TempDir
	Path tempDir;

	/**
	 * Builds an 8 x 6 image whose pixels cycle through three colours in row-major order, so pixel
	 * i gets colors[i % 3]. Every call yields the same pixels, which the tests compare against.
	 */
	private static BufferedImage createImage()
	{
		final int[] colors = { 0xFF8000, 0x0000FF, 0xFFFFFF };
		final int[] pixels = new int[8 * 6];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = colors[i % 3];
		return ImageUtil.pixelArrayToImage(pixels, 8, 6);
	}

	@Test
	public void rgbToHclAndBack()
	{
		final ImageUtil.HCL hcl = ImageUtil.rgbToHcl(255, 0, 128);
		assertEquals(329.9, hcl.hue, 0.05);
		assertEquals(1.0, hcl.chroma, 1e-9);
		assertEquals(0.5, hcl.lightness, 0.01);
		// The decimal mark may be a dot or a comma, depending on the default locale.
		assertTrue(hcl.toString().matches("\\(hue=329[.,]9, chroma=1[.,]00, lightness=0[.,]50\\)"), hcl.toString());

		final ImageUtil.RGB rgb = ImageUtil.hclToRgb(hcl);
		assertEquals(255, rgb.red);
		assertEquals(0, rgb.green);
		// Blue may be off by one after the round trip.
		assertEquals(128, rgb.blue, 1);
		assertEquals("(255, 0, " + rgb.blue + ")", rgb.toString());

		final ImageUtil.HCL grey = ImageUtil.rgbToHcl(51, 51, 51);
		// A grey has no hue, so hue is HUE_UNDEFINED and chroma is 0; converting back still gives
		// 51 within one.
		assertEquals(ImageUtil.HUE_UNDEFINED, grey.hue);
		assertEquals(0.0, grey.chroma);
		assertEquals(51, ImageUtil.hclToRgb(grey).green, 1);
	}

	@Test
	public void pixelArrayToImageAndBackAndCompareImages()
	{
		final int[] pixels = { 0xFF0000, 0x00FF00, 0x0000FF, 0x123456, 0xFFFFFF, 0x000000 };
		final BufferedImage image = ImageUtil.pixelArrayToImage(pixels, 3, 2);
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		// getRGB also returns alpha bits, so they are masked off; (0, 1) is the first pixel of the
		// second row, index 3.
		assertEquals(0x123456, image.getRGB(0, 1) & 0xFFFFFF);

		final int[] back = ImageUtil.imageToPixelArray(image);
		for (int i = 0; i < pixels.length; i++)
			assertTrue(ImageUtil.rgbEquals(pixels[i], back[i]), "pixel " + i);

		assertTrue(ImageUtil.compareImages(image, ImageUtil.pixelArrayToImage(back, 3, 2)));
		back[4] = 0xFFFFFE;
		// Changing one pixel by a single unit is enough to make the images differ.
		assertFalse(ImageUtil.compareImages(image, ImageUtil.pixelArrayToImage(back, 3, 2)));
		// The same six pixels laid out as 2 x 3 also differ, so the size counts.
		assertFalse(ImageUtil.compareImages(image, ImageUtil.pixelArrayToImage(back, 2, 3)));
	}

	@Test
	public void drawSquareAndGetSubImage()
	{
		final int[] pixels = new int[5 * 4];
		// Draws only the outline of a 3 x 3 square at (1, 1) in a 5-wide array, with value 7; the
		// centre at index 12 stays 0.
		ImageUtil.drawSquare(pixels, 5, 1, 1, 3, 3, 7);
		assertArrayEquals(new int[] {
				0, 0, 0, 0, 0,
				0, 7, 7, 7, 0,
				0, 7, 0, 7, 0,
				0, 7, 7, 7, 0 }, pixels);

		// Index 8 is row 1, column 3 (1 * 5 + 3).
		pixels[8] = 9;
		// The 2 x 2 block from x = 2, y = 1 reads row 1, columns 2 and 3 (7, 9), then row 2,
		// columns 2 and 3 (0, 7).
		assertArrayEquals(new int[] { 7, 9, 0, 7 }, ImageUtil.getSubImage(pixels, 5, 2, 1, 2, 2));
	}

	@Test
	public void saveToAndLoadFromFileAndBytes()
	{
		final BufferedImage image = createImage();
		final String fileName = tempDir.resolve("image.gif").toString();

		ImageUtil.saveToFile(image, fileName);
		assertTrue(ImageUtil.compareImages(image, ImageUtil.loadFromFile(fileName)));

		final byte[] bytes = ImageUtil.imageToByte(image, "png");
		// Byte 1 of a PNG file is 'P', part of its signature.
		assertEquals('P', bytes[1]);
		assertTrue(ImageUtil.compareImages(image, ImageUtil.imageFromBytes(bytes)));
	}

	@Test
	public void getAnimationData() throws Exception
	{
		final File file = tempDir.resolve("animation.gif").toFile();
		// GIF delays are stored in hundredths of a second; the last frame has none.
		final int[] delaysInHundredths = { 10, 25, 0 };
		final ImageWriter writer = ImageIO.getImageWritersBySuffix("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
		{
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int delay : delaysInHundredths)
			{
				final BufferedImage frameImage = createImage();
				final IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frameImage), null);
				final String format = metadata.getNativeMetadataFormatName();
				final IIOMetadataNode root = new IIOMetadataNode(format);
				final IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
				control.setAttribute("disposalMethod", "none");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				control.setAttribute("delayTime", "" + delay);
				control.setAttribute("transparentColorIndex", "0");
				root.appendChild(control);
				metadata.mergeTree(format, root);
				writer.writeToSequence(new IIOImage(frameImage, null, metadata), null);
			}
			writer.endWriteSequence();
		}
		writer.dispose();

		final ImageUtil.AnimationData data = ImageUtil.getAnimationData(file.getPath());
		assertEquals(3, data.numberOfImages);
		// Delays come back in milliseconds, so 10 becomes 100 and 25 becomes 250. The zero delay
		// is replaced by DEFAULT_DELAY and flagged in delayBugFound, and the length is the sum of
		// all three.
		assertArrayEquals(new int[] { 100, 250, ImageUtil.DEFAULT_DELAY }, data.delays);
		assertEquals(350 + ImageUtil.DEFAULT_DELAY, data.length);
		assertTrue(data.delayBugFound);
		for (int i = 0; i < 3; i++)
			assertTrue(ImageUtil.compareImages(createImage(), (BufferedImage)data.images[i]), "image " + i);

		// No open descriptor of this process may still point at the GIF, so getAnimationData must
		// have closed it; reading /proc ties this check to Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalFile().equals(file.getCanonicalFile()), "file still open");
	}

	@Test
	public void loadCursor() throws Exception
	{
		final File file = tempDir.resolve("hand.png").toFile();
		ImageIO.write(createImage(), "png", file);

		final Cursor cursor = ImageUtil.loadCursor(file.getPath());
		assertNotNull(cursor);
		assertEquals(Cursor.CUSTOM_CURSOR, cursor.getType());
		// The cursor is named after the file, without folder or extension.
		assertEquals("hand", cursor.getName());
	}

	@Test
	public void componentToImage() throws Exception
	{
		final JFrame[] frame = new JFrame[1];
		try
		{
			final BufferedImage[] images = new BufferedImage[2];
			SwingUtilities.invokeAndWait(() -> {
				frame[0] = new JFrame("componentToImage");
				final JPanel panel = new JPanel(null);
				panel.setBackground(Color.RED);
				final JPanel child = new JPanel();
				child.setBackground(Color.BLUE);
				// The child covers x 5 to 14 and y 6 to 9 of the 30 x 20 panel.
				child.setBounds(5, 6, 10, 4);
				panel.add(child);
				frame[0].setUndecorated(true);
				frame[0].setContentPane(panel);
				frame[0].setBounds(50, 50, 30, 20);
				frame[0].setVisible(true);

				// Both captures are taken on the event thread right after setVisible, within the
				// same runnable.
				images[0] = ImageUtil.componentToImage(panel);
				// The rectangle selects exactly the child, so this image is 10 x 4 and entirely
				// blue.
				images[1] = ImageUtil.componentToImage(panel, new Rectangle(5, 6, 10, 4));
			});

			assertEquals(30, images[0].getWidth());
			assertEquals(20, images[0].getHeight());
			assertEquals(Color.RED.getRGB(), images[0].getRGB(0, 0));
			assertEquals(Color.BLUE.getRGB(), images[0].getRGB(5, 6));
			// (15, 10) lies just past the child's right and bottom edges, so it is red again.
			assertEquals(Color.RED.getRGB(), images[0].getRGB(15, 10));

			assertEquals(10, images[1].getWidth());
			assertEquals(4, images[1].getHeight());
			for (int y = 0; y < 4; y++)
				for (int x = 0; x < 10; x++)
					assertEquals(Color.BLUE.getRGB(), images[1].getRGB(x, y));
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}
}
