/*
 * A progress dialog showing a text label and, when cancelable, a Cancel button that only sets a
 * flag a worker polls through hasBeenCanceled. createProgressJDialog builds the dialog on the
 * event thread, waiting for it, and keeps one static instance, disposing the previous one first.
 * The constructor queues setVisible, and a timer listener repeatedly packs and centers the dialog
 * until it is larger than 50 by 50 pixels, not visible, or disposed. setProgress and requestCancel
 * hand their work to GUIUtil.runInEventThread, and dispose sets the disposed flag so pending show
 * and layout tasks do nothing.
 */
package norvinia.ui.window;

import norvinia.MyTimer;
import norvinia.ui.other.GUIUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SimpleProgressJDialog extends AbstractJDialog {

	public static final int PREFERRED_WIDTH_NOT_SET = -1;
	/**
	 * The most recent dialog created through createProgressJDialog; each call replaces it.
	 */
	private static SimpleProgressJDialog progressJDialog;

	/**
	 * Volatile because the flags are written on the event thread and read by other threads, such
	 * as a worker polling hasBeenCanceled.
	 */
	private volatile boolean hasBeenCanceled;
	private volatile boolean disposed;

	private JLabel progressJLabel;
	private JButton cancelJButton;

	public static SimpleProgressJDialog createProgressJDialog(final String title) {
		return createProgressJDialog(title, "Started");
	}

	public static SimpleProgressJDialog createProgressJDialog(final String title, final String progress) {
		return createProgressJDialog(title, progress, true);
	}

	public static SimpleProgressJDialog createProgressJDialog(final String title, final String progress, final int preferredWidth) {
		return createProgressJDialog(title, progress, preferredWidth, true);
	}

	public static SimpleProgressJDialog createProgressJDialog(final String title, final String progress, final boolean cancelable) {
		return createProgressJDialog(title, progress, PREFERRED_WIDTH_NOT_SET, cancelable);
	}

	public static SimpleProgressJDialog createProgressJDialog(final String title, final String progress, final int preferredWidth, final boolean cancelable) {
		GUIUtil.runInEventThreadAndWait(new Runnable() {
			public void run() {
				// Disposing the previous dialog first keeps at most one factory-made dialog open.
				if (progressJDialog != null) {
					progressJDialog.dispose();
					progressJDialog = null;
				}
				progressJDialog = new SimpleProgressJDialog(title, progress, preferredWidth, cancelable);
			}
		});
		// Read after runInEventThreadAndWait returns, so it holds the dialog built inside the
		// runnable.
		return progressJDialog;
	}

	public SimpleProgressJDialog(String title) {
		this(title, "Started");
	}

	public SimpleProgressJDialog(String title, String progress) {
		this(title, progress, true);
	}

	public SimpleProgressJDialog(String title, String progress, int preferredWidth) {
		this(title, progress, preferredWidth, true);
	}

	public SimpleProgressJDialog(String title, String progress, boolean cancelable) {
		this(title, progress, PREFERRED_WIDTH_NOT_SET, cancelable);
	}

	public SimpleProgressJDialog(String title, String progress, int preferredWidth, boolean cancelable) {
		super(title, cancelable);

		JPanel panel = new JPanel();
		getContentPane().add(panel);

		panel.setLayout(new GridBagLayout());
		panel.setBorder(new EmptyBorder(3, 1, 3, 3));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridy = 0;
		gbc.gridx = 0;

		progressJLabel = new JLabel(progress);
		panel.add(progressJLabel, gbc);

		// Without this button cancelJButton stays null, and requestCancel then does nothing.
		if (cancelable) {
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridy = 1;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;

			cancelJButton = new JButton("Cancel");
			panel.add(cancelJButton, gbc);
			cancelJButton.requestFocus();
			cancelJButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					requestCancel();
				}
			});
		}

		// Only the width is overridden; the height keeps the label's own preferred height.
		if (preferredWidth != PREFERRED_WIDTH_NOT_SET) {
			progressJLabel.setPreferredSize(new Dimension(preferredWidth, progressJLabel.getPreferredSize().height));
		}
		setResizable(false);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Skips showing a dialog that was disposed before this queued task ran.
				if (!disposed) setVisible(true);
			}
		});

		// check after a little time
		MyTimer.addActionListener(1, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Kept so the inner runnable can remove this timer listener.
				final ActionListener self = this;
				SwingUtilities.invokeLater(new Runnable() { // must be in event thread
					@Override
					public void run() {
						if (disposed) {
							MyTimer.removeActionListener(self);
							return;
						}

						// A dialog without a parent is centered on the screen instead.
						if (getParent() == null) {
							GUIUtil.packAndCenterOnScreen(SimpleProgressJDialog.this);
						} else {
							SimpleProgressJDialog.this.pack();
							GUIUtil.centerOnParent(SimpleProgressJDialog.this);
						}

						Dimension size = SimpleProgressJDialog.this.getSize();
						boolean visible = SimpleProgressJDialog.this.isVisible();
						// Repacking stops once the dialog has a real size in both directions or is
						// not visible; until then it repeats on every timer tick.
						if ((size.height > 50 && size.width > 50) || !visible) {
							MyTimer.removeActionListener(self);
						}
					}
				});
			}
		});
	}

	public void setProgress(final String progress) {
        GUIUtil.runInEventThread(new Runnable() {
	    @Override
            public void run() {
            	// Text sent while the dialog is hidden is dropped, so the label keeps its previous
            	// text.
            	if(!isVisible()) {
            		return;
            	}
            	progressJLabel.setText(progress);
            }
		});
	}

	@Override
	public void dispose() {
		disposed = true;
		super.dispose();
	}

	@Override
    protected boolean canClose() {
		return false;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		super.windowClosing(e);

		// Closing the window asks to cancel, the same as pressing the button.
		requestCancel();
	}

	public void requestCancel() {
        GUIUtil.runInEventThread(new Runnable() {
	    @Override
            public void run() {
        		// A non-cancelable dialog ignores the request, and hasBeenCanceled stays false.
        		if (cancelJButton == null) {
        			return;
        		}
        		// The button is disabled so the request shows as pending until the worker stops
        		// and disposes the dialog.
        		cancelJButton.setEnabled(false);
        		cancelJButton.setText("Cancel requested");
        		hasBeenCanceled = true;
		    }
        });
	}

	public boolean hasBeenCanceled() {
		return hasBeenCanceled;
	}

	private static final long serialVersionUID = -8259154457653693257L;

}
