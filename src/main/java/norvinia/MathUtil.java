package norvinia;

public class MathUtil {

	/**
	 * The number of decimal digits of value: 0 for 0, 1 for 1 to 9, 2 for 10 to 99 and so on.
	 */
	public static int log10(long value) {
		int digits = 0;
		while (value != 0) {
			value /= 10;
			digits++;
		}
		return digits;
	}

}
