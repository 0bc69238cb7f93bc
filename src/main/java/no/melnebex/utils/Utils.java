package no.melnebex.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
	/** Short month names, January first, each ending with "." */
	public static String[] months = { "Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.",
			"Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec." };

	private static String displayDatePattern() {
		return AppConfiguration.USA_DATEFORMAT ? "MM/dd/yyyy" : "dd.MM.yyyy";
	}

	/** The date as "dd.MM.yyyy", or "MM/dd/yyyy" with USA_DATEFORMAT. */
	public static String formatDate(String lang, Date date) {
		return new SimpleDateFormat(displayDatePattern(), new Locale(lang)).format(date);
	}

	/**
	 * A display date ("dd.MM.yyyy HH:mm" or "dd.MM.yyyy"; month first with USA_DATEFORMAT) as
	 * "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; anything else is returned unchanged.
	 */
	public static String getDBDateFormat(String displayDate) {
		String[][] formats = { { displayDatePattern() + " HH:mm", "yyyy-MM-dd HH:mm" }, { displayDatePattern(), "yyyy-MM-dd" } };
		for (String[] f : formats) {
			SimpleDateFormat in = new SimpleDateFormat(f[0], Locale.US);
			in.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = in.parse(displayDate, pos);
			if (date != null && pos.getIndex() == displayDate.length()) {
				return new SimpleDateFormat(f[1], Locale.US).format(date);
			}
		}
		return displayDate;
	}
}
