/*
 * Dialog window settings that pass the dialog's resizable flag, so for fixed-size dialogs only the
 * position is restored and saved.
 */
package norvinia.persistens;

import java.awt.Dialog;

public class DialogSettings extends AbstractWindowSettings {
	public DialogSettings() {
		
	}
	
	public DialogSettings(int width, int height, int x, int y) {
		super(width, height, x, y);
	}

	public void loadDialogSettings(Dialog dialog) {
		loadWindowSettings(dialog, dialog.isResizable());
	}

	public void saveDialogSettings(Dialog dialog) {
		saveWindowSettings(dialog, dialog.isResizable());
	}
	
	private static final long serialVersionUID = 3320458710108111151L;

}
