/*
 * A directory path editor made of a wide text field and a Browse button. Subclasses can override
 * the changed hook to hear of a new path. When the field fires an action, its text is normalized
 * first and then handed to changed. Browse opens a directory chooser through GUIUtil and writes
 * the chosen path into the field. Subclasses can turn off the trailing separator step by
 * overriding addFileSeparator.
 */
package norvinia.ui.component;

import norvinia.FileUtil;
import norvinia.Util;
import norvinia.ui.other.GUIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;

public class PathJComponent extends JPanel
{
	private MyJTextField pathMyJTextField;
	
	private static final long serialVersionUID = -8328711764851023378L;

	public PathJComponent()
	{
		this("");
	}
	
	public PathJComponent(String path)
	{
		setLayout(new BorderLayout());
		
		pathMyJTextField = new MyJTextField();
		add(pathMyJTextField, BorderLayout.CENTER);
		pathMyJTextField.setText(path);
		// Fixes the preferred width at 700 and takes 10 pixels off the field's default height.
		pathMyJTextField.setPreferredSize(new Dimension(700, pathMyJTextField.getPreferredSize().height - 10)); 
		
		pathMyJTextField.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String path = pathMyJTextField.getText();
				
				// On Linux an empty field becomes the root separator before the separator step
				// runs.
				if ((path.length() == 0) && (Util.isLinuxOS()))
				{
					path = File.separator;
					setPath(path);
				}

				if (addFileSeparator())
				{
					path = FileUtil.addDirectorySeparatorToPath(path);
					setPath(path);
				}
				
				changed(path);
			}
		});
		
		JPanel buttonPane = new JPanel();
		add(buttonPane, BorderLayout.EAST);
		
		buttonPane.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 1));
		
		JButton browseJButton = new JButton("Browse");
		buttonPane.add(browseJButton);
		browseJButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					eventBrowseJButtonActionPerformed();
				}
			});
	}
	
	/**
	 * Default true: paths confirmed in the field are passed through
	 * FileUtil.addDirectorySeparatorToPath.
	 */
	protected boolean addFileSeparator()
	{
		return true;
	}

	protected void changed(String path)
	{
	}

	protected void eventBrowseJButtonActionPerformed()
	{
		String path = GUIUtil.selectADirectory(pathMyJTextField.getText(), true, "Select a directory");
		
		// A null or empty result counts as a cancelled choice and leaves the field and changed
		// untouched.
		if ((path == null) || (path.equals("")))
		{
			return;
		}

		// A browsed path skips the empty-path and separator steps that a typed path goes through.
		pathMyJTextField.setText(path);
		
		changed(path);
	}
		
	//===================================GET & SET========================================

	public String getPath()
	{
		return pathMyJTextField.getText();
	}
	
	public void setPath(String path)
	{
		pathMyJTextField.setText(path);
	}
	
	@Override
	public void requestFocus()
	{
		pathMyJTextField.requestFocus();
	}

	public void selectAll()
	{
		pathMyJTextField.selectAll();
	}

	@Override
	public boolean requestFocusInWindow()
	{
		return pathMyJTextField.requestFocusInWindow();
	}
}
