/*
 * Checks ArrayUtil's sorting, reversing, min/max, search and summing helpers against small
 * hand-worked arrays, including empty arrays and equality edge cases. Each test calls the static
 * helpers directly on literal arrays, so the tests share no state.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ArrayUtilTest
{
	@Test
	public void sortedArrayAndReverseLeaveTheInputUnchanged()
	{
		final int[] array = { 3, -1, 2, 7 };

		assertArrayEquals(new int[] { -1, 2, 3, 7 }, ArrayUtil.sortedArray(array));
		assertArrayEquals(new int[] { 7, 2, -1, 3 }, ArrayUtil.reverse(array));
		// After both calls the original order 3, -1, 2, 7 must still hold, so sortedArray and
		// reverse have to work on copies.
		assertArrayEquals(new int[] { 3, -1, 2, 7 }, array);
	}

	@Test
	public void minAndMax()
	{
		assertEquals(-4, ArrayUtil.min(new int[] { 3, -4, 8 }));
		assertEquals(8, ArrayUtil.max(new int[] { 3, -4, 8 }));
		assertEquals(2.5, ArrayUtil.max(new double[] { -1.0, 2.5, 0.5 }));
		// The two-dimensional max scans every row; here 9.0 sits alone in the middle row.
		assertEquals(9.0, ArrayUtil.max(new double[][] { { 1.0, 2.0 }, { 9.0 }, { -3.0, 4.0 } }));
	}

	@Test
	public void minAndMaxRefuseAnEmptyArray()
	{
		assertThrows(RuntimeException.class, () -> ArrayUtil.min(new int[0]));
		assertThrows(RuntimeException.class, () -> ArrayUtil.max(new int[0]));
		assertThrows(RuntimeException.class, () -> ArrayUtil.max(new double[0]));
		assertThrows(RuntimeException.class, () -> ArrayUtil.max(new double[0][]));
		// One empty inner row is enough to make the two-dimensional max throw, even when other
		// rows hold values.
		assertThrows(RuntimeException.class, () -> ArrayUtil.max(new double[][] { { 1.0 }, {} }));
	}

	@Test
	public void containsAndIndexOf()
	{
		assertTrue(ArrayUtil.contains(new int[] { 4, 5, 6 }, 6));
		assertFalse(ArrayUtil.contains(new int[] { 4, 5, 6 }, 7));

		assertEquals(1, ArrayUtil.indexOf(new int[] { 4, 5, 5 }, 5));
		assertEquals(-1, ArrayUtil.indexOf(new int[] { 4, 5, 5 }, 3));
		// new String("c") is a different object from the literal "c", so finding it at index 2
		// shows the match goes by equals, not identity.
		assertEquals(2, ArrayUtil.indexOf(new String[] { "a", "b", new String("c") }, "c"));
		assertEquals(-1, ArrayUtil.indexOf(new String[] { "a", "b" }, "c"));
		assertEquals(1, ArrayUtil.indexOf(new Object[] { 1, Long.valueOf(2), 2 }, Long.valueOf(2)));
		// An Integer 2 never equals a Long 2, so this search finds nothing, while in the line
		// above the Long at index 1 matches.
		assertEquals(-1, ArrayUtil.indexOf(new Object[] { 1, 2 }, Long.valueOf(2)));
		assertEquals(15, ArrayUtil.indexOf(StringUtil.HEX, 'F'));
		assertEquals(-1, ArrayUtil.indexOf(new char[] { 'a', 'b' }, 'c'));
		// The primitive double search matches as == does: 0.0 == -0.0 holds, so index 1 is found,
		// while NaN == NaN is false, so NaN is never found.
		assertEquals(1, ArrayUtil.indexOf(new double[] { 1.5, 0.0 }, -0.0));
		assertEquals(-1, ArrayUtil.indexOf(new double[] { Double.NaN }, Double.NaN));
	}

	@Test
	public void sums()
	{
		assertEquals(6, ArrayUtil.sumArray(new int[] { 1, 2, 3 }));
		// The int sum wraps as Java int arithmetic does, so MAX_VALUE + 1 gives MIN_VALUE; the
		// long overload keeps the true value.
		assertEquals(Integer.MIN_VALUE, ArrayUtil.sumArray(new int[] { Integer.MAX_VALUE, 1 }));
		assertEquals(Integer.MAX_VALUE + 1L, ArrayUtil.sumArray(new long[] { Integer.MAX_VALUE, 1 }));
		// An empty array sums to 0 rather than throwing.
		assertEquals(0, ArrayUtil.sumArray(new long[0]));
	}
}
