/*
 * Shows a centered loading message in a dialog three fifths of the screen wide and one sixth as
 * tall. The back key and outside touches cannot close it, so the caller must dismiss it. The
 * message constructor chains to the plain one, then sets the text.
 */
package com.welvivio.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.util.DeviceUtils;

@SuppressLint("InflateParams")
public class LoadingDialog extends Dialog {

	TextView message_tv;

	public LoadingDialog(Context context) {
		this(context, R.style.StyleBaseDialog);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		// Both sizes are fixed shares of the screen, e.g. 1080 x 1920 px gives 648 x 320 px.
		this.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_loading, null), new FrameLayout.LayoutParams(DeviceUtils.getScreenWidth(context) * 3 / 5, DeviceUtils.getScreenHeight(context) / 6, Gravity.CENTER));
		message_tv = (TextView) this.findViewById(R.id.message_tv);
	}

	public LoadingDialog(Context context, String message) {
		this(context);
		message_tv.setText(message);
	}

	private LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	private LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public void setMessageText(String message) {
		message_tv.setText(message);
	}
}
