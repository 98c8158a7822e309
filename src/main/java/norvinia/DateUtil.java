package norvinia;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * For example "15-03-2024".
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
	public static final SimpleDateFormat DATE_FORMAT_YEAR_ONLY = new SimpleDateFormat("yyyy");

	private static final String DATE_AND_TIME_PATTERN = "dd-MM-yyyy HH:mm:ss";

	/**
	 * A strict parse takes no out-of-range fields and must use the whole string. The shared
	 * format is copied, so it is neither changed nor used by two threads at once.
	 */
	public static Date stringToDate(SimpleDateFormat format, String dateString, boolean strict) throws ParseException {
		SimpleDateFormat formatCopy = (SimpleDateFormat) format.clone();
		formatCopy.setLenient(!strict);
		ParsePosition position = new ParsePosition(0);
		Date date = formatCopy.parse(dateString, position);
		if (date == null)
			throw new ParseException("Unparseable date: \"" + dateString + "\"", position.getErrorIndex());
		if (strict && position.getIndex() != dateString.length())
			throw new ParseException("Unparseable date: \"" + dateString + "\"", position.getIndex());
		return date;
	}

	/**
	 * For example "15-03-2024 14:05:09".
	 */
	public static String dateToDateAndTimeString(Date date) {
		return new SimpleDateFormat(DATE_AND_TIME_PATTERN).format(date);
	}

}
