/*
 * Builds a settings frame with a subclass-supplied center component and an OK/Cancel bar below it.
 * OK runs validation, then save, sets okPressed and disposes the frame; Cancel clears okPressed
 * and disposes. Apply and any extra buttons go into the same bar, so createComponents has to run
 * before addApplyButton or addExtraButton.
 */
package norvinia.ui.window;

import norvinia.ui.component.OkCancelButtonBarJComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public abstract class AbstractOKCancelSettingsJFrame extends AbstractSettingsJFrame {
	
	
	private OkCancelButtonBarJComponent okCancelButtonBarJComponent;
	private boolean okPressed;
	
	
	private static final long serialVersionUID = -2507879731713986317L;
	

	public AbstractOKCancelSettingsJFrame(String title) {
		super(title);
	}
	
	protected void createComponents() {
		getContentPane().setLayout(new BorderLayout());
		okCancelButtonBarJComponent = new OkCancelButtonBarJComponent() {
			private static final long serialVersionUID = 2398287437510581494L;
			public void eventOkActionPerformed(ActionEvent e) {pressOk();}
			public void eventCancelActionPerformed(ActionEvent e) {
				okPressed = false;
				AbstractOKCancelSettingsJFrame.this.dispose();
			}
		};
		// Enter presses OK through the root pane's default button.
		getRootPane().setDefaultButton(okCancelButtonBarJComponent.getOkButton());
		getContentPane().add(okCancelButtonBarJComponent,BorderLayout.SOUTH);
		getContentPane().add(createCenterComponent(),BorderLayout.CENTER);
	}
	
	/**
	 * Called once from createComponents to fill the center region.
	 */
	protected abstract Component createCenterComponent();
	
	
	/** The savaIfVaild method is used when the apply button is pressed */
	public void addApplyButton() {
		JButton button = new JButton("Apply");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveIfValid();
			}
		});
		addExtraButton(button);
	}
	
	public void addExtraButton(JButton button) {
		okCancelButtonBarJComponent.addExtraButton(button);
	}


	public void pressOk() {
		// When validation fails the frame stays open and nothing is saved.
		if (validateDialogData()==false) return;
		save();
		okPressed = true;
		dispose();
	}
	
	/**
	 * Only pressOk sets this true and only Cancel sets it false.
	 */
	public boolean getOkPressed() {
		return okPressed;
	}
	
	/**
	 * Validate all dialgo data
	 * @return true if valid
	 */
	protected boolean validateDialogData() {
		return true;
	}
	
	public void saveIfValid() {
		if (validateDialogData()==false) return;
		save();
	}
	
	protected abstract void save();

}
