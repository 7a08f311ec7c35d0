/*
 * A compound view that inflates the time_off layout into itself, stacked vertically, and fills
 * three text views with the used amount, the remaining amount and an end time. setCount builds the
 * three labelled strings and passes them to setText, which colors the remaining text through
 * StringUtils.
 */
package com.welvivio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.util.StringUtils;

public class TimeOffView extends LinearLayout {

	public TimeOffView(Context context) {
		super(context);
		initView();
	}

	public TimeOffView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressLint("NewApi")
	public TimeOffView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Looked up once in initView, which every constructor calls before setText can run.
	 */
	TextView used_tv, left_tv, time_tv;

	private void initView() {
		setOrientation(LinearLayout.VERTICAL);
		inflate(getContext(), R.layout.time_off, this);
		used_tv = (TextView) findViewById(R.id.used_tv);
		left_tv = (TextView) findViewById(R.id.left_tv);
		time_tv = (TextView) findViewById(R.id.time_tv);

	}

	public void setText(String usedText, String leftText, String timeText) {

		used_tv.setText(usedText);
		// getColoredText receives parallel arrays, pairing the pattern \\d* with the blue_light
		// color.
		left_tv.setText(StringUtils.getColoredText(leftText,
				new String[] { "\\d*" },
				new int[] { getResources().getColor(R.color.blue_light) }));
		time_tv.setText(timeText);
	}

	public void setCount(String used, String left, String unit, String time) {
		// The unit is left off when left equals the literal "无限时", and a null time shows as "--";
		// used "3" with unit "h" gives "已用\n3 h".
		setText("已用\n" + used + " " + unit,
				"剩余\n"
						+ ("无限时".equals(left) ? left : (left + " " + unit)),
				"有限期至：" + (time == null ? "--" : time));
	}
}
