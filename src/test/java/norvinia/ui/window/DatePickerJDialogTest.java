/*
 * Checks DatePickerJDialog: it opens on the month of a day-month-year text, or on the current
 * month when the text does not parse, its <, >, << and >> buttons move the shown month by a month
 * or a year across year boundaries, a clicked day is returned as a date, "Select year" returns
 * only the shown year, and Cancel returns no date. The picker's constructor blocks until it
 * closes, so each test starts it through a future completed on the event thread, waits for the
 * shown month label, clicks, and reads the result from the finished dialog.
 */
package norvinia.ui.window;

import static norvinia.ui.window.WindowTestHelper.click;
import static norvinia.ui.window.WindowTestHelper.disposeAll;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.waitFor;
import static norvinia.ui.window.WindowTestHelper.waitForShowingWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DatePickerJDialogTest
{
	/**
	 * A button in a shown parent frame, handed to every picker as its component argument.
	 */
	private JButton dateField;

	@BeforeEach
	public void showParent()
	{
		dateField = onEdt(() ->
			{
				JFrame frame = new JFrame("Parent");
				JButton field = new JButton("date");
				frame.add(field);
				frame.setBounds(100, 50, 200, 60);
				frame.setVisible(true);
				return field;
			});
	}

	@AfterEach
	public void disposeWindows()
	{
		disposeAll();
	}

	/** The picker is modal and shows itself in its constructor, which returns once it is closed. */
	private CompletableFuture<DatePickerJDialog> open(String dateText, boolean allowChooseYearOnly)
	{
		CompletableFuture<DatePickerJDialog> result = new CompletableFuture<DatePickerJDialog>();
		// The future completes only when the constructor returns, after the dialog has closed.
		SwingUtilities.invokeLater(() -> result.complete(new DatePickerJDialog("Pick", dateField, dateText, allowChooseYearOnly, null)));
		return result;
	}

	private static void waitForMonth(DatePickerJDialog dialog, int year, int month)
	{
		Calendar calendar = Calendar.getInstance();
		// Day 1 is valid in every month, so no day overflows into the next month; March 2024
		// formats as "March 2024" under an English default locale.
		calendar.set(year, month, 1);
		String expected = new SimpleDateFormat("MMMM yyyy").format(calendar.getTime());
		waitFor(() -> expected.equals(findMonthLabel(dialog)), "month " + expected);
	}

	private static String findMonthLabel(DatePickerJDialog dialog)
	{
		// The month label is taken as the first JLabel directly inside the first component of the
		// content pane; null lets waitFor keep polling.
		for (Component component : ((Container)dialog.getContentPane().getComponent(0)).getComponents())
		{
			if (component instanceof JLabel) return ((JLabel)component).getText();
		}
		return null;
	}

	private static DatePickerJDialog closed(CompletableFuture<DatePickerJDialog> future) throws Exception
	{
		// Waits at most 5 seconds, so a picker that never closes fails the test with a timeout
		// instead of hanging it.
		return future.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void opensOnTheGivenMonthAndReturnsTheClickedDay() throws Exception
	{
		CompletableFuture<DatePickerJDialog> future = open("15-03-2024", false);
		DatePickerJDialog dialog = waitForShowingWindow(DatePickerJDialog.class);
		waitForMonth(dialog, 2024, Calendar.MARCH);
		// The day buttons are found by their text.
		click(dialog, "20");
		assertEquals("20-03-2024", closed(future).getPickedDate());
	}

	@Test
	public void monthAndYearButtonsMoveTheGridAndSelectYearReturnsTheShownYear() throws Exception
	{
		CompletableFuture<DatePickerJDialog> future = open("15-12-2024", true);
		DatePickerJDialog dialog = waitForShowingWindow(DatePickerJDialog.class);
		waitForMonth(dialog, 2024, Calendar.DECEMBER);
		// From December 2024, >> gives December 2025 and > then crosses into January 2026.
		click(dialog, ">>");
		waitForMonth(dialog, 2025, Calendar.DECEMBER);
		click(dialog, ">");
		waitForMonth(dialog, 2026, Calendar.JANUARY);
		click(dialog, "Select year");
		dialog = closed(future);
		assertTrue(dialog.onlyYearWasSelected());
		assertEquals(2026, dialog.getPickedYear());
		// Selecting a year leaves no picked date.
		assertNull(dialog.getPickedDate());

		future = open("15-01-2024", true);
		dialog = waitForShowingWindow(DatePickerJDialog.class);
		waitForMonth(dialog, 2024, Calendar.JANUARY);
		// From January 2024, < gives December 2023 and << then gives December 2022.
		click(dialog, "<");
		waitForMonth(dialog, 2023, Calendar.DECEMBER);
		click(dialog, "<<");
		waitForMonth(dialog, 2022, Calendar.DECEMBER);
		click(dialog, "Select year");
		assertEquals(2022, closed(future).getPickedYear());

		future = open("15-01-2024", false);
		dialog = waitForShowingWindow(DatePickerJDialog.class);
		click(dialog, "<");
		waitForMonth(dialog, 2023, Calendar.DECEMBER);
		click(dialog, "31");
		assertEquals("31-12-2023", closed(future).getPickedDate());
	}

	@Test
	public void textThatDoesNotParseOpensOnTodayAndCancelGivesNull() throws Exception
	{
		Calendar today = Calendar.getInstance();
		CompletableFuture<DatePickerJDialog> future = open("no date", false);
		DatePickerJDialog dialog = waitForShowingWindow(DatePickerJDialog.class);
		waitForMonth(dialog, today.get(Calendar.YEAR), today.get(Calendar.MONTH));
		click(dialog, "Cancel");
		dialog = closed(future);
		assertNull(dialog.getPickedDate());
		assertFalse(dialog.onlyYearWasSelected());
	}
}
