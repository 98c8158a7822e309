/*
 * Static helpers for packed 0xRRGGBB colors, a hue/chroma/lightness (HCL) color model, int pixel
 * arrays, ImageIO encoding and decoding, animated GIF frame and delay reading, custom cursors and
 * component snapshots. Pixel arrays are row-major, with pixel (x, y) at index y * width + x.
 * imageToPixelArray produces such arrays, and pixelArrayToImage, drawSquare and getSubImage
 * consume them. rgbToHcl and hclToRgb convert between RGB and HCL, using HUE_UNDEFINED for grays.
 * Checked I/O exceptions are rethrown wrapped in RuntimeException.
 */
package norvinia.image;

import norvinia.FileUtil;
import norvinia.StringUtil;
import norvinia.Util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

public class ImageUtil
{
	/**
	 * Callers must keep each channel in 0..255, because the shifted values are added without
	 * masking. For example (255, 128, 0) gives 0xFF8000.
	 */
	public static int rgbToInt(int red, int green, int blue)
	{
		return (red << 16) + (green << 8) + blue;
	}

	/**
	 * Only the three-argument constructor checks ranges; the no-argument constructor and direct
	 * field writes do not.
	 */
	public static class RGB
	{
		public int red;
		public int green;
		public int blue;
		
		public RGB()
		{
		}
		
		public RGB(int red, int green, int blue)
		{
			this.red = red;
			this.green = green;
			this.blue = blue;
		
			// These checks are what make hclToRgb throw when its computed channels leave 0..255.
			if (this.red < 0 || this.red > 255)
				throw new RuntimeException("red < 0 || red > 255 " + this.red);
		
			if (this.green < 0 || this.green > 255)
				throw new RuntimeException("green < 0 || green > 255 " + this.green);
				
			if (this.blue < 0 || this.blue > 255)
				throw new RuntimeException("blue < 0 || blue > 255 " + this.blue);
		}

		public String toString()
		{
			return "(" + red + ", " + green + ", " + blue + ")";
		}
	}

	/**
	 * Takes bits 16-23, 8-15 and 0-7 and ignores the alpha byte, so 0xFF336699 gives (51, 102,
	 * 153). The masks keep every channel in 0..255 even though the unchecked constructor is used.
	 */
	public static RGB intToRgb(int color)
	{
		RGB rgb = new RGB();
	
		rgb.red = (color >> 16) & 0xff;
		rgb.green = (color >> 8) & 0xff;
		rgb.blue = color & 0xff;
		
		return rgb;
	}

	// -----------------------------------------------------------------------------
	// HCL color. 

	private static DecimalFormat decimalFormat1_2 = new DecimalFormat("0.00");
	/**
	 * Used only by HCL.toString: hue is padded to three integer digits with one decimal (12.0
	 * prints as "012.0"); chroma and lightness get two decimals.
	 */
	private static DecimalFormat decimalFormat3_1 = new DecimalFormat("000.0");
	
	/**
	 * rgbToHcl fills it with chroma as max minus min of the normalized channels and lightness as
	 * their midpoint.
	 */
	public static class HCL
	{
		// [0, 360] 
		//   h = 0 is red
		//   h = 120 is green
		//   h = 240 is blue
		// To  get saturation hue must be defined.
		public double hue;
	
		// [0, 1] 
		//   Amount of saturation.
		public double chroma;
	
		//   0 - black
		// 0.5 - full color
		//   1 - white
	
		public double lightness;
		
		public String toString()
		{
			return "(hue=" + decimalFormat3_1.format(hue) + ", chroma=" + decimalFormat1_2.format(chroma) + ", lightness=" + decimalFormat1_2.format(lightness) + ")";
		}
	}
	
	/**
	 * -1 lies outside 0..360, so hclToRgb can tell this marker apart from a real hue.
	 */
	public static final double HUE_UNDEFINED = -1;

	/**
	 * Worked example: (255, 128, 0) normalizes to (1, 0.502, 0), giving chroma 1 and lightness
	 * 0.5. Red is the max, so h = 0.502 / 1 and hue is about 30.1.
	 */
	public static HCL rgbToHcl(int r, int g, int b)
	{
		HCL hcl = new HCL();

		// [0 .. 255] to [0 .. 1]
		double rnd = (double)r / 255;
		double gnd = (double)g / 255;
		double bnd = (double)b / 255;

		double max = Math.max(rnd, Math.max(gnd, bnd));
		double min = Math.min(rnd, Math.min(gnd, bnd));

		hcl.chroma = max - min;
		
		hcl.lightness = (max + min) * 0.5;

		// Chroma is exactly zero only when all three inputs are equal, because equal ints divide
		// to identical doubles.
		if (hcl.chroma == 0)
		{
			hcl.hue = HUE_UNDEFINED;
			return hcl; // done, hue undefined (color is a pure shade of black or white)
		}

		double h;

		// The checks run red, then green. On a tie for the maximum, the earlier channel decides
		// the sextant.
		if (max == rnd)
		{
			h = (gnd - bnd) / hcl.chroma;
			// Java's % keeps the sign of the dividend. For (255, 0, 128), h is about -0.502, and
			// the +360 below turns -30.1 into 329.9.
			h = h % 6;
		}
		else
		if (max == gnd)
		{
			h = (bnd - rnd) / hcl.chroma + 2;
		}
		else // max == bnd
		{
			h = (rnd - gnd) / hcl.chroma + 4;
		}

		// h % 6 may be negative
		hcl.hue = (h * 60 + 360) % 360;

		return hcl;
	}
	
	/**
	 * Validates the fields, then places chroma, x and 0 on the three channels according to the
	 * 60-degree sextant. Next it adds m so the channels average to the requested lightness, and
	 * finally scales to 0..255 by truncation. Example: hue 30, chroma 1, lightness 0.5 gives h2
	 * 0.5, x 0.5, m 0, which becomes (255, 127, 0).
	 */
	public static RGB hclToRgb(HCL hcl)
	{
		if (hcl.hue != HUE_UNDEFINED && (hcl.hue < 0 || hcl.hue > 360))
			throw new RuntimeException("hcl.hue < 0.0D || hcl.hue > 360.0D   " + hcl.hue);
			
		if (hcl.chroma < 0 || hcl.chroma > 1)
			throw new RuntimeException("hcl.chroma < 0.0D || hcl.chroma > 1.0D   " + hcl.chroma);
			
		if (hcl.lightness < 0 || hcl.lightness > 1)
			throw new RuntimeException("hcl.lightness < 0.0D || hcl.lightness > 1.0D   " + hcl.lightness);

		double rnd;
		double gnd;
		double bnd;

		// With no hue, all three channels come only from m, giving a gray. For example, chroma 0
		// and lightness 0.5 yields (127, 127, 127).
		if (hcl.hue == HUE_UNDEFINED)
		{
			rnd = 0;
			gnd = 0;
			bnd = 0;
		}
		else
		{
			// [0 .. 360] to [0 .. 6]; 360 is the same hue as 0
			double h2 = hcl.hue / 60;

			// x is the middle channel, which rises and falls linearly across each sextant and
			// reaches chroma at odd boundaries.
			double x = hcl.chroma * (1.0D - Math.abs(h2 % 2 - 1));

			if (h2 < 0)
				throw new RuntimeException("Wrong hue " + hcl.hue);
			else
			if (h2 < 1)
			{
				rnd = hcl.chroma;
				gnd = x;
				bnd = 0;
			}
			else
			if (h2 < 2)
			{
				rnd = x;
				gnd = hcl.chroma;
				bnd = 0;
			}
			else
			if (h2 < 3)
			{
				rnd = 0;
				gnd = hcl.chroma;
				bnd = x;
			}
			else
			if (h2 < 4)
			{
				rnd = 0;
				gnd = x;
				bnd = hcl.chroma;
			}
			else
			if (h2 < 5)
			{
				rnd = x;
				gnd = 0;
				bnd = hcl.chroma;
			}
			else
			if (h2 <= 6)
			{
				rnd = hcl.chroma;
				gnd = 0;
				bnd = x;
			}
			else
			{
				throw new RuntimeException("Wrong hue " + hcl.hue);
			}
		}

		// m is the smallest channel. If chroma is more than twice the lightness, m is negative
		// enough that some channel falls below 0 and the RGB constructor throws.
		double m = hcl.lightness - hcl.chroma * 0.5;

		// Only the upper end is clamped, which absorbs results slightly above 255 when lightness
		// is near 1.
		int r = Math.min((int)((rnd + m) * 255), 255);
		int g = Math.min((int)((gnd + m) * 255), 255);
		int b = Math.min((int)((bnd + m) * 255), 255);

		return new RGB(r, g, b);
	}

	// Ignore alpha.
	public static boolean rgbEquals(int avalue, int bvalue)
	{
		// Keeping the low 24 bits makes 0xFF102030 and 0x00102030 compare equal.
		int avalue2 = avalue & 0x00ffffff;
		int bvalue2 = bvalue & 0x00ffffff;
					
		return avalue2 == bvalue2;
	}
	
	public static boolean compareImages(BufferedImage bufferedImage1, BufferedImage bufferedImage2)
	{
		// Comparing sizes first avoids grabbing pixels from images that cannot match.
		if (bufferedImage1.getWidth() != bufferedImage2.getWidth())
			return false;
	
		if (bufferedImage1.getHeight() != bufferedImage2.getHeight())
			return false;
	
		// PixelGrabber returns default-model ARGB ints, so unlike rgbEquals this comparison also
		// counts alpha.
		int[] pixels1 = ImageUtil.imageToPixelArray(bufferedImage1);
		int[] pixels2 = ImageUtil.imageToPixelArray(bufferedImage2);
		
		return Arrays.equals(pixels1, pixels2);
	}
	
	/**
	 * Gets Image and converts it to int array
	 * @param image java Image
	 * @return array with int pixels 
	 */
	public static int[] imageToPixelArray(BufferedImage image)
	{
		int x = 0;      
		int y = 0;
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		// The offset is 0 and the scansize is w, so rows are packed back to back in the row-major
		// layout the other helpers expect.
		PixelGrabber pg = new PixelGrabber(image, x, y, w, h, pixels, 0, w);
	
		try {
			// Blocks until all pixels are delivered. Interruption is turned into an unchecked
			// exception.
			pg.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			throw new RuntimeException(e);
		}
		// The ABORT status bit marks a grab that did not complete, and its array contents cannot
		// be relied on.
		if ((pg.getStatus() & ImageObserver.ABORT) != 0)
		{
			System.err.println("Image fetch aborted or failed");
			throw new RuntimeException("image fetch aborted or failed");
		}
		
		return pixels;
	}

	/**
	 * A TYPE_INT_RGB raster takes one sample per band in setPixels, so each packed pixel is split
	 * into three ints and alpha is dropped. The array needs at least width * height entries.
	 */
	public static BufferedImage pixelArrayToImage(int[] pixels, int width, int height)
	{
		int[] rgbs = new int[pixels.length * 3];
		int i = 0;
		
		for (int index = 0; index < pixels.length; index++)
		{
			RGB rgb = intToRgb(pixels[index]);
			rgbs[i++] = rgb.red;
			rgbs[i++] = rgb.green;
			rgbs[i++] = rgb.blue;
		}
	
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.getRaster().setPixels(0, 0, width, height, rgbs);
		return image;
	}

	/**
	 * delays are in milliseconds, and length is their sum. An entry of images stays null when that
	 * frame failed to decode.
	 */
	public static class AnimationData
	{
		public int numberOfImages;
		public int[] delays;
		public int length;
		public boolean delayBugFound;
		public Image[] images;
		
		public String toString()
		{
			return "numberOfImages: " + numberOfImages + ", length: " + length + ", delayBugFound: " + delayBugFound + ", delays: " + Arrays.toString(delays);
		}
	};

	/**
	 * In milliseconds; it replaces delays that decode as zero or less.
	 */
	public static final int DEFAULT_DELAY = 75;

	/**
	 * Uses the first ImageIO reader registered for the GIF suffix, counts the frames, then for
	 * each frame decodes the image and takes its delay from the metadata tree. The reader and
	 * stream are opened here and released in the finally block.
	 */
	public static AnimationData getAnimationData(String fileName)
	{
		ImageReader r = null;
		ImageInputStream in = null;
		try {
			Iterator<ImageReader> iterator = ImageIO.getImageReadersBySuffix("GIF");
			r = iterator.next();
			in = ImageIO.createImageInputStream(new File(fileName));
			// createImageInputStream gives null rather than throwing, so a missing file is
			// reported separately from other failures.
			if (in == null)
			{
				if (!FileUtil.exists(fileName))
					throw new RuntimeException("The file \"" + fileName + "\" doesn't exist");
				
				throw new RuntimeException("in == null for file \"" + fileName + "\"");
			}
			r.setInput(in);
			// Passing true makes the reader scan the whole stream to count frames.
			int numberOfImages = r.getNumImages(true);
			int minIndex = r.getMinIndex();

			if (minIndex != 0)
				System.out.println("minIndex: " + minIndex);

	
			// The native format name is read from frame 0 and reused to request every frame's
			// tree.
			final String format = r.getImageMetadata(0).getNativeMetadataFormatName();
		
			boolean delayBugFound = false;
			
			int[] delays = new int[numberOfImages];
			int length = 0;
					
			Image[] images = new Image[numberOfImages];
					
			for (int i = 0; i < numberOfImages; i++)
			{
				// Gets the metadata for image i.
				IIOMetadata metaData = r.getImageMetadata(i); 
		
				// The metadata is returned as an xml tree. 
				IIOMetadataNode node = (IIOMetadataNode)metaData.getAsTree(format);
			
				// A frame that fails to decode is logged and skipped, but its delay is still read
				// from metadata.
				try {
					images[i] = r.read(i);
				}
				catch (IIOException e)
				{
					String additionalInfo = e.getMessage() != null ? ": " + e.getMessage() : "";
					Util.printMessageWithSourceLine("IIOException" + additionalInfo);
				}
				catch  (ArrayIndexOutOfBoundsException e)
				{
					String additionalInfo = e.getMessage() != null ? ": " + e.getMessage() : "";
					Util.printMessageWithSourceLine("ArrayIndexOutOfBoundsException" + additionalInfo);
				}
		
				int l= node.getLength();
				for (int j= 0; j < l; j++)
				{
					Node child= node.item(j);
		
					// Only the first GraphicControlExtension child is used. delayTime is in
					// hundredths of a second, so "5" becomes 50 ms. Frames without this node keep
					// delay 0 and add nothing to length.
					if (child.getNodeName().equalsIgnoreCase("GraphicControlExtension"))
					{
						String delayString = ((IIOMetadataNode) child).getAttribute("delayTime");
						int delay = StringUtil.stringToInt(delayString) * 10;
						
						if (delay <= 0)
						{
							// The warning is printed once per file, even if several frames fall
							// back to DEFAULT_DELAY.
							if (!delayBugFound)
							{
								delayBugFound = true;
								Util.printMessageWithSourceLine("foundBug: Delay: " + delay + "  " + fileName);
							}
							
							delay = DEFAULT_DELAY;
						}
		
						delays[i] = delay;
						length += delay;
		
						// Stop cycle.
						break;
					}
				}
			}
	
			AnimationData animationData = new AnimationData();
			animationData.numberOfImages = numberOfImages;
			animationData.delayBugFound = delayBugFound;
			animationData.length = length;
			animationData.delays = delays;
			animationData.images = images;
			return animationData;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// The reader and the stream on the file are released on success and on failure.
			if (r != null)
				r.dispose();
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
		}
	}
	
	/**
	 * Defaults the format to gif.
	 */
	public static void saveToFile(BufferedImage image, String fileName)
	{
		saveToFile(image, fileName, "gif");
	}
	
	public static void saveToFile(BufferedImage image, String fileName, String fileFormat)
	{
		File file = new File(fileName);
		try {
			ImageIO.write(image, fileFormat, file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Defaults the format to gif.
	 */
	public static byte[] imageToByte(BufferedImage image)
	{
		return imageToByte(image, "gif");
	}
	
	public static byte[] imageToByte(BufferedImage image, String fileFormat)
	{
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ImageIO.write(image, fileFormat, byteArrayOutputStream);
			return byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	// Converting back
	public static BufferedImage imageFromBytes(byte[] imageData)
	{
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
			// ImageIO.read returns null instead of throwing when no registered reader recognizes
			// the bytes.
			return ImageIO.read(bais);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static BufferedImage loadFromFile(String fileName)
	{
		File file = new File(fileName);
		try {
			// As with the byte version, null means no reader recognized the file.
			return ImageIO.read(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Draws a one-pixel outline with corners (x, y) and (x + w - 1, y + h - 1). Example: width 10,
	 * x 2, y 1, w 3, h 2 sets top indices 12..14 and bottom indices 22..24. Nothing is
	 * bounds-checked, so the rectangle must lie inside the image.
	 */
	public static void drawSquare(int[] pixels, int width, int x, int y, int w, int h, int color)
	{
		for (int i = x; i < x + w; i++)
		{
			// Draw top line.
			pixels[y * width + i] = color;
			// Draw bottom line.
			pixels[(y + h - 1) * width + i] = color;
		}
	
		for (int j = y; j < y + h; j++)
		{
			// Draw left line.
			pixels[j * width + x] = color;
			// Draw right line.
			pixels[j * width + x + w - 1] = color;
		}
	}
	
	// Returns new array not just a reference to some other arrays.
	public static int[] getSubImage(int[] pixels, int width, int subX, int subY, int subWidth, int subHeight)
	{
		int[] subImage = new int[subWidth * subHeight];
	
		int i = 0;
		for (int y = subY; y < subY + subHeight; y++)
			for (int x = subX; x < subX + subWidth; x++)
				subImage[i++] = pixels[y * width + x];
	
		return subImage;
	}
	
	public static Cursor loadCursor(String fileName)
	{
		// The hot spot is the top-left corner, and the cursor name is the file name without its
		// extension.
		return loadCursor(fileName, new Point(0, 0), FileUtil.calculateFileNameNoExtension(fileName));
	}
	
	public static Cursor loadCursor(String fileName, Point hotSpot, String name)
	{
		Cursor cursor;
	
		try {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Image image = toolkit.createImage(fileName);
			cursor = toolkit.createCustomCursor(image , hotSpot, name);
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new RuntimeException(e);
		}
	
		return cursor;
	}
	
	public static BufferedImage componentToImage(Component component)
	{
		return componentToImage(component, null);
	}
	
	public static BufferedImage componentToImage(Component component, Rectangle bounds)
	{
		// The image matches the component's current size, so a component with zero width or height
		// makes this constructor throw.
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics g = image.getGraphics();
		// Painting starts with the component's own color and font set on the fresh graphics.
		g.setColor(component.getForeground());
		g.setFont(component.getFont());
		component.paintAll(g);
		if (bounds == null)
		{
			// Set component rectangle.
			bounds = new Rectangle(0, 0, component.getWidth(), component.getHeight());
		}
	
		// bounds must fit inside the component's size, otherwise getSubimage throws.
		return image.getSubimage(bounds.x, bounds.y, bounds.width, bounds.height);
	}
}
