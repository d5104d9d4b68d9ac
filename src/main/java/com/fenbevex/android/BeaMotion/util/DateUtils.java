package com.fenbevex.android.BeaMotion.util;

import android.text.format.DateFormat;

import java.util.Calendar;

public class DateUtils {
	/**
	 * Today as "yyyy/MM/dd", the date prefix of DbObject.FORMAT_DATE.
	 */
	public static String getToday() {
		return (String) DateFormat.format("yyyy/MM/dd", Calendar.getInstance());
	}
}
