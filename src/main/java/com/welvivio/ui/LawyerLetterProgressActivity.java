/*
 * Loads the letter named by the "letter_id" extra and fills the five step views with the time each
 * progress code was reached. Step index i maps to code "LS000" + (i + 1), so STEPS[0] shows LS0001
 * and STEPS[4] shows LS0005. A failed request only shows a toast.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.entity.LawyerLetter;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.TimeUtils;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 律师函进度 ("letter_id"): the letter's steps from submitted (LS0001) to mailed (LS0005), each with
 * the time the letter reached it (/letter/getDetail).
 */
public class LawyerLetterProgressActivity extends BaseActivity {
	/**
	 * The order of these views must match the LS0001 to LS0005 code order that onSuccess builds
	 * from the index.
	 */
	private static final int[] STEPS = {R.id.step1_tv, R.id.step2_tv, R.id.step3_tv, R.id.step4_tv, R.id.step5_tv};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lawyer_letter_progress);
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/letter/getDetail?id=" + getIntent().getStringExtra("letter_id"), new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				LawyerLetter letter = JsonUtils.toObject(response.result, LawyerLetter.class);
				// A null progress map skips every step, and a step with no time keeps the layout's
				// own text.
				for (int i = 0; i < STEPS.length && letter.progress != null; i++) {
					String time = letter.progress.get("LS000" + (i + 1));
					if (time != null) {
						((TextView) findViewById(STEPS[i])).setText(TimeUtils.format(TimeUtils.formatServerTime(time), "yyyy-MM-dd HH:mm"));
					}
				}
			}

			@Override
			public void onFailure(String msg, boolean catched) {
				showToast("获取进度失败，请重试");
			}
		});
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}
}
