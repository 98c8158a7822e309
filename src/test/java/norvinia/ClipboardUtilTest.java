/*
 * Exercises ClipboardUtil against the real system clipboard. Each test first puts content there,
 * either through ClipboardUtil's own writers or through a hand-built Transferable. It then checks
 * the matching availability test and reader, and that other kinds of content read as absent. All
 * tests share the one system clipboard, so each overwrites it before reading.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ClipboardUtilTest
{
	/**
	 * Puts a Transferable offering at most one flavor on the clipboard; a null flavor makes it
	 * offer none, which the empty-clipboard test relies on.
	 */
	private static void setClipboardContents(final DataFlavor flavor, final Object data)
	{
		final Transferable transferable = new Transferable()
		{
			@Override
			public DataFlavor[] getTransferDataFlavors()
			{
				return flavor == null ? new DataFlavor[0] : new DataFlavor[] { flavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor dataFlavor)
			{
				// For a null flavor this is always false, since no DataFlavor equals null.
				return dataFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException
			{
				if (!dataFlavor.equals(flavor))
					throw new UnsupportedFlavorException(dataFlavor);
				return data;
			}
		};
		// A null owner means nothing is told when the content is later replaced by the next test.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
	}

	@Test
	public void textWithNulCharacters()
	{
		ClipboardUtil.writeTextToClipboard("a\0b\0c");

		assertTrue(ClipboardUtil.isTextAvailable());
		// Each NUL character comes back as a space.
		assertEquals("a b c", ClipboardUtil.readTextFromClipboard());
		assertFalse(ClipboardUtil.isImageAvailable());
		assertNull(ClipboardUtil.readImageFromClipboard());
	}

	@Test
	public void html()
	{
		setClipboardContents(DataFlavor.allHtmlFlavor, "<b>bold</b>");

		assertTrue(ClipboardUtil.isHtmlAvailable());
		assertEquals("<b>bold</b>", ClipboardUtil.readHtmlFromClipboard());
	}

	@Test
	public void image()
	{
		final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xFF8000);
		ClipboardUtil.writeImageToClipboard(image);

		assertTrue(ClipboardUtil.isImageAvailable());
		// assertSame expects the very object that was written, not a copy.
		assertSame(image, ClipboardUtil.readImageFromClipboard());
		assertFalse(ClipboardUtil.isTextAvailable());
		assertNull(ClipboardUtil.readTextFromClipboard());
	}

	@Test
	public void files()
	{
		// The second name contains a space; the list read back must still equal this one element
		// by element.
		final List<File> files = Arrays.asList(new File("/tmp/a.txt"), new File("/tmp/b c.png"));
		setClipboardContents(DataFlavor.javaFileListFlavor, files);

		assertTrue(ClipboardUtil.isFilesAvailable());
		assertEquals(files, ClipboardUtil.readFilesFromClipboard());
	}

	@Test
	public void emptyClipboardReadsNull()
	{
		setClipboardContents(null, null);

		assertFalse(ClipboardUtil.isTextAvailable());
		assertFalse(ClipboardUtil.isHtmlAvailable());
		assertFalse(ClipboardUtil.isImageAvailable());
		assertFalse(ClipboardUtil.isFilesAvailable());
		assertNull(ClipboardUtil.readTextFromClipboard());
		assertNull(ClipboardUtil.readHtmlFromClipboard());
		assertNull(ClipboardUtil.readImageFromClipboard());
		assertNull(ClipboardUtil.readFilesFromClipboard());
	}
}
