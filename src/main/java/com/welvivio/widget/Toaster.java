/*
 * Shows messages through one shared Toast, posting every show and hide to the UI thread via the
 * application's runOnUiThread so callers may use it from any thread. Reusing sToast makes a new
 * message replace the text of the current toast rather than queue another.
 */
package com.welvivio.widget;

import android.text.TextUtils;
import android.widget.Toast;

import com.welvivio.app.BaseApplication;

public class Toaster {

	/**
	 * Created on the first non-empty message and only touched inside runnables run on the UI
	 * thread.
	 */
	private static Toast sToast;

	public static void show(String message) {
		show(message, Toast.LENGTH_LONG);
	}

	public static void show(final String message, final int duration) {
		BaseApplication.getBaseApplication().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				show_(message, duration);
			}
		});

	}

	private static void show_(String message, int duration) {
		// Null or empty messages are ignored.
		if (!TextUtils.isEmpty(message)) {
			if (sToast == null) {
				// The duration given here is replaced by setDuration below on every call.
				sToast = Toast.makeText(BaseApplication.getBaseApplication(),
						message, Toast.LENGTH_LONG);
			} else {
				sToast.setText(message);
			}
			sToast.setDuration(duration);
			sToast.show();
		}
	}

	public static void hide() {
		BaseApplication.getBaseApplication().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hide_();
			}
		});

	}

	private static void hide_() {
		if (sToast != null) {
			// Cancel keeps the instance, so the next show reuses it.
			sToast.cancel();
		}
	}
}
