/*
 * Shows a BaseDialog with only its right button: the left button and divider are hidden, and
 * tapping a button only dismisses the dialog.
 */
package com.welvivio.widget;

import android.content.Context;
import android.view.View;

public class OneButtonDialog extends BaseDialog {

	public OneButtonDialog(Context context) {
		super(context);
		
		divider.setVisibility(View.GONE);
		left_tv.setVisibility(View.GONE);

		setOnClickListener(new BaseDialog.OnClickListener() {
			
			@Override
			public void onRightClick(BaseDialog dialog) {
				dialog.dismiss();
			}
			
			@Override
			public void onLeftClick(BaseDialog dialog) {
				dialog.dismiss();
			}
		});
	}
}
