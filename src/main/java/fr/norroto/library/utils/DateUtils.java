package fr.norroto.library.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the ISO-8601 dates of notifications and their media in the phone's own date format.
 */
public class DateUtils {
	/**
	 * "2024-03-01T12:30:00Z", with or without fractions of a second, with "Z" or an offset such as
	 * "+01:00", becomes a local date and time; text that is not such a date is returned as it is.
	 */
	public static String convertFromISO8601(String date) {
		if (date == null) {
			return "";
		}
		// The pattern takes no fractions, so they are removed. "Z" becomes "+00:00" so both forms
		// of the offset parse alike.
		String l_Date = date.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+00:00");
		try {
			// Locale.US makes the input parse the same on every phone; only the output follows the
			// phone's locale.
			Date l_Parsed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(l_Date);
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(l_Parsed);
		} catch (ParseException e) {
			return date;
		}
	}
}
