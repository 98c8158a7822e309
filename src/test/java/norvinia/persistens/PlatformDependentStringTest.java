/*
 * PlatformDependentString holds one string per platform and picks it by os.name: a Windows prefix,
 * a Linux prefix, or otherwise the third. setString replaces only the current platform's string,
 * and toString lists all three, separated by commas.
 */
package norvinia.persistens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class PlatformDependentStringTest {

	@Test
	void givesTheStringOfTheRunningOs() {
		String os = System.getProperty("os.name");
		String expected = os.startsWith("Windows") ? "windows" : os.startsWith("Linux") ? "linux" : "mac";
		PlatformDependentString string = new PlatformDependentString("windows", "linux", "mac");
		assertEquals(expected, string.getString());

		string.setString("changed");
		assertEquals("changed", string.getString());
		// On Linux, for example, this expects "windows, changed, mac".
		assertEquals("windows, linux, mac".replace(expected, "changed"), string.toString());
	}
}
