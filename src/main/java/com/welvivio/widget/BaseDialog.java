/*
 * Shows a centered two-button dialog with an optional title and a message, four fifths of the
 * screen wide and as tall as its content. The public constructor chains to the private themed one,
 * then inflates the layout and looks up all five views, so every setter works right after
 * construction. Button taps reach a caller only after setOnClickListener registers this dialog as
 * both buttons' handler; onClick then routes by view id to onLeftClick or onRightClick. The dialog
 * never dismisses itself on a button tap, so the listener must call dismiss.
 */
package com.welvivio.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.util.DeviceUtils;

@SuppressLint("InflateParams")
public class BaseDialog extends Dialog implements View.OnClickListener {

	TextView title_tv;
	TextView message_tv;
	TextView left_tv;
	View divider;
	TextView right_tv;

	public BaseDialog(Context context) {
		this(context, R.style.StyleBaseDialog);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		// Width is a fixed share of the screen, e.g. 1080 px wide gives 1080 * 4 / 5 = 864 px,
		// while the height wraps the content.
		this.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog, null), new FrameLayout.LayoutParams(DeviceUtils.getScreenWidth(context) * 4 / 5, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		title_tv = (TextView) this.findViewById(R.id.title_tv);
		message_tv = (TextView) this.findViewById(R.id.message_tv);
		left_tv = (TextView) this.findViewById(R.id.left_tv);
		divider = this.findViewById(R.id.divider);
		right_tv = (TextView) this.findViewById(R.id.right_tv);
	}

	private BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	private BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public void setTitleText(String title) {
		// A null or empty title removes the title row with GONE, so the message moves up; any
		// other text shows it.
		title_tv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		title_tv.setText(title);
	}

	public void setMessageText(String message) {
		message_tv.setText(message);
	}
	
	public void setMessageGravity(int gravity) {
		message_tv.setGravity(gravity);
	}

	public void setLeftText(String left) {
		left_tv.setText(left);
	}

	public void setRightText(String right) {
		right_tv.setText(right);
	}

	OnClickListener clickListener;

	/**
	 * The buttons get their click handler only here, so until this runs taps on them do nothing;
	 * passing null keeps the handler but onClick then ignores taps.
	 */
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
		left_tv.setOnClickListener(this);
		right_tv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			// Both buttons share this handler, so the view id tells them apart; a click from any
			// other view is ignored.
			if (v.getId() == R.id.left_tv) {
				clickListener.onLeftClick(this);
			} else if (v.getId() == R.id.right_tv) {
				clickListener.onRightClick(this);
			}
		}
	}

	public interface OnClickListener {
		void onLeftClick(BaseDialog dialog);

		void onRightClick(BaseDialog dialog);
	}
}
