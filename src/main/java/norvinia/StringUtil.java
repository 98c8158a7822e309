package norvinia;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * The index of a digit is its value.
	 */
	public static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private static final String[] UNITS = { "", "k", "M", "G", "T", "P", "E" };

	/**
	 * Upper case, padded with zeros to at least digits characters.
	 */
	public static String toHex(int value, int digits) {
		String hex = Integer.toHexString(value).toUpperCase();
		if (hex.length() >= digits)
			return hex;
		return stringWithNumberOfChar(digits - hex.length(), '0') + hex;
	}

	public static String stringWithNumberOfChar(int count, char c) {
		char[] chars = new char[count];
		for (int i=0; i<count; i++)
			chars[i] = c;
		return new String(chars);
	}

	public static boolean stringEquals(String s1, String s2) {
		return Objects.equals(s1, s2);
	}

	/**
	 * The capture groups of all matches in one array, or null when nothing matches.
	 */
	public static String[] getGroupsForRegExpAsFlatArray(String input, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(input);
		ArrayList<String> groups = new ArrayList<String>();
		boolean found = false;
		while (matcher.find()) {
			found = true;
			for (int i=1; i<=matcher.groupCount(); i++)
				groups.add(matcher.group(i));
		}
		if (!found)
			return null;
		return groups.toArray(new String[groups.size()]);
	}

	public static boolean isStringAnInt(String s) {
		if (s == null || s.length() == 0)
			return false;
		try {
			Integer.parseInt(s);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	public static int stringToInt(String s) {
		return Integer.parseInt(s);
	}

	public static boolean isStringALong(String s) {
		if (s == null || s.length() == 0)
			return false;
		try {
			Long.parseLong(s);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Appends s escaped as the body of a Java string literal, without the quotes. Control
	 * characters, lone surrogates and the non-characters FFFE and FFFF are written as \\uXXXX,
	 * so one char takes at most 6 characters.
	 */
	public static void javaConstantEncodeString(StringBuilder out, String s) {
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': out.append("\\\\"); break;
			case '"': out.append("\\\""); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			case '\b': out.append("\\b"); break;
			case '\f': out.append("\\f"); break;
			default:
				boolean loneSurrogate = false;
				if (Character.isHighSurrogate(c)) {
					if (i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
						out.append(c).append(s.charAt(i + 1));
						i++;
						continue;
					}
					loneSurrogate = true;
				}
				else if (Character.isLowSurrogate(c)) {
					loneSurrogate = true;
				}
				if (loneSurrogate || Character.isISOControl(c) || c == '\uFFFE' || c == '\uFFFF')
					out.append("\\u").append(toHex(c, 4));
				else
					out.append(c);
			}
		}
	}

	/**
	 * The inverse of javaConstantEncodeString.
	 */
	public static String javaConstantDecodeString(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				out.append(c);
				continue;
			}
			if (i + 1 >= s.length())
				throw new RuntimeException("Backslash at the end of \"" + s + "\"");
			i++;
			char e = s.charAt(i);
			switch (e) {
			case '\\': out.append('\\'); break;
			case '"': out.append('"'); break;
			case 'n': out.append('\n'); break;
			case 'r': out.append('\r'); break;
			case 't': out.append('\t'); break;
			case 'b': out.append('\b'); break;
			case 'f': out.append('\f'); break;
			case 'u':
				i++;
				if (i + 4 > s.length())
					throw new RuntimeException("Incomplete \\u escape in \"" + s + "\"");
				int value = 0;
				for (int j=0; j<4; j++) {
					int digit = Character.digit(s.charAt(i + j), 16);
					if (digit < 0)
						throw new RuntimeException("Bad \\u escape in \"" + s + "\"");
					value = value * 16 + digit;
				}
				out.append((char) value);
				i += 3;
				break;
			default:
				throw new RuntimeException("Bad escape \\" + e + " in \"" + s + "\"");
			}
		}
		return out.toString();
	}

	public static String firstCharUpperCase(String s) {
		if (s == null || s.length() == 0)
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * A short number with a unit (k, M, G, T, P, E in steps of 1000), at most 6 characters:
	 * "999", "1.5k", "12.3M", "123G". The value is cut, not rounded.
	 */
	public static String longToStringWithUnit(long value) {
		int unit = 0;
		long divisor = 1;
		while (unit < UNITS.length - 1 && (value / divisor >= 1000 || value / divisor <= -1000)) {
			divisor *= 1000;
			unit++;
		}
		long whole = value / divisor;
		if (unit == 0 || whole >= 100 || whole <= -100)
			return whole + UNITS[unit];
		long tenth = Math.abs(value / (divisor / 10) % 10);
		return whole + "." + tenth + UNITS[unit];
	}

	/**
	 * Exactly length characters: s is cut or filled up with pad at the end.
	 */
	public static String stringWithFixLength(String s, int length, char pad) {
		if (s.length() >= length)
			return s.substring(0, length);
		return s + stringWithNumberOfChar(length - s.length(), pad);
	}

	/**
	 * Right-aligned in width characters; a longer number is not cut.
	 */
	public static String longToStringWithFixLengthWithSpace(long value, int width) {
		String s = Long.toString(value);
		if (s.length() >= width)
			return s;
		return stringWithNumberOfChar(width - s.length(), ' ') + s;
	}

}
