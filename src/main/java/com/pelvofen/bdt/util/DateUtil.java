/*
 * Small helpers for the current epoch milliseconds and for formatting durations and dates as text.
 */
package com.pelvofen.bdt.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class DateUtil {

	public static long getCurrentTime() {
		return (new Date()).getTime();
	}

	public static String format(long time) {
		// Example: 61234 ms gives "01:01:234".
		return DurationFormatUtils.formatDuration(time, "mm:ss:SSS");
	}

	public static String format(Date date, final String format) {
		return new SimpleDateFormat(format).format(date);
	}
}
