/*
 * Shows one phone consultation passed in the "law_consult" intent extra: its question, its start
 * time, its reply time or a two-colored not-replied notice, and its duration in minutes. The
 * layout is set before initViews fills its views.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.entity.LawConsult;
import com.welvivio.util.StringUtils;
import com.welvivio.util.TimeUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class LawConsultDetailCallAcvitity extends BaseActivity {
	@ViewInject(R.id.q_tv)
	TextView q_tv;
	@ViewInject(R.id.ask_tv)
	TextView ask_tv;
	@ViewInject(R.id.a_tv)
	TextView a_tv;
	@ViewInject(R.id.time_tv)
	TextView time_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_law_consult_detail_call);
		initViews();
	}

	private void initViews() {
		// If the extra is missing, getSerializableExtra returns null and the first field read
		// below throws.
		LawConsult law_consult = (LawConsult) getIntent().getSerializableExtra("law_consult");
		q_tv.setText(law_consult.question);
		ask_tv.setText("咨询时间："
				+ TimeUtils.format(TimeUtils.formatServerTime(law_consult.startTime),
						"yyyy.MM.dd HH:mm"));
		// A null or empty endTime means no reply yet. The label and the word 未回复 go to
		// StringUtils.getColoredText together with the gray and light red colors.
		if (TextUtils.isEmpty(law_consult.endTime)) {
			a_tv.setText(StringUtils.getColoredText(new String[] { "回复时间：", "未回复" },
					getResources().getColor(R.color.gray), getResources().getColor(R.color.red_light)));
		}
		else {
			a_tv.setText("回复时间："
					+ TimeUtils.format(TimeUtils.formatServerTime(law_consult.endTime),
							"yyyy.MM.dd HH:mm"));			
		}
		// duration is appended as it is, so 12 gives 时长：12分钟.
		time_tv.setText("时长：" + law_consult.duration + "分钟");
	}

	@OnClick(R.id.back_bt)
	public void back(View v) {
		onBackPressed();
	}
}
