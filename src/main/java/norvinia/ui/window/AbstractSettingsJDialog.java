package norvinia.ui.window;

import norvinia.MyTimer;
import norvinia.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import norvinia.persistens.DialogSettings;
import norvinia.persistens.SettingsUtil;
import norvinia.ui.other.GUIUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

/**
 * Keeps dialog settings (window size + position) for the dialog
 * <br>The settings are loaded when the dialog is shown and updated when it is moved or resized
 * <br>saveDialogSettings() stores the settings
 */
public abstract class AbstractSettingsJDialog extends AbstractJDialog {
	
	
	private DialogSettings dialogSettings;
	private String dialogSettingsId;
	private boolean created;
	
	
	private static final long serialVersionUID = 1609495835753943920L;
	
	
	public AbstractSettingsJDialog(String title) {
		this(title, true);
	}
	
	
	/**
	 * The class name will be used as dialogSettingsId
	 */
	public AbstractSettingsJDialog(String title, boolean addEscapeKey) {
		this(title, null, addEscapeKey);
	}
	
	
	/**
	 * See AbstractJDialog constructor
	 * <br>addEscapeKey will be true
	 */
	public AbstractSettingsJDialog(String title, String dialogSettingsId) {
		this(title, dialogSettingsId, true);
	}
	
	
	/**
	 * See AbstractJDialog constructor
	 */
	public AbstractSettingsJDialog(String title, String dialogSettingsId, boolean addEscapeKey) {
		super(title, addEscapeKey);
		init(dialogSettingsId, true);
	}
	
	/**
	 * Passing false leaves dialogSettingsId null, so no settings are loaded and moves and resizes
	 * are not stored.
	 */
	public AbstractSettingsJDialog(Window owner, String title, boolean addEscapeKey, boolean callSetDialogSettingsId) {
		super(owner, title, addEscapeKey);
		init(null, callSetDialogSettingsId);
	}
	
	
	private void init(String dialogSettingsId, boolean callSetDialogSettingsId) {
		if (callSetDialogSettingsId) {
			// A null id falls back to the class name, so all instances of one class share a stored
			// placement.
			if (dialogSettingsId==null) setDialogSettingsIdAndLoadDialogSettings(getClass().getName());
			else setDialogSettingsIdAndLoadDialogSettings(dialogSettingsId);
		}
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {eventComponentResize();}
			public void componentMoved(ComponentEvent e) {eventComponentMoved();}
		});
	}
	
	
	private void setDialogSettingsIdAndLoadDialogSettings(String dialogSettingsId) {
		this.dialogSettingsId = dialogSettingsId;
		if (this.dialogSettingsId!=null) {
			dialogSettings = ((AbstractSettingWithFrameDialogAndTableSettings)SettingsUtil.load()).getDialogSettings(this.dialogSettingsId, false);
		}
	}
	
	public DialogSettings getDialogSettings() {
		return dialogSettings;
	}
	
	public void setDialogSettings(DialogSettings dialogSettings) {
		this.dialogSettings = dialogSettings;
		if (dialogSettings!=null && dialogSettingsId!=null) {
			// copied into the settings stored under the id, so later moves and resizes are saved
			this.dialogSettings = ((AbstractSettingWithFrameDialogAndTableSettings)SettingsUtil.load()).getDialogSettings(dialogSettingsId, true);
			this.dialogSettings.set(dialogSettings);
		}
	}
	
	
	public void saveDialogSettings() {
		((AbstractSettingWithFrameDialogAndTableSettings)SettingsUtil.load()).saveDialogSettings(dialogSettingsId, this);
	}
	
	
	/**
	 * @return false if the dialog is not created yet or there is no dialogSettingsId.
	 * Otherwise the settings are fetched (created if missing) and true is returned
	 */
	private boolean ensureDialogSettings() {
		if (created==false) return false;
		if (dialogSettings!=null) return true;
		if (dialogSettingsId==null) return false;
		dialogSettings = ((AbstractSettingWithFrameDialogAndTableSettings)SettingsUtil.load()).getDialogSettings(dialogSettingsId, true);
		return true;
	}
	
	
	private void eventComponentResize() {
		if (ensureDialogSettings()==false) return;
		dialogSettings.saveDialogSettings(this);
	}
	
	private void eventComponentMoved() {
		if (ensureDialogSettings()==false) return;
		dialogSettings.saveDialogSettings(this);
	}
	
	/**
	 * @param visible Set to true to load the dialog settings, or pack and center the dialog if there are none.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			// Settings are applied before super.setVisible, so the dialog appears at its stored
			// size and place.
			if (dialogSettings!=null) dialogSettings.loadDialogSettings(this);
			else GUIUtil.packAndCenterOnScreen(this);
		}
		if (visible) {
			// mark as created shortly after showing, so the initial placement is not stored
			MyTimer.addActionListener(10, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MyTimer.removeActionListener(this);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// created is never reset, so placement changes on later showings are
							// stored.
							created = true;
						}
					});
				}
			});
		}
		super.setVisible(visible);
	}


}
