/*
 * A panel that pairs an editable file-name text field with a Browse button. Browse opens
 * GUIUtil.selectAFile, seeded with the field's text or, if that is empty, the default pattern, and
 * writes any chosen name back into the field. The mustExist flag is passed through to that chooser
 * unchanged. Reading, setting and focus requests all go through the text field.
 */
package norvinia.ui.component;

import norvinia.ui.other.GUIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class FileNameJComponent extends JPanel {
	private boolean			mustExist;
	private MyJTextField	fileNameMyJTextField;
	private String			defaultFileNamePattern;

	private static final long	serialVersionUID	= 2531229644534124056L;

	public FileNameJComponent() {
		// This starts with an empty field, and the chosen file does not need to exist.
		this("", false);
	}

	public FileNameJComponent(final String fileNamePattern) {
		this(fileNamePattern, false);
	}

	public FileNameJComponent(final String fileNamePattern, final boolean mustExist) {
		this.mustExist = mustExist;
		setLayout(new BorderLayout());
		fileNameMyJTextField = new MyJTextField();
		add(fileNameMyJTextField, BorderLayout.CENTER);
		fileNameMyJTextField.setText(fileNamePattern);
		// The field asks for a width of 700 and a height 10 pixels below its natural preferred
		// height.
		fileNameMyJTextField.setPreferredSize(new Dimension(700, fileNameMyJTextField.getPreferredSize().height - 10));
		final JButton browseButton = new JButton("Browse");
		add(browseButton, BorderLayout.EAST);
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				eventBrowseActionPerformed();
			}
		});
	}

	private void eventBrowseActionPerformed() {
		String fileNamePatternStr = fileNameMyJTextField.getText();
		if ((fileNamePatternStr == null) || (fileNamePatternStr.length() == 0)) {
			// The default pattern may still be null here if setDefaultFileNamePattern was never
			// called.
			fileNamePatternStr = defaultFileNamePattern;
		}
		final String selectedFileName = GUIUtil.selectAFile(fileNamePatternStr, mustExist, "Select a file");
		// A null or empty result, such as when the chooser is cancelled, leaves the current text
		// untouched.
		if ((selectedFileName == null) || selectedFileName.equals("")) {
			return;
		}
		fileNameMyJTextField.setText(selectedFileName);
	}

	public String getFileName() {
		// This returns whatever is in the field, including typed text that never went through the
		// chooser's mustExist check.
		return fileNameMyJTextField.getText();
	}

	public void setFileName(final String currentValue) {
		fileNameMyJTextField.setText(currentValue);
	}

	public String getDefaultFileNamePattern() {
		return defaultFileNamePattern;
	}

	/** Sets the file name pattern used for browsing when the field is empty. */
	public void setDefaultFileNamePattern(final String defaultFileNamePattern) {
		this.defaultFileNamePattern = defaultFileNamePattern;
	}

	public void requestFocus() {
		// Focus goes to the text field rather than to the panel or the Browse button.
		fileNameMyJTextField.requestFocus();
	}

	public boolean requestFocusInWindow() {
		return fileNameMyJTextField.requestFocusInWindow();
	}
}
