package norvinia.ui.window;

import norvinia.MyTimer;
import norvinia.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import norvinia.persistens.FrameSettings;
import norvinia.persistens.SettingsUtil;
import norvinia.ui.other.GUIUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.SwingUtilities;

/**
 * JFrame which save frame settings.
 */
public class AbstractSettingsJFrame extends AbstractJFrame implements WindowStateListener {

	private FrameSettings frameSettings;
	private String frameSettingsId;
	private boolean created;

	public AbstractSettingsJFrame() {
		this(null);
	}

	public AbstractSettingsJFrame(String _title) {
		this(_title, true);
	}

	public AbstractSettingsJFrame(String _title, boolean _addEscapeKey) {
		this(_title, _addEscapeKey, true);
	}

	public AbstractSettingsJFrame(String _title, boolean _addEscapeKey, boolean _loadFrameSettings) {
		this(_title, _addEscapeKey, _loadFrameSettings, null);
	}

	/**
	 * Frame settings are looked up under the class name. A passed _fs is only a fallback when
	 * nothing is stored under that name, and is then stored there. With _loadFrameSettings false
	 * the id stays null, so nothing is ever created for saving.
	 */
	public AbstractSettingsJFrame(String _title, boolean _addEscapeKey, boolean _loadFrameSettings, FrameSettings _fs) {
		// The delegated constructor gets a null id, so it loads nothing. The lookup happens
		// afterwards, here.
		this(_title, null, _addEscapeKey);
		if (_loadFrameSettings) {
			// will try to load frame settings, the given ones are used only if none are stored
			setFrameSettingsIdAndLoadFrameSettings(getClass().getName());

			if (frameSettings == null && _fs != null) {
				setFrameSettings(_fs);
			}
		}
	}

	public AbstractSettingsJFrame(String _title, String _frameSettingsId) {
		this(_title, _frameSettingsId, true);
	}

	public AbstractSettingsJFrame(String _title, String _frameSettingsId, boolean _addEscapeKey) {
		super(_title, _addEscapeKey);

		// will try to load frame settings
		setFrameSettingsIdAndLoadFrameSettings(_frameSettingsId);

		addWindowStateListener(this);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				eventComponentResize();
			}

			public void componentMoved(ComponentEvent e) {
				eventComponentMoved();
			}
		});
	}

	private void setFrameSettingsIdAndLoadFrameSettings(String _frameSettingsId) {
		frameSettingsId = _frameSettingsId;

		if (frameSettingsId != null) {
			// The false argument only looks settings up, without creating them. frameSettings
			// stays null when none are stored, and setVisible then packs and centers instead.
			frameSettings = ((AbstractSettingWithFrameDialogAndTableSettings) SettingsUtil.load()).getFrameSettings(frameSettingsId, false);
		}
	}

	public FrameSettings getFrameSettings() {
		return frameSettings;
	}

	public void setFrameSettings(FrameSettings _fs) {
		frameSettings = _fs;
		if (_fs != null && frameSettingsId != null) {
			// copied into the settings stored under the id, so later moves and resizes are saved
			frameSettings = ((AbstractSettingWithFrameDialogAndTableSettings) SettingsUtil.load()).getFrameSettings(frameSettingsId, true);
			frameSettings.set(_fs);
			frameSettings.setState(_fs.getState());
		}
	}

	public void saveFrameSettings() {
		((AbstractSettingWithFrameDialogAndTableSettings) SettingsUtil.load()).saveFrameSettings(frameSettingsId, this);
	}

	/**
	 * Returns false until setVisible has marked the frame as created. This keeps the move and
	 * resize events caused by restoring or centering from being recorded as user changes.
	 */
	private boolean ensureFrameSettings() {
		if (!created) {
			return false;
		}

		if (frameSettings != null) {
			return true;
		}

		if (frameSettingsId == null) {
			return false;
		}

		// loads again, this time create frame settings if not exists (create for save)
		frameSettings = ((AbstractSettingWithFrameDialogAndTableSettings) SettingsUtil.load()).getFrameSettings(frameSettingsId, true);

		return true;
	}

	private void eventComponentResize() {
		if (!ensureFrameSettings()) {
			return;
		}
		frameSettings.saveFrameSettings(this);
	}

	private void eventComponentMoved() {
		if (!ensureFrameSettings()) {
			return;
		}
		frameSettings.saveFrameSettings(this);
	}

	@Override
	public void windowStateChanged(WindowEvent e) {
		if (!ensureFrameSettings()) {
			return;
		}
		frameSettings.saveFrameSettings(this);
	}

	@Override
	public void setVisible(boolean b) {
		// In full-screen mode the stored bounds are neither applied nor replaced by pack and
		// center.
		if (b && !GUIUtil.inFullScreenMode()) {
			if (frameSettings != null) {
				frameSettings.loadFrameSettings(this);
			} else {
				GUIUtil.packAndCenterOnScreen(this);
			}
		}

		super.setVisible(b);

		// must be in the end
		if (b) {
			// waits for the form to change to displayed, then initialize the created flag to allow save sreen bound data
			MyTimer.addActionListener(10, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MyTimer.removeActionListener(this);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							created = true;
						}
					});
				}
			});
		}
	}

	private static final long serialVersionUID = -6655359905690427058L;

}
