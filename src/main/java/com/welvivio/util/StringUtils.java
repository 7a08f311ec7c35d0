/*
 * Provides string checks, regex extraction, cutting text between markers, and builders of
 * SpannableString that color or style text. isEmptyOrSpace is the shared guard: the regex helpers
 * return null or an unstyled span when their input fails it. The three getColoredText overloads
 * reuse the last color or style when given fewer than there are regexes or pieces.
 */
package com.welvivio.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Whether the specified string is empty, basically same as
	 * {@link android.text.TextUtils#isEmpty(CharSequence)} .
	 * 
	 * @return true if specified string is empty, false otherwise
	 */
	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	/**
	 * 判断字符串是否为空、空白或 "null"
	 */
	public static boolean isEmptyOrSpace(String str) {
		// Example: "", "  " and "NULL" all give true; " a " gives false.
		if (isEmpty(str) || str.trim().length() <= 0 || str.equalsIgnoreCase("null")) {
			return true;
		}
		return false;
	}

	/**
	 * 通过指定的正则表达式获得对应的匹配结果
	 * 
	 * @return 匹配结果，参数无效时为null
	 */
	public static List<String> getMatches(String content, String regex) {
		if (StringUtils.isEmptyOrSpace(content) || StringUtils.isEmptyOrSpace(regex)) {
			return null;
		}

		List<String> items = new ArrayList<String>();

		Pattern p1 = Pattern.compile(regex);
		Matcher match = p1.matcher(content);
		// Collects every non-overlapping match in order; no match yields an empty list, unlike the
		// null returned for empty input.
		while (match != null && match.find()) {
			items.add(match.group());
		}
		return items;
	}

	/**
	 * 从目标字符串上截取一段字段
	 * 
	 * @param text
	 *            目标字符串
	 * @param start
	 *            起始字符串，为null时,表示从起始索引为0开始截取
	 * @param end
	 *            结束字符串，为null时,表示截取到text.length为止
	 * @return 两个标记都不存在时为空字符串
	 */
	public static String subString(String text, String start, String end) {
		if (!isEmptyOrSpace(text)) {
			// Only when both markers are given and neither occurs does the result become empty; a
			// missing start falls back to index 0 and a missing end to the text length. The end is
			// searched after the start marker, so "a[b]c" with "[" and "]" gives "b", and "abc"
			// with "x" and "c" gives "ab". Blank text is returned unchanged.
			if (start != null && end != null && !text.contains(start) && !text.contains(end)) {
				text = "";
			} else {
				int startIndex = 0;
				if (start != null && text.contains(start)) {
					startIndex = text.indexOf(start) + start.length();
				}
				int endIndex = text.length();
				if (end != null && text.indexOf(end, startIndex) >= 0) {
					endIndex = text.indexOf(end, startIndex);
				}
				if (startIndex <= endIndex) {
					text = text.substring(startIndex, endIndex);
				}
			}
		}
		return text;
	}

	/**
	 * 给指定的字符串着色
	 * 
	 * @param s
	 *            目标字符串
	 * @param regs
	 *            正则表达式数组，指定需要着色的字符串
	 * @param colors
	 *            颜色数组,与正则表达式数组对应
	 */
	public static SpannableString getColoredText(String s, String[] regs, int[] colors) {
		SpannableString sp = new SpannableString(s);

		if (StringUtils.isEmptyOrSpace(s) || regs == null || regs.length < 1 || colors == null || colors.length < 1) {
			return sp;
		}

		// Example: three regexes with colors {red, blue} color the third regex's matches blue,
		// since color keeps its last assigned value.
		int color = colors[0];
		for (int i = 0; i < regs.length; i++) {
			if (colors.length > i) {
				color = colors[i];
			}

			Pattern p = Pattern.compile(regs[i]);
			Matcher m = p.matcher(s);
			while (m.find()) {
				int start = m.start();
				int end = m.end();
				sp.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return sp;
	}

	/**
	 * 给指定的字符数组设置样式
	 * 
	 * @param texts
	 *            目标字符串
	 * @param styles
	 *            字符样式数组
	 */
	public static SpannableString getColoredText(Context ctx, String[] texts, int... styles) {
		if (texts == null || texts.length < 1) {
			return new SpannableString("");
		}
		StringBuilder sb = new StringBuilder("");
		for (String text : texts) {
			sb.append(text);
		}
		SpannableString sp = new SpannableString(sb.toString());

		if (ctx == null || styles == null || styles.length < 1) {
			return sp;
		}

		// start tracks each piece's offset in the joined text, so piece i spans [start, start +
		// length); pieces "ab" and "c" give spans 0–2 and 2–3.
		int start = 0;
		int style = styles[0];
		for (int i = 0; i < texts.length; i++) {
			if (styles.length > i) {
				style = styles[i];
			}
			sp.setSpan(new TextAppearanceSpan(ctx, style), start, start + texts[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start += texts[i].length();
		}

		return sp;
	}

	/**
	 * 给指定的字符数组着色
	 * 
	 * @param texts
	 *            目标字符串
	 * @param colors
	 *            颜色数组
	 */
	public static SpannableString getColoredText(String[] texts, int... colors) {
		if (texts == null || texts.length < 1) {
			return new SpannableString("");
		}
		StringBuilder sb = new StringBuilder("");
		for (String text : texts) {
			sb.append(text);
		}
		SpannableString sp = new SpannableString(sb.toString());

		if (colors == null || colors.length < 1) {
			return sp;
		}

		// Same offset walk as the styled overload, with colors in place of style resources.
		int start = 0;
		int color = colors[0];
		for (int i = 0; i < texts.length; i++) {
			if (colors.length > i) {
				color = colors[i];
			}
			sp.setSpan(new ForegroundColorSpan(color), start, start + texts[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start += texts[i].length();
		}

		return sp;
	}
}
