/*
 * A modal calendar dialog that parses an initial date text, shows one month as a grid of day
 * buttons under weekday labels, and records the day, or only the year, that the user picked. The
 * constructor parses the text into the displayed year and month and the preselected start date. It
 * wires navigation buttons that change year or month and call updateDate, places the dialog under
 * the parent component kept on screen, and then blocks in setVisible(true) because the dialog is
 * modal. After it closes, the caller reads onlyYearWasSelected, getPickedYear or getPickedDate.
 */
package norvinia.ui.window;

import norvinia.DateUtil;
import norvinia.Util;
import norvinia.ui.other.GUIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DatePickerJDialog extends AbstractJDialog {
	private static final long serialVersionUID = 2861477430791190912L;

	private static final SimpleDateFormat DEFAULT_DATE_FORMAT = DateUtil.DATE_FORMAT;
	private static final String[] HEADER = new String[] { "Mon", "Tue", "Wed", "Thur", "Fri", "Sat", "Sun" };
	/**
	 * One header row of weekday labels plus six week rows, matching the 42 day buttons created
	 * below.
	 */
	private static final int ROWS = 7;
	private static final int COLUMNS = 7;

	private SimpleDateFormat simpleDateFormat;

	// year of currently render month in the gui
	private int month;
	private int year;
	private JLabel monthYearJLabel;
	// result
	private String pickedDay;
	private int pickedYear;
	private boolean onlyYearWasSelected;

	private JButton[] buttons;

	private int nowYear;
	private int nowMonth;
	private int nowDay;

	/**
	 * Preselected date from the parsed text; startDay -1 means no day is highlighted.
	 */
	private int startYear;
	private int startMonth;
	private int startDay;

	public DatePickerJDialog(String _title, JComponent _parentComponent, String _dateText) {
		this(_title, _parentComponent, _dateText, null);
	}

	public DatePickerJDialog(String _title, JComponent _parentComponent, String _dateText, boolean _allowChooseYearOnly, JComponent _customBottomControl) {
		this(_title, _parentComponent, _dateText, null, _allowChooseYearOnly, _customBottomControl);
	}

	public DatePickerJDialog(String _title, JComponent _parentComponent, String _dateText, SimpleDateFormat _sdf) {
		this(_title, _parentComponent, _dateText, _sdf, false, null);
	}

	public DatePickerJDialog(String _title, JComponent _parentComponent, String _dateText, SimpleDateFormat _sdf, boolean _allowChooseYearOnly, JComponent _customBottomControl) {
		super(_title != null ? _title : "Select a date");

		if (_sdf != null) {
			simpleDateFormat = _sdf;
		} else {
			simpleDateFormat = DEFAULT_DATE_FORMAT;
		}

		// detect now
		Calendar now = Calendar.getInstance();
		nowYear = now.get(Calendar.YEAR);
		nowMonth = now.get(Calendar.MONTH);
		nowDay = now.get(Calendar.DAY_OF_MONTH);

		// Set only when the full format fails but the year-only format parses.
		boolean isPickYearOnly = false;
		if (_dateText != null && _dateText.length() > 0) {
			try {
				// now contain date selected
				now.setTime(DateUtil.stringToDate(simpleDateFormat, _dateText, true));
			} catch (ParseException e) {
				if (_allowChooseYearOnly) {
					try {
						now.setTime(DateUtil.stringToDate(DateUtil.DATE_FORMAT_YEAR_ONLY, _dateText, true));
						isPickYearOnly = true;
					} catch (ParseException e2) {
						// If both formats fail, the calendar still holds today, so today becomes
						// the preselected date.
						Util.printMessageWithSourceLine(e2.getMessage());
					}
				} else {
					Util.printMessageWithSourceLine(e.getMessage());
				}
			}
		}
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH);
		startYear = now.get(Calendar.YEAR);
		startMonth = now.get(Calendar.MONTH);
		startDay = now.get(Calendar.DAY_OF_MONTH);

		if (isPickYearOnly) {
			// because not pre-selected a day, display current month, no selected date
			Calendar now2 = Calendar.getInstance();
			month = now2.get(Calendar.MONTH);
			startMonth = now2.get(Calendar.MONTH);
			startDay = -1;
		}

		// first panel
		JPanel firstJPanel = new JPanel(new GridLayout(1, 3));
		add(firstJPanel, BorderLayout.NORTH);

		JPanel prevSubJPanel = new JPanel(new GridLayout(1, 2));
		firstJPanel.add(prevSubJPanel);

		JButton prevYearJButton = new JButton("<<");
		prevSubJPanel.add(prevYearJButton);
		prevYearJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the year changes; the displayed month stays the same.
				year--;
				updateDate();
			}
		});

		JButton prevJButton = new JButton("<");
		prevSubJPanel.add(prevJButton);
		prevJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Wraps from January (0) to December (11) of the previous year; the next button
				// wraps the other way.
				if (--month < 0) {
					month = Calendar.DECEMBER;
					year--;
				}
				updateDate();
			}
		});

		// display selected month year
		monthYearJLabel = new JLabel("", JLabel.CENTER);
		firstJPanel.add(monthYearJLabel);

		JPanel nextSubJPanel = new JPanel(new GridLayout(1, 2));
		firstJPanel.add(nextSubJPanel);

		JButton nextJButton = new JButton(">");
		nextSubJPanel.add(nextJButton);
		nextJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (++month > Calendar.DECEMBER) {
					month = Calendar.JANUARY;
					year++;
				}
				updateDate();
			}
		});

		JButton nextYearJButton = new JButton(">>");
		nextSubJPanel.add(nextYearJButton);
		nextYearJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				year++;
				updateDate();
			}
		});

		// calendar
		JPanel mainPanel = new JPanel(new GridLayout(ROWS, COLUMNS));
		add(mainPanel, BorderLayout.CENTER);
		mainPanel.setPreferredSize(new Dimension(400, 120));

		for (int i = 0; i < HEADER.length; i++) {
			mainPanel.add(new JLabel(HEADER[i], JLabel.CENTER));
		}

		// Six weeks of seven: a 31-day month starting on Sunday begins at index 6 and ends at
		// index 36, within 42.
		buttons = new JButton[42];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new JButton();
			mainPanel.add(buttons[i]);
			// must final for inner class
			final int buttonIndex = i;
			buttons[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A JButton's action command defaults to its text, so blank cells give "" and
					// are ignored.
					String day = buttons[buttonIndex].getActionCommand();
					if (day.length() == 0) {
						return;
					}
					// Only the day text is kept; getPickedDate adds the year and month displayed
					// at the time of the click.
					pickedDay = day;
					dispose();
				}
			});
		}

		// bottom panel for custom components
		JPanel bottomPanel = new JPanel(new GridLayout(1, 3));
		add(bottomPanel, BorderLayout.SOUTH);

		// first custom bottom panel is custom component
		if (_customBottomControl != null) {
			bottomPanel.add(_customBottomControl);
		} else {
			// and maybe left empty
			bottomPanel.add(new JPanel());
		}

		if (_allowChooseYearOnly) {
			JButton chooseYearJButton = new JButton("Select year");
			bottomPanel.add(chooseYearJButton);
			chooseYearJButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The displayed year is taken, whatever day was preselected.
					pickedYear = year;
					onlyYearWasSelected = true;
					dispose();
				}
			});
		} else {
			bottomPanel.add(new JPanel());
		}

		JButton cancelJButton = new JButton("Cancel");
		bottomPanel.add(cancelJButton);
		cancelJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing pickedDay makes getPickedDate return null after a cancel.
				pickedDay = null;
				dispose();
			}
		});

		// display calendar
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateDate();
			}
		});

		pack();

		// x centers the dialog under the parent and y is the parent's bottom edge; e.g. a parent
		// at (300,200) that is 200 wide and 30 high, with a dialog 400 wide, gives x = 300+100-200
		// = 200 and y = 230.
		Point parentPosOnScreen = _parentComponent.getLocationOnScreen();
		int x = parentPosOnScreen.x + _parentComponent.getWidth() / 2 - getWidth() / 2;
		int y = parentPosOnScreen.y + _parentComponent.getHeight();

		// ensures on display
		Dimension ss = GUIUtil.getScreenSize();
		// Moves the dialog back so its far edge sits 50 pixels inside the screen; e.g. screen
		// width 1000, dialog width 400, x 800 gives x = 550.
		if (x + getWidth() > ss.width) {
			System.out.println("x + width > screenSize.width " + this);
			x = ss.width - getWidth() - 50;
		}
		if (y + getHeight() > ss.height) {
			System.out.println("y + height > screenSize.height " + this);
			y = ss.height - getHeight() - 50;
		}
		// Negative positions, from a parent near the top-left or a dialog larger than the screen,
		// are replaced with 50.
		if (x < 0) {
			x = 50;
		}
		if (y < 0) {
			y = 50;
		}
		setLocation(x, y);

		// setVisible(true) must be into the end
		setModal(true);
		setVisible(true);
	}

	public void updateDate() {
		// Every cell is first blanked and disabled, so cells outside the month stay grey and
		// cannot be clicked.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setText("");
			buttons[i].setEnabled(false);
			buttons[i].setBackground(new Color(215, 215, 215));
			buttons[i].setForeground(Color.BLACK);
		}

		Calendar currCalendar = Calendar.getInstance();
		// Day 1 gives the weekday the month starts on.
		currCalendar.set(year, month, 1);
		int selectedYear = currCalendar.get(Calendar.YEAR);
		int selectedMonth = currCalendar.get(Calendar.MONTH);
		int firstDayOfWeek = currCalendar.get(Calendar.DAY_OF_WEEK);
		int lastDayOfMonth = currCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7; adding 5 modulo 7 maps Monday (2) to 0 and
		// Sunday (1) to 6, matching HEADER, which starts on Monday; e.g. Wednesday (4) gives 9 % 7
		// = 2.
		int firstPos = (firstDayOfWeek + 5) % 7;

		for (int i = 1; i <= lastDayOfMonth; i++) {
			buttons[firstPos].setText("" + i);
			buttons[firstPos].setEnabled(true);

			// today -> red
			if (selectedYear == nowYear && selectedMonth == nowMonth && i == nowDay) {
				buttons[firstPos].setForeground(Color.RED);

				// and set focus if the selected date is not in this month
				if (selectedYear != startYear || selectedMonth != startMonth) {
					buttons[firstPos].requestFocusInWindow();
				}
			}

			// the selected -> color
			if (selectedYear == startYear && selectedMonth == startMonth && i == startDay) {
				buttons[firstPos].setBackground(new Color(150, 150, 255));

				// and set focus
				buttons[firstPos].requestFocusInWindow();
			}

			firstPos++;
		}

		// The month name comes from the default locale.
		monthYearJLabel.setText(new SimpleDateFormat("MMMM yyyy").format(currCalendar.getTime()));
	}

	// data use result
	public boolean onlyYearWasSelected() {
		return onlyYearWasSelected;
	}

	public int getPickedYear() {
		return pickedYear;
	}

	/**
	 * Null when the dialog was cancelled or closed without a day click.
	 */
	public String getPickedDate() {
		if (pickedDay == null || pickedDay.equals("")) {
			return null;
		}
		if (onlyYearWasSelected) {
			throw new RuntimeException("onlyYearWasSelected use getPickedYear() and onlyYearWasSelected()");
		}

		Calendar ret = Calendar.getInstance();
		// The picked day is combined with the displayed year and month and formatted with the
		// dialog's format, the default format or the one passed in.
		ret.set(year, month, Integer.parseInt(pickedDay));
		return simpleDateFormat.format(ret.getTime());
	}
}
