/*
 * Swing component that draws one BufferedImage centered in its area, either scaled to fit while
 * keeping the aspect ratio, or at its natural size. The constructor and both setters go through
 * update, which sets the preferred size and then revalidates and repaints. paint records the
 * rectangle last drawn in displayRectangle.
 */
package norvinia.image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class SimpleImageJComponent extends JComponent
{
	private static final long serialVersionUID = -2450306462794033305L;

	private BufferedImage bufferedImage;
	private boolean scaleImage = true;
	/**
	 * Stays null until paint has run with an image set.
	 */
	private Rectangle displayRectangle;
	
	public SimpleImageJComponent()
	{
	}
	
	public SimpleImageJComponent(String fileName)
	{
		bufferedImage = ImageUtil.loadFromFile(fileName);
		update();
	}
	
	@Override
	public void paint(Graphics graphics)
	{
		if (bufferedImage == null)
			return;
	
		int widthMinus1 = getWidth() - 1;
		int heightMinus1 = getHeight() - 1;
		int imageWidth = bufferedImage.getWidth();
		int imageHeight = bufferedImage.getHeight();
	
		float ratio;
		if (scaleImage)
		{
			// Fits the height first, then shrinks to fit the width if needed. Example: a 201x101
			// component gives limits 200x100; a 400x100 image first gets ratio 1, which is too
			// wide, so the ratio becomes 0.5, drawing 200x50 at (0, 25).
			ratio = (float)heightMinus1 / imageHeight;
			
			if (ratio * imageWidth > widthMinus1)
				ratio = (float)widthMinus1 / imageWidth;
		}
		else
		{
			ratio = 1;
		}
	
		int scaledWidth = (int)(ratio * imageWidth);
		int scaledHeight = (int)(ratio * imageHeight);
	
		int x = (widthMinus1 - scaledWidth) / 2;
		int y = (heightMinus1 - scaledHeight) / 2;
	
		displayRectangle = new Rectangle(x, y, scaledWidth, scaledHeight);
		
		paintAt(graphics, x, y, scaledWidth, scaledHeight);
	}
	
	/**
	 * Passes a null observer, so an image that is not fully loaded triggers no automatic repaint.
	 */
	public void paintAt(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.drawImage(bufferedImage, x, y, w, h, null);
	}
	
	public int getBufferedImageWidth()
	{
		// Requires an image to be set; otherwise this dereferences null.
		return bufferedImage.getWidth();
	}

	public int getBufferedImageHeight()
	{
		return bufferedImage.getHeight();
	}

	// Rectangle where image is displayed.
	public Rectangle getDisplayRectangle()
	{
		return displayRectangle;
	}

	private void update()
	{
		// When scaling, the 1x1 preferred size leaves the size to the layout manager, and paint
		// fits the image into whatever size it gets.
		if (scaleImage)
		{
			// Set size to 1.
			Dimension preferredDimension = new Dimension(1, 1);
			setPreferredSize(preferredDimension);
		}
		else
		{
			if (bufferedImage != null)
				setPreferredSize(new Dimension(bufferedImage.getWidth(), bufferedImage.getHeight()));
		}

		revalidate();
		repaint();
	}
	
	public Image getBufferedImage()
	{
		return bufferedImage;
	}
	
	public void setBufferedImage(BufferedImage bufferedImage)
	{
		this.bufferedImage = bufferedImage;
		update();
	}

	public boolean getScaleImage()
	{
		return scaleImage;
	}
	
	// Scale to the fit component.
	public void setScaleImage(boolean scaleImage)
	{
		this.scaleImage = scaleImage;
		update();
	}
}
