package norvinia.ui.other;

import norvinia.ReflectionUtil;
import norvinia.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class GUIUtil {

	/**
	 * Folder the file and directory choosers start in when they are given no name.
	 */
	public static String defaultSelectAFileOrDirectoryPath = "";

	/**
	 * Sets the WM_CLASS name that Linux desktops show for the application's windows. Does nothing
	 * on other systems, without a display or when the toolkit does not allow it; it never throws.
	 */
	public static void setLinuxApplicationName(String applicationName) {
		try {
			if (!Util.isLinuxOS() || GraphicsEnvironment.isHeadless())
				return;
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Class<?> toolkitClass = toolkit.getClass();
			if (!toolkitClass.getName().equals("sun.awt.X11.XToolkit"))
				return;
			ReflectionUtil.openPackageForModuleAccess(toolkitClass, GUIUtil.class);
			Field field = toolkitClass.getDeclaredField("awtAppClassName");
			field.setAccessible(true);
			field.set(null, applicationName);
		} catch (Throwable t) {
			System.out.println("Could not set the Linux application name: " + t);
		}
	}

	public static void packAndCenterOnScreen(Window window) {
		window.pack();
		centerOnScreen(window);
	}

	/**
	 * Centers the window on its owner, or on the screen when it has no showing owner.
	 */
	public static void centerOnParent(Window window) {
		Window owner = window.getOwner();
		if (owner == null || !owner.isShowing()) {
			centerOnScreen(window);
			return;
		}
		window.setLocationRelativeTo(owner);
	}

	private static void centerOnScreen(Window window) {
		Dimension screenSize = getScreenSize();
		int x = Math.max(0, (screenSize.width - window.getWidth()) / 2);
		int y = Math.max(0, (screenSize.height - window.getHeight()) / 2);
		window.setLocation(x, y);
	}

	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/**
	 * Null when no window of this application has the focus.
	 */
	public static Window getFocusedWindow() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
	}

	public static boolean inFullScreenMode() {
		if (GraphicsEnvironment.isHeadless())
			return false;
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		return device.getFullScreenWindow() != null;
	}

	public static void cancelFullScreen() {
		if (GraphicsEnvironment.isHeadless())
			return;
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (device.getFullScreenWindow() != null)
			device.setFullScreenWindow(null);
	}

	/**
	 * Runs at once when called on the event thread, else later on it.
	 */
	public static void runInEventThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Runs on the event thread and returns when done. An exception thrown by the runnable is
	 * thrown here, wrapped when it is checked.
	 */
	public static void runInEventThreadAndWait(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void showErrorMessage(final String message) {
		runInEventThreadAndWait(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(getFocusedWindow(), message, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Opens a modal file chooser. The pattern is a file name to start with, or a folder, or a name
	 * with * and ? wildcards (for example "/data/*.txt") that filters the files shown. With
	 * mustExist the chooser asks again until an existing file is chosen.
	 * @return The absolute file name, or null when cancelled.
	 */
	public static String selectAFile(final String fileNamePattern, final boolean mustExist, final String title) {
		final String[] result = new String[1];
		runInEventThreadAndWait(new Runnable() {
			@Override
			public void run() {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle(title);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				String start = fileNamePattern;
				if (start == null || start.length() == 0)
					start = defaultSelectAFileOrDirectoryPath;
				if (start != null && start.length() > 0) {
					File startFile = new File(start).getAbsoluteFile();
					if (startFile.isDirectory()) {
						chooser.setCurrentDirectory(startFile);
					} else {
						final String name = startFile.getName();
						if (startFile.getParentFile() != null)
							chooser.setCurrentDirectory(startFile.getParentFile());
						if (name.contains("*") || name.contains("?")) {
							final String regex = wildcardToRegex(name);
							FileFilter fileFilter = new FileFilter() {
								@Override
								public boolean accept(File file) {
									return file.isDirectory() || file.getName().matches(regex);
								}

								@Override
								public String getDescription() {
									return name;
								}
							};
							chooser.addChoosableFileFilter(fileFilter);
							chooser.setFileFilter(fileFilter);
						} else {
							chooser.setSelectedFile(startFile);
						}
					}
				}

				while (true) {
					int answer = mustExist ? chooser.showOpenDialog(getFocusedWindow()) : chooser.showSaveDialog(getFocusedWindow());
					File selectedFile = chooser.getSelectedFile();
					if (answer != JFileChooser.APPROVE_OPTION || selectedFile == null)
						return;
					if (mustExist && !selectedFile.isFile()) {
						JOptionPane.showMessageDialog(getFocusedWindow(), "The file \"" + selectedFile.getAbsolutePath() + "\" does not exist.", "Error", JOptionPane.ERROR_MESSAGE);
						continue;
					}
					result[0] = selectedFile.getAbsolutePath();
					return;
				}
			}
		});
		return result[0];
	}

	/**
	 * Opens a modal directory chooser with the start directory selected.
	 * @return The absolute path, or null when cancelled.
	 */
	public static String selectADirectory(final String startPath, final boolean mustExist, final String title) {
		final String[] result = new String[1];
		runInEventThreadAndWait(new Runnable() {
			@Override
			public void run() {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle(title);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				String start = startPath;
				if (start == null || start.length() == 0)
					start = defaultSelectAFileOrDirectoryPath;
				if (start != null && start.length() > 0) {
					File startDirectory = new File(start).getAbsoluteFile();
					if (startDirectory.isDirectory())
						chooser.setSelectedFile(startDirectory);
					else if (startDirectory.getParentFile() != null && startDirectory.getParentFile().isDirectory())
						chooser.setCurrentDirectory(startDirectory.getParentFile());
				}

				while (true) {
					int answer = chooser.showDialog(getFocusedWindow(), "Select");
					if (answer != JFileChooser.APPROVE_OPTION)
						return;
					File selectedDirectory = chooser.getSelectedFile();
					if (selectedDirectory == null)
						selectedDirectory = chooser.getCurrentDirectory();
					if (mustExist && !selectedDirectory.isDirectory()) {
						JOptionPane.showMessageDialog(getFocusedWindow(), "The directory \"" + selectedDirectory.getAbsolutePath() + "\" does not exist.", "Error", JOptionPane.ERROR_MESSAGE);
						continue;
					}
					result[0] = selectedDirectory.getAbsolutePath();
					return;
				}
			}
		});
		return result[0];
	}

	private static String wildcardToRegex(String wildcard) {
		StringBuilder regex = new StringBuilder();
		for (char c : wildcard.toCharArray()) {
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else if (Character.isLetterOrDigit(c))
				regex.append(c);
			else
				regex.append('\\').append(c);
		}
		return regex.toString();
	}

	/**
	 * Expands the node and every node below it.
	 */
	public static void expandTree(JTree tree, DefaultMutableTreeNode node) {
		Enumeration<?> enumeration = node.preorderEnumeration();
		while (enumeration.hasMoreElements()) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) enumeration.nextElement();
			if (!child.isLeaf())
				tree.expandPath(new TreePath(child.getPath()));
		}
	}

	public static void expandTreeNode(JTree tree, DefaultMutableTreeNode node) {
		tree.expandPath(new TreePath(node.getPath()));
	}

	/**
	 * Collapses every node, deepest rows first. A hidden root stays expanded, so its children stay
	 * visible.
	 */
	public static void collapseTree(JTree tree) {
		for (int row = tree.getRowCount() - 1; row >= 0; row--) {
			tree.collapseRow(row);
		}
		Object root = tree.getModel().getRoot();
		if (root != null && !tree.isRootVisible())
			tree.expandPath(new TreePath(root));
	}

	/**
	 * Gives the panel a flow layout that wraps its components into more rows when they do not fit
	 * its width, and makes its preferred height grow with the rows.
	 */
	public static void makePanelChangeSizeOnTooManyComponents(final JPanel panel) {
		LayoutManager layout = panel.getLayout();
		if (layout instanceof FlowLayout) {
			FlowLayout flowLayout = (FlowLayout) layout;
			panel.setLayout(new WrappingFlowLayout(flowLayout.getAlignment(), flowLayout.getHgap(), flowLayout.getVgap()));
		} else {
			panel.setLayout(new WrappingFlowLayout(FlowLayout.CENTER, 5, 5));
		}
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// A new width can change the number of rows; the parent then asks for the new height.
				if (panel.getPreferredSize().height != panel.getHeight()) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							panel.revalidate();
						}
					});
				}
			}
		});
	}

	/**
	 * FlowLayout whose preferred size holds all rows for the container's current width.
	 */
	private static class WrappingFlowLayout extends FlowLayout {

		private static final long serialVersionUID = 4581962135170328946L;

		private WrappingFlowLayout(int align, int hgap, int vgap) {
			super(align, hgap, vgap);
		}

		@Override
		public Dimension preferredLayoutSize(Container target) {
			return layoutSize(target, true);
		}

		@Override
		public Dimension minimumLayoutSize(Container target) {
			return layoutSize(target, false);
		}

		private Dimension layoutSize(Container target, boolean preferred) {
			synchronized (target.getTreeLock()) {
				int targetWidth = target.getWidth();
				// Before the first layout the width is unknown, so everything goes in one row.
				if (targetWidth == 0)
					targetWidth = Integer.MAX_VALUE;
				Insets insets = target.getInsets();
				int hgap = getHgap();
				int vgap = getVgap();
				int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);

				Dimension size = new Dimension(0, 0);
				int rowWidth = 0;
				int rowHeight = 0;
				for (Component component : target.getComponents()) {
					if (!component.isVisible())
						continue;
					Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
					if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
						addRow(size, rowWidth, rowHeight);
						rowWidth = 0;
						rowHeight = 0;
					}
					if (rowWidth > 0)
						rowWidth += hgap;
					rowWidth += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
				addRow(size, rowWidth, rowHeight);

				size.width += insets.left + insets.right + hgap * 2;
				size.height += insets.top + insets.bottom + vgap * 2;
				return size;
			}
		}

		private void addRow(Dimension size, int rowWidth, int rowHeight) {
			size.width = Math.max(size.width, rowWidth);
			if (size.height > 0)
				size.height += getVgap();
			size.height += rowHeight;
		}
	}

}
