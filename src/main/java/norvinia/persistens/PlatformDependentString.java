/*
 * Holds one string per OS family and reads or writes the slot for the OS that Util.getOSType
 * reports at call time. One persisted value can therefore carry a separate setting for each
 * platform. An OS type outside the three listed ones throws on both get and set.
 */
package norvinia.persistens;

import norvinia.Util;

import java.io.Serializable;

public class PlatformDependentString implements Serializable {
	private String windowsString;
	private String linuxString;
	private String macString;

	public PlatformDependentString() {
		
	}
	
	/**
	 * Sets only the current OS's slot; the other two stay null.
	 */
	public PlatformDependentString(String string) {
		setString(string);
	}
	
	/**
	 * Sets all three slots whatever the current OS is.
	 */
	public PlatformDependentString(String windowsString, String linuxString, String macString) {
		this.windowsString = windowsString;
		this.linuxString = linuxString;
		this.macString = macString;
	}

	public void setString(String string) {
		switch (Util.getOSType()) {
		case WINDOWS:
			windowsString = string;
			break;
		case LINUX:
			linuxString = string;
			break;
		case MAC:
			macString = string;
			break;
		default:
			throw new RuntimeException("Unknown OS type: " + Util.getOSType());
		}
	}

	public String getString() {
		switch (Util.getOSType()) {
		case WINDOWS:
			return windowsString;
		case LINUX:
			return linuxString;
		case MAC:
			return macString;
		default:
			throw new RuntimeException("Unknown OS type: " + Util.getOSType());
		}
	}

	@Override
	public String toString() {
		// Null slots print as "null".
		return "" + windowsString + ", " + linuxString + ", " + macString;
	}

	private static final long serialVersionUID = -6999877404388935226L;

}
