/*
 * A button bar that leaves the Ok and Cancel actions to subclasses, which implement the two
 * abstract handlers. Ok and Cancel sit on the east edge, and any extra buttons gather on the west
 * edge.
 */
package norvinia.ui.component;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class OkCancelButtonBarJComponent extends JPanel
{
	private JButton okButton;
	
	private JPanel extraButtonPanel;
	
	private static final long serialVersionUID = 7940846610964638529L;

	public OkCancelButtonBarJComponent()
	{
		setLayout(new BorderLayout());

		JPanel buttonPanel = new JPanel();
		add(buttonPanel, BorderLayout.EAST);
		
		okButton = new JButton("Ok");
		buttonPanel.add(okButton);
		okButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					eventOkActionPerformed(event);
				}
			});
		
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					eventCancelActionPerformed(e);
				}
			});
	}

	public void addExtraButton(JButton extraButton)
	{
		// The west panel is created and added on the first extra button only, so a bar without
		// extras has nothing on its west edge.
		if (extraButtonPanel == null)
		{
			extraButtonPanel = new JPanel();
			add(extraButtonPanel, BorderLayout.WEST);
		}
		
		extraButtonPanel.add(extraButton);
	}
	
	//=====================================EVENTS==============================================

	public JButton getOkButton()
	{
		// Returned so callers can work with the Ok button directly; its click still goes to
		// eventOkActionPerformed.
		return okButton;
	}
	
	public abstract void eventOkActionPerformed(ActionEvent event);

	public abstract void eventCancelActionPerformed(ActionEvent event);
}
