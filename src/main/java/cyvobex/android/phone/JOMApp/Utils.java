package cyvobex.android.phone.JOMApp;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Cache cutoffs: the times, in US/Central like MainActivity.checkCacheFreshness, when the server
 * publishes new content. Content cached before the latest cutoff is stale.
 */
public class Utils {
	public static final int CUTOFF_HOUR = 3;

	/**
	 * The latest 03:00 US/Central at or before now.
	 */
	public static Date dailyCacheDate() {
		return latestCutoff(24);
	}

	/**
	 * The latest 03:00 or 15:00 US/Central at or before now.
	 */
	public static Date twiceDailyCacheDate() {
		return latestCutoff(12);
	}

	private static Date latestCutoff(int everyHours) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("US/Central"));
		Date now = cal.getTime();
		cal.set(Calendar.HOUR_OF_DAY, CUTOFF_HOUR);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTime().after(now)) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		if (everyHours == 12) {
			cal.set(Calendar.HOUR_OF_DAY, CUTOFF_HOUR + 12);
			if (cal.getTime().after(now)) {
				cal.set(Calendar.HOUR_OF_DAY, CUTOFF_HOUR);
			}
		}
		return cal.getTime();
	}
}
