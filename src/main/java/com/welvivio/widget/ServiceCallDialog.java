/*
 * Asks whether to phone the number in AppConfig.SERVICE_CALL, which is shown large as the message;
 * the right button places the call and the left one only closes the dialog.
 */
package com.welvivio.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;

import com.welvivio.R;
import com.welvivio.app.AppConfig;

public class ServiceCallDialog extends BaseDialog {

	public ServiceCallDialog(Context context) {
		super(context);

		setTitleText("拨打法率咨询热线");
		message_tv.setText(AppConfig.SERVICE_CALL);
		message_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		message_tv.setTextColor(getContext().getResources().getColor(
				R.color.blue_light));
		left_tv.setTextColor(getContext().getResources().getColor(
				R.color.red_light));
		right_tv.setText("立即拨打");
		right_tv.setTextColor(getContext().getResources().getColor(
				R.color.blue_light));

		setOnClickListener(new BaseDialog.OnClickListener() {

			@Override
			public void onRightClick(BaseDialog dialog) {
				dialog.dismiss();

				Intent it = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + AppConfig.SERVICE_CALL));
				// Needed because the dialog's context may not be an Activity; ACTION_CALL also
				// requires the CALL_PHONE permission.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(it);
			}

			@Override
			public void onLeftClick(BaseDialog dialog) {
				dialog.dismiss();
			}
		});
	}
}
