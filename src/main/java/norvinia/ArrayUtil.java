/*
 * Static helpers for int, long, double, String, char and Object arrays: a sorted copy, minimum,
 * maximum, linear search, sum and reversal. None of them modify the array passed in.
 */
package norvinia;

import java.util.Arrays;

public class ArrayUtil {

	public static int[] sortedArray(int[] array) {
		// Sorting a copy keeps the caller's array in its original order.
		int[] copy = Arrays.copyOf(array, array.length);
		Arrays.sort(copy);
		return copy;
	}

	public static int min(int[] array) {
		if (array.length == 0)
			throw new RuntimeException("array.length == 0");

		int min = array[0];
		for (int i=1; i<array.length; i++)
			min = Math.min(min, array[i]);

		return min;
	}

	/**
	 * Every row must be non-empty, because max(double[]) throws on an empty row.
	 */
	public static double max(double[][] array) {
		if (array.length == 0)
			throw new RuntimeException("array.length == 0");

		double max = max(array[0]);
		for (int i=1; i<array.length; i++) {
			double rowMax = max(array[i]);
			if (max < rowMax)
				max = rowMax;
		}

		return max;
	}

	public static double max(double[] array) {
		if (array.length == 0)
			throw new RuntimeException("array.length == 0");

		double max = array[0];
		// Because of the < test, a NaN at index 0 is returned, while a NaN anywhere later is
		// skipped, since every comparison with NaN is false.
		for (int i=1; i<array.length; i++)
			if (max < array[i])
				max = array[i];

		return max;
	}
	
	public static int max(int[] array) {
		if (array.length == 0)
			throw new RuntimeException("array.length == 0");

		int max = array[0];
		for (int i=1; i<array.length; i++)
			max = Math.max(max, array[i]);

		return max;
	}
	
	public static boolean contains(int[] array, int v) {
		for (int i=0; i<array.length; i++)
			if (array[i] == v)
				return true;
		return false;
	}
	
	public static int indexOf(String[] array, String v) {
		// Calls equals on each element, so a null element before a match throws
		// NullPointerException; the result is -1 when v is absent.
		for (int i=0; i<array.length; i++)
			if (array[i].equals(v))
				return i;
		return -1;
	}
	
	public static int indexOf(Object[] array, Object v) {
		// As with the String version, equals is called on the element, not on v.
		for (int i=0; i<array.length; i++)
			if (array[i].equals(v))
				return i;
		return -1;
	}
	
	public static int indexOf(int[] array, int v) {
		for (int i=0; i<array.length; i++)
			if (array[i] == v)
				return i;
		return -1;
	}
	
	public static int indexOf(char[] array, char v) {
		for (int i=0; i<array.length; i++)
			if (array[i] == v)
				return i;
		return -1;
	}
	
	public static int indexOf(double[] array, double v) {
		// Uses ==, so NaN is never found and 0.0 matches -0.0.
		for (int i=0; i<array.length; i++)
			if (array[i] == v)
				return i;
		return -1;
	}

	
	public static int sumArray(int[] array) {
		int sum = 0;
		// The int sum wraps on overflow, e.g. two values of Integer.MAX_VALUE give -2.
		for (int i=0; i<array.length; i++)
			sum += array[i];
		return sum;
	}

	public static long sumArray(long[] array) {
		long sum = 0;
		for (int i=0; i<array.length; i++)
			sum += array[i];
		return sum;
	}
	
	public static int[] reverse(int[] array) {
		int[] reversedArray = new int[array.length];
		// Element i goes to index length - i - 1, so {1, 2, 3} becomes {3, 2, 1}.
		for (int i=0; i<array.length; i++)
			reversedArray[array.length - i - 1] = array[i];
		return reversedArray;
	}

}
