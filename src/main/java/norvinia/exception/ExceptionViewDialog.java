package norvinia.exception;

import norvinia.ui.other.GUIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Shows an uncaught exception: its message at once and its stack trace either at once
 * (autoShowDetails) or after pressing Details. The dialog is modeless, so the exception handler
 * returns and the application keeps running.
 */
public class ExceptionViewDialog extends JDialog {

	private static final long serialVersionUID = -3861270537164925734L;

	/**
	 * When true, the stack trace shows as soon as the dialog opens.
	 */
	public static boolean autoShowDetails = false;

	private final Throwable throwable;
	private final JTextArea detailsJTextArea;
	private final JScrollPane detailsJScrollPane;
	private final JButton detailsJButton;

	/**
	 * Must be called on the event thread.
	 */
	static void showException(Thread thread, Throwable throwable) {
		ExceptionViewDialog dialog = new ExceptionViewDialog(thread, throwable);
		GUIUtil.packAndCenterOnScreen(dialog);
		dialog.setVisible(true);
	}

	private ExceptionViewDialog(Thread thread, Throwable throwable) {
		super((Frame) null, "Error", false);
		this.throwable = throwable;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JTextArea messageJTextArea = new JTextArea("An unexpected error occurred in thread \"" + (thread != null ? thread.getName() : "") + "\":\n" + throwable.toString());
		messageJTextArea.setEditable(false);
		messageJTextArea.setOpaque(false);
		messageJTextArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(messageJTextArea, BorderLayout.NORTH);

		detailsJTextArea = new JTextArea();
		detailsJTextArea.setEditable(false);
		detailsJTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, detailsJTextArea.getFont().getSize()));
		detailsJScrollPane = new JScrollPane(detailsJTextArea);
		detailsJScrollPane.setPreferredSize(new Dimension(700, 350));

		JPanel buttonJPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		detailsJButton = new JButton("Details");
		detailsJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showDetails();
				pack();
			}
		});
		buttonJPanel.add(detailsJButton);
		JButton closeJButton = new JButton("Close");
		closeJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonJPanel.add(closeJButton);
		getContentPane().add(buttonJPanel, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(closeJButton);

		if (autoShowDetails)
			showDetails();
	}

	/**
	 * The stack trace text is set only here, so it is not in the dialog before it is shown.
	 */
	private void showDetails() {
		detailsJTextArea.setText(ExceptionUtil.stackTraceToString(throwable));
		detailsJTextArea.setCaretPosition(0);
		getContentPane().add(detailsJScrollPane, BorderLayout.CENTER);
		detailsJButton.setEnabled(false);
		getContentPane().validate();
	}

}
