/*
 * Keeps window layout settings keyed by class name and table layout settings keyed by id, in three
 * lazily created maps, each with its own transient listener list. Load methods look up without
 * creating: a missing window entry packs and centers the window, and a missing table entry does
 * nothing. Save methods create the entry on demand and hand the work to it. A new entry is given
 * the listeners registered so far, and adding or removing a listener also updates every existing
 * entry. The first frame or dialog lookup prunes stale entries, and table ids must be registered
 * through the static methods before any table call.
 */
package norvinia.persistens;

import norvinia.ReflectionUtil;
import norvinia.event.ActionList;
import norvinia.ui.other.GUIUtil;
import norvinia.ui.window.AbstractSettingsJDialog;
import norvinia.ui.window.AbstractSettingsJFrame;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JTable;

public abstract class AbstractSettingWithFrameDialogAndTableSettings implements ISettings {
	/**
	 * Shared by all instances. It stays null until one of the two static methods below runs, and
	 * while it is null every table id is rejected.
	 */
	private static HashSet<String> validTableSettingsIds;
	/**
	 * Allowed only once, and only before addValidTableSettingsId has created the set. For example,
	 * addValidTableSettingsId("a") followed by this call throws, because the set is already
	 * non-null.
	 */
	public static void setValidTableSettingsIds(String... tableSettingIds) {
		if (validTableSettingsIds != null) throw new RuntimeException("validTableSettingsIds is already set");
		validTableSettingsIds = new HashSet<String>();
		validTableSettingsIds.addAll(Arrays.asList(tableSettingIds));
	}

	/**
	 * Creates the set on first use. Adding an id that is already present changes nothing.
	 */
	public static void addValidTableSettingsId(String tableSettingId) {
		if (validTableSettingsIds == null) validTableSettingsIds = new HashSet<String>();
		validTableSettingsIds.add(tableSettingId);
	}

	/**
	 * Static, so checkSettings runs once per loaded class, for whichever instance first asks for
	 * frame or dialog settings with the two-argument getter. Instances that ask after that are
	 * never pruned.
	 */
	private static boolean settingsChecked = false;
	
	private HashMap<String, FrameSettings> frames;
	/**
	 * Transient, so it is not persisted. It is null until the first listener is added.
	 */
	private transient ActionList frameListeners;
	
	private HashMap<String, DialogSettings> dialogs;
	private transient ActionList dialogListeners;
	
	private HashMap<String, MyJTableSettings> tables;
	private transient ActionList tableListeners;

	/**
	 * Load the Frame settings for the given Class className for the given frame.<br>
	 * If no settings saved for the givven className => pack the frame and center on screen. 
	 */
	public void loadFrameSettings(String className, Frame frame) {
		// Uses create=false, so loading alone never stores an empty entry.
		FrameSettings fs = getFrameSettings(className, false);
		if (fs == null) {
			GUIUtil.packAndCenterOnScreen(frame);
			return;
		}
		fs.loadFrameSettings(frame);
	}
	
	public void saveFrameSettings(String className, Frame frame) {
		// Creates the entry if it is absent, so the first save of a window is recorded.
		getFrameSettings(className, true).saveFrameSettings(frame);
	}

	/**
	 * A plain lookup: it never creates an entry and never triggers checkSettings.
	 */
	public FrameSettings getFrameSettings(String className) {
		if (frames == null) return null;
		return frames.get(className);
	}
	
	public FrameSettings getFrameSettings(String className, boolean create) {
		// The pruning runs before the lookup, so an entry whose class is invalid is removed before
		// it could be returned.
		if (!settingsChecked) {
			settingsChecked = true;
			checkSettings();
		}
		
		if (className == null) return null;
		
		if (frames == null) {
			if (!create) return null;
			frames = new HashMap<String, FrameSettings>();
		}
		
		FrameSettings fs = getFrameSettings(className);
		if (fs == null) {
			if (!create) return null;
			fs = new FrameSettings();
			// The new entry receives the shared listener list, so listeners added earlier also
			// hear about this entry.
			fs.addActionListeners(frameListeners);
			frames.put(className, fs);
		}
		
		return fs;
	}

	public void removeFrameSettings(String className) {
		if (frames == null) return;
		frames.remove(className);
	}
	
	public void addFrameActionListener(ActionListener frameListener) {
		if (frameListeners == null) frameListeners = new ActionList();
		frameListeners.addActionListener(frameListener);
		
		// Entries that already exist get the listener one by one, because they were created before
		// it was registered.
		if (frames != null) for (FrameSettings fs : frames.values()) {
			fs.addActionListener(frameListener);
		}
	}
	
	/**
	 * Removes the listener from every entry first. The return value reports only whether the
	 * shared list held it.
	 */
	public boolean removeFrameActionListener(ActionListener frameListener) {
		if (frames != null) for (FrameSettings fs : frames.values()) {
			fs.removeActionListener(frameListener);
		}
		
		if (frameListeners == null) return false;
		return frameListeners.removeActionListener(frameListener);
	}
	
	/**
	 * Load the Dialog settings for the given Class className for the given dialog.<br>
	 * If no settings saved for the givven className => pack the dialog and center on screen. 
	 */
	public void loadDialogSettings(String className, Dialog dialog) {
		DialogSettings ds = getDialogSettings(className, false);
		if (ds == null) {
			GUIUtil.packAndCenterOnScreen(dialog);
			return;
		}
		ds.loadDialogSettings(dialog);
	}
	
	public void saveDialogSettings(String className, Dialog dialog) {
		getDialogSettings(className, true).saveDialogSettings(dialog);
	}
	
	public DialogSettings getDialogSettings(String className) {
		if (dialogs == null) return null;
		return dialogs.get(className);
	}
	
	/**
	 * Works like the frame getter with create, including the one-time pruning and the null-name
	 * check, but for the dialog map.
	 */
	public DialogSettings getDialogSettings(String className, boolean create) {
		if (!settingsChecked) {
			settingsChecked = true;
			checkSettings();
		}
		
		if (className == null) return null;
		
		if (dialogs == null) {
			if (!create) return null;
			dialogs = new HashMap<String, DialogSettings>();
		}
		
		DialogSettings ds = getDialogSettings(className);
		if (ds == null) {
			if (!create) return null;
			ds = new DialogSettings();
			ds.addActionListeners(dialogListeners);
			dialogs.put(className, ds);
		}
		
		return ds;
	}
	
	public void removeDialogSettings(String className) {
		if (dialogs == null) return;
		dialogs.remove(className);
	}
	
	public void addDialogActionListener(ActionListener dialogListener) {
		if (dialogListeners == null) dialogListeners = new ActionList();
		dialogListeners.addActionListener(dialogListener);
		
		if (dialogs != null) for (DialogSettings ds : dialogs.values()) {
			ds.addActionListener(dialogListener);
		}
	}
	
	public boolean removeDialogActionListener(ActionListener dialogListener) {
		if (dialogs != null) for (DialogSettings ds : dialogs.values()) {
			ds.removeActionListener(dialogListener);
		}
		
		if (dialogListeners == null) return false;
		return dialogListeners.removeActionListener(dialogListener);
	}
	
	private void validateTableId(String id) {
		// The id passes only if the set exists and contains it. A null set rejects every id.
		if (validTableSettingsIds != null && validTableSettingsIds.contains(id)) return;
		throw new RuntimeException("Table id \"" + id + "\" is not valid. Add it with " + AbstractSettingWithFrameDialogAndTableSettings.class.getSimpleName() + ".setValidTableSettingsIds().");
	}
	
	/**
	 * Load the table settings for the given id.<br>
	 * If no settings saved for the givven id => do nothing.
	 */
	public void loadTableSettings(String id, JTable table) {
		validateTableId(id);
		// Passing create=false with no default makes this a pure lookup that returns null when the
		// id is missing.
		MyJTableSettings ts = getTableSettings(id, false, null);
		if (ts == null) return;
		ts.loadTableSettings(table);
	}
	
	public void saveTableSettings(String id, JTable table) {
		validateTableId(id);
		getTableSettings(id, true, null).saveTableSettings(table);
	}
	
	/**
	 * Unlike the frame and dialog getters, this plain lookup still validates the id and throws on
	 * an unknown one.
	 */
	public MyJTableSettings getTableSettings(String id) {
		validateTableId(id);
		if (tables == null) return null;
		return tables.get(id);
	}

	public MyJTableSettings getTableSettings(String id, boolean create, MyJTableSettings defaultSettings) {
		validateTableId(id);
		
		// create and defaultSettings are mutually exclusive. With create=true a fresh object is
		// made; with a default, that object is stored only if the id is missing. For example, (id,
		// false, d) with no entry stores and returns d, while an existing entry is returned and d
		// is ignored.
		if (create && (defaultSettings != null)) throw new IllegalArgumentException("Create = true && defaultSettings != null");
		
		if (tables == null) {
			if (!create && (defaultSettings == null)) return null;
			tables = new HashMap<String, MyJTableSettings>();
		}
		
		MyJTableSettings ts = getTableSettings(id);
		if (ts == null) {
			if (!create && (defaultSettings == null)) return null;
			// The given default is stored as-is and then receives the shared table listeners.
			if (defaultSettings != null) ts = defaultSettings;
			else ts = new MyJTableSettings();
			ts.addActionListeners(tableListeners);
			tables.put(id, ts);
		}

		return ts;
	}

	public void removeTableSettings(String id) {
		validateTableId(id);
		if (tables == null) return;
		tables.remove(id);
	}

	public void addTableActionListener(ActionListener tableListener) {
		if (tableListeners == null) tableListeners = new ActionList();
		tableListeners.addActionListener(tableListener);
		
		if (tables != null) for (MyJTableSettings ts : tables.values()) {
			ts.addActionListener(tableListener);
		}
	}

	public boolean removeTableActionListener(ActionListener tableListener) {
		if (tables != null) for (MyJTableSettings ts : tables.values()) {
			ts.removeActionListener(tableListener);
		}

		if (tableListeners == null) return false;
		return tableListeners.removeActionListener(tableListener);
	}

	/**
	 * Removes entries through iterator.remove, so the maps can shrink while they are being walked.
	 */
	private void checkSettings() {
		if (frames != null) {
			Iterator<String> iterator = frames.keySet().iterator();
			while (iterator.hasNext()) {
				String className = iterator.next();
				// A null return is treated as a class that cannot be found.
				Class<?> clazz = ReflectionUtil.loadClass(className, false);
				if (clazz == null) {
					System.out.println("The class \"" + className + "\" doesn't exist => Frame settings removed");
					iterator.remove();
					continue;
				}
				
				// isAssignableFrom accepts the class itself or any subclass.
				if (!AbstractSettingsJFrame.class.isAssignableFrom(clazz)) {
					System.out.println("The class \"" + className + "\" is not an " + AbstractSettingsJFrame.class.getSimpleName() + " => Frame settings removed");
					iterator.remove();
					continue;
				}
			}
		}
		
		if (dialogs != null) {
			Iterator<String> iterator = dialogs.keySet().iterator();
			while (iterator.hasNext()) {
				String className = iterator.next();
				Class<?> clazz = ReflectionUtil.loadClass(className, false);
				if (clazz == null) {
					System.out.println("The class \"" + className + "\" doesn't exist => Dialog settings removed");
					iterator.remove();
					continue;
				}
				
				if (!AbstractSettingsJDialog.class.isAssignableFrom(clazz)) {
					System.out.println("The class \"" + className + "\" is not an " + AbstractSettingsJDialog.class.getSimpleName() + " => Dialog settings removed");
					iterator.remove();
					continue;
				}
			}
		}
		
		if (tables != null) {
			Iterator<String> iterator = tables.keySet().iterator();
			while (iterator.hasNext()) {
				String tableSettingsId = iterator.next();
				
				// If no table ids have been registered when this runs, every saved table entry is
				// removed.
				if ((validTableSettingsIds != null) && validTableSettingsIds.contains(tableSettingsId)) continue;
				
				System.out.println("Table settings id \"" + tableSettingsId + "\" is not valid => Table settings removed");
				iterator.remove();
			}
		}
	}
	
	private static final long serialVersionUID = 5435784736343522255L;
}
