/*
 * Formats instants given as a Date, as epoch milliseconds or as a string of them, using
 * SimpleDateFormat patterns. It also turns millisecond durations into clock-style text and parses
 * server timestamps. The string overloads parse with Long.parseLong and return an empty string
 * when that fails. formatPersonal compares calendar days to prefix today, yesterday or the day
 * before in Chinese, and otherwise uses the full pattern.
 */
package com.welvivio.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	/** yyyy-MM-dd HH:mm:ss */
	private static final String STYLE_FULL_24 = "yyyy-MM-dd HH:mm:ss";
	
	/** HH:mm:ss 没有日期 */
	private static final String STYLE_NO_DATE = "HH:mm:ss";
	
	/**
	 * 格式化时间
	 * @param date 日期
	 * @param style 格式，为空时使用 yyyy-MM-dd HH:mm:ss
	 */
	public static String format(Date date, String style) {
		if (date == null) {
			return "";
		}

		// A blank or "null" style selects the full pattern; a new formatter is built on each call.
		SimpleDateFormat sdf = new SimpleDateFormat(StringUtils.isEmptyOrSpace(style)?STYLE_FULL_24:style);
		return sdf.format(date);
	}
	
	/**
	 * 格式化时间
	 * @param date 日期
	 * @param style 格式，为空时使用 yyyy-MM-dd HH:mm:ss
	 */
	public static String format(long date, String style) {
		return format(new Date(date), style);
	}
	
	/**
	 * 格式化时间
	 * @param date 日期（毫秒数字符串）
	 * @param style 格式，为空时使用 yyyy-MM-dd HH:mm:ss
	 */
	public static String format(String date, String style) {
		long timeNum;
		String result = "";
		try {
			timeNum = Long.parseLong(date);
		} catch (Exception e) {
			return result;
		}
		
		result = format(timeNum, style);
		
		return result;
	}
	
	/**
	 * 格式化时间 ：默认
	 * @param date 日期
	 */
	public static String format(Date date) {
		if (date == null) {
			return "";
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(STYLE_FULL_24);

		return sdf.format(date);
	}
	
	/**
	 * 格式化时间 默认
	 * @param date 日期
	 */
	public static String format(long date) {
		return format(new Date(date));
	}
	
	/**
	 * 格式化时间 默认
	 * @param date 日期（毫秒数字符串）
	 */
	public static String format(String date) {
		long timeNum;
		String result = "";
		try {
			timeNum = Long.parseLong(date);
		} catch (Exception e) {
			return result;
		}
		
		result = format(timeNum);
		
		return result;
	}
	
	/**
	 * 格式化时间
	 * @param date 日期
	 * 若为当天或者头天或者前天不显示年月，否则结果为yyyy-MM-dd HH:mm:ss
	 */
	public static String formatPersonal(Date date) {
		if (date == null) {
			return "";
		}
		
		String result;
		Calendar calToday = Calendar.getInstance();
		calToday.setTime(new Date());
		
		Calendar calInput = Calendar.getInstance();
		calInput.setTime(date);
		
		// Checks run from today backwards and the first matching day wins; a future date matches
		// none and gets the full pattern.
		if (isDaysBefore(calInput, calToday, 0)) {
			result = "今天  " + format(date, STYLE_NO_DATE);
			
		} else if (isDaysBefore(calInput, calToday, 1)) {
			result = "昨天  " + format(date, STYLE_NO_DATE);
			
		} else if (isDaysBefore(calInput, calToday, 2)) {
			result = "前天  " + format(date, STYLE_NO_DATE);
			
		} else {
			result = format(date, STYLE_FULL_24);
		}
		
		return result;
	}
	
	/** Whether input falls on the calendar day that is days before today's, across years too. */
	private static boolean isDaysBefore(Calendar input, Calendar today, int days) {
		// Cloning keeps today unchanged across the three calls from formatPersonal.
		Calendar day = (Calendar) today.clone();
		day.add(Calendar.DAY_OF_YEAR, -days);
		return input.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& input.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * 格式化时间
	 * @param date 日期
	 * 若为当天或者头天或者前天不显示年月，否则结果为yyyy-MM-dd HH:mm:ss
	 */
	public static String formatPersonal(long date) {
		return formatPersonal(new Date(date));
	}
	
	/**
	 * 格式化时间
	 * @param date 日期（毫秒数字符串）
	 * 若为当天或者头天或者前天不显示年月，否则结果为yyyy-MM-dd HH:mm:ss
	 */
	public static String formatPersonal(String date) {
		String result = "";
		long timeNum;
		try {
			timeNum = Long.parseLong(date);
		} catch (Exception e) {
			return result;
		}
		
		result = formatPersonal(timeNum);
		
		return result;
	}
	
	/**
	 * Splits whole seconds into hours, minutes and seconds. Under ten seconds the result is a
	 * zero-padded second count, or "00" when negative. Example: 3,725,000 ms is 3725 s → 1 h 2 min
	 * 5 s, giving "1:02:05" plain or "1时02分05秒" in Chinese. 65,000 ms gives "1:05" plain and
	 * "1分05秒" in Chinese, and 30,000 ms gives "00:30" plain but "30秒" in Chinese.
	 */
	public static String format2Time(int millsTime, boolean isZh_cn) {
		String result = "";
		
		int seconds  = millsTime / 1000;
		int minutes = 0;
		int hours = 0;
		if (seconds <= 9) {
			if (seconds < 0) {
				result = "00";
			} else {
				result = "0".concat(seconds + "").concat(isZh_cn?"秒":"");
			}
		} else {
			if (seconds >= 60) {
				minutes += seconds / 60;
				seconds = seconds % 60;
			}
			if (minutes >= 60) {
				hours += minutes / 60;
				minutes = minutes % 60;
			}
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(hours>0?(hours + (isZh_cn?"时":":")):"");
			sb.append((minutes>0?((hours>0 && minutes<10?"0":"") + minutes + (isZh_cn?"分":":")):(isZh_cn?"":"00:")));
			sb.append((((minutes>0 || !isZh_cn) && seconds<10)?"0":"") + (isZh_cn?seconds + "秒":seconds));
			
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * 格式化时间为 mm:ss
	 * @param millsTime
	 * @return {@link String} 格式化后的时间
	 */
	public static String format2Time(int millsTime){
		
		// Minutes are not wrapped into hours, so 3,725,000 ms gives "62:05"; minutes are padded to
		// two digits only when they are a single digit.
		int mIntMinutes = 0;
		int mIntSeconds = 0;
		
		mIntSeconds  = millsTime / 1000;
		mIntMinutes  = mIntSeconds/60;
		
		String minutesText = String.valueOf(mIntMinutes);
		String secondsText = String.valueOf(mIntSeconds%60);
		
		String time = minutesText.length() < 1 ? "00" : (minutesText.length() == 1 ? "0".concat(minutesText) : minutesText);
		
		time = time.concat(":");
		
		if (secondsText.length() == 1) {
			time = time.concat("0").concat(secondsText);
		} else {
			time = time.concat(secondsText);
		}
		
		return time;
	}
	
	/**
	 * Takes the text before the first '.', replaces each 'T' with a space, parses it with the full
	 * pattern in the default time zone, and adds eight hours (28,800,000 ms). Any failure,
	 * including a missing '.' or null input, returns 0.
	 */
	public static long formatServerTime(String time) {
		
		long millis = 0;
		try {
			String result = time
					.substring(0, time.indexOf("."))
					.replace("T", " ");
			
			SimpleDateFormat sdf = new SimpleDateFormat(STYLE_FULL_24);
			Date d = sdf.parse(result);
			millis = d.getTime() + 8 * 60 * 60 * 1000;
		} catch (Exception e) {
		}
		return millis;
	}
}
