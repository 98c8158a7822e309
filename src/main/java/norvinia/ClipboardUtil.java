/*
 * Reads and writes text, HTML, images and file lists on the system clipboard through AWT data
 * flavors. Each read asks the clipboard for one flavor and returns null when that content is
 * absent, has another type, or the clipboard cannot be opened, so callers test for null rather
 * than catch. Images are written through a small Transferable that offers only the image flavor.
 */
package norvinia;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class ClipboardUtil {

	public static boolean isTextAvailable() {
		return isFlavorAvailable(DataFlavor.stringFlavor);
	}

	public static boolean isHtmlAvailable() {
		return isFlavorAvailable(DataFlavor.allHtmlFlavor);
	}

	public static boolean isImageAvailable() {
		return isFlavorAvailable(DataFlavor.imageFlavor);
	}

	public static boolean isFilesAvailable() {
		return isFlavorAvailable(DataFlavor.javaFileListFlavor);
	}


	public static String readTextFromClipboard() {
		Object transferData = readTransferDataFromClipboard(DataFlavor.stringFlavor);
		if (!(transferData instanceof String))
			return null;
		return (String)transferData;
	}

	public static void writeTextToClipboard(String text) {
		if (text == null)
			throw new NullPointerException("text == null");

		// Nul karakters vervangen door spaties.
		text = text.replace('\0', ' ');

		writeTransferDataToClipboard(new StringSelection(text));
	}


	public static String readHtmlFromClipboard() {
		Object transferData = readTransferDataFromClipboard(DataFlavor.allHtmlFlavor);
		if (!(transferData instanceof String))
			return null;
		return (String)transferData;
	}


	@SuppressWarnings("unchecked")
	public static List<File> readFilesFromClipboard() {
		Object transferData = readTransferDataFromClipboard(DataFlavor.javaFileListFlavor);
		if (!(transferData instanceof List<?>))
			return null;
		return (List<File>)transferData;
	}

	public static BufferedImage readImageFromClipboard() {
		Object transferData = readTransferDataFromClipboard(DataFlavor.imageFlavor);
		// An image delivered as some other Image subclass gives null here rather than being
		// converted.
		if (!(transferData instanceof BufferedImage))
			return null;
		return (BufferedImage)transferData;
	}


	/**
	 * Wraps an Image for the clipboard. It answers only for imageFlavor and throws
	 * UnsupportedFlavorException for any other flavor.
	 */
	private static class ImageSelection implements Transferable {

		private Image image;

		public ImageSelection(Image image) {
			this.image = image;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {DataFlavor.imageFlavor};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (!DataFlavor.imageFlavor.equals(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return image;
		}
	}

	public static void writeImageToClipboard(BufferedImage image) {
		writeTransferDataToClipboard(new ImageSelection(image));
	}



	/**
	 * Only an IllegalStateException with the exact message "cannot open system clipboard" becomes
	 * false; any other one is rethrown to the caller.
	 */
	private static boolean isFlavorAvailable(DataFlavor flavor) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();

		boolean flavorIsAvailable;
		try {
			flavorIsAvailable = clipboard.isDataFlavorAvailable(flavor);
		} catch (IllegalStateException e) {
			if (e.getMessage().equals("cannot open system clipboard"))
				flavorIsAvailable = false;
			else
				throw e;
		}
		return flavorIsAvailable;
	}

	private static Object readTransferDataFromClipboard(DataFlavor dataFlavor) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();

		Object transferData;
		try {
			// Unsupported flavors and IOException also map to null, so a null result does not tell
			// the possible causes apart.
			Transferable t = clipboard.getContents(null);
			transferData = t.getTransferData(dataFlavor);
		} catch (IllegalStateException e) {
			if (e.getMessage().equals("cannot open system clipboard"))
				transferData = null;
			else
				throw e;
		} catch (UnsupportedFlavorException e) {
			transferData = null;
		} catch (IOException e) {
			transferData = null;			
		}

		return transferData;
	}

	private static void writeTransferDataToClipboard(Transferable transferable) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();
		// A null owner means this code is not notified when another program later replaces the
		// contents.
		clipboard.setContents(transferable, null);
	}

}
