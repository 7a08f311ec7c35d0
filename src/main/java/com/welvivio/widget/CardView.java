/*
 * Renders one coupon card: its value, used or unused state, coupon number and expiry date, on a
 * background chosen by the used state. initView inflates the layout and adds 10 dp of vertical
 * padding. Both setParams variants fill the texts, then resize the card to the full screen width
 * and a height scaled from the screen height. They differ only in the date: setParams passes it
 * through TimeUtils and shows it as year/month/day, while setParamsFromMeng shows the string as
 * given. Both edit getLayoutParams in place, so the card must already have layout params, e.g.
 * from being added to a parent.
 */
package com.welvivio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.util.ConvertUtils;
import com.welvivio.util.DeviceUtils;
import com.welvivio.util.TimeUtils;

public class CardView extends FrameLayout {

	View root_v;
	TextView value_tv;
	TextView state_tv;
	TextView id_tv;
	TextView time_tv;
	
	/**
	 * Ten density-independent pixels in pixels, used for the top and bottom padding and added
	 * twice to the card height.
	 */
	int dp10;

	public CardView(Context context) {
		super(context);
		initView();
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressLint("NewApi")
	public CardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		inflate(getContext(), R.layout.card, this);

		root_v = findViewById(R.id.root_v);
		value_tv = (TextView) findViewById(R.id.value_tv);
		state_tv = (TextView) findViewById(R.id.state_tv);
		id_tv = (TextView) findViewById(R.id.id_tv);
		time_tv = (TextView) findViewById(R.id.time_tv);

		dp10 = ConvertUtils.dip2px(getContext(), 10);
		setPadding(0, dp10, 0, dp10);
	}

	public void setParams(int value, String id, String time, boolean used, String type) {
		// Type "CP0001" shows the value as a percentage, e.g. 15 gives "15%"; any other type, null
		// included, gives "￥15".
		if ("CP0001".equals(type)) {
			value_tv.setText(value + "%");
		} else {
			value_tv.setText("￥" + value);
		}
		state_tv.setText(used ? "已使用" : "未使用");
		id_tv.setText("优惠券编号：" + id);
		// The server time is parsed by TimeUtils.formatServerTime and then rendered with the
		// pattern yyyy/MM/dd.
		time_tv.setText("有效期：" + TimeUtils.format(TimeUtils.formatServerTime(time), "yyyy/MM/dd"));
		root_v.setBackgroundResource(used ? R.drawable.ic_card_used_bg : R.drawable.ic_card_bg);
		ViewGroup.LayoutParams pl = getLayoutParams();
		pl.width = DeviceUtils.getScreenWidth(getContext());
		// Height scales 296 px from a 1920 px-tall screen plus both paddings, e.g. a 1280 px
		// screen with dp10 = 30 gives 1280 * 296 / 1920 = 197 (integer division) + 60 = 257 px.
		pl.height = DeviceUtils.getScreenHeight(getContext()) * 296 / 1920 + dp10 * 2;
		setLayoutParams(pl);
	}
	
	public void setParamsFromMeng(int value, String id, String time, boolean used, String type) {
		if ("CP0001".equals(type)) {
			value_tv.setText(value + "%");
		} else {
			value_tv.setText("￥" + value);
		}
		state_tv.setText(used ? "已使用" : "未使用");
		id_tv.setText("优惠券编号：" + id);
		time_tv.setText("有效期：" + time);
		root_v.setBackgroundResource(used ? R.drawable.ic_card_used_bg : R.drawable.ic_card_bg);
		ViewGroup.LayoutParams pl = getLayoutParams();
		pl.width = DeviceUtils.getScreenWidth(getContext());
		pl.height = DeviceUtils.getScreenHeight(getContext()) * 296 / 1920 + dp10 * 2;
		setLayoutParams(pl);
	}

	/**
	 * INVISIBLE rather than GONE keeps the state label's space, so the card layout does not shift.
	 */
	public void setUsedShow(boolean show) {
		state_tv.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}
