/*
 * Fetches one file consultation by the "law_consult_id" extra and fills the screen from the JSON
 * reply: submit time, question, one row per attached file, and the answer once endTime is set.
 * onStart shows a loading dialog that onCallBack dismisses. A parse error in onSuccess is routed
 * to onFailure, whose dialog either just closes or also finishes the activity. Each file row opens
 * PictureActivity with a download URL built from its fileId.
 */
package com.welvivio.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.ConvertUtils;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.BaseDialog;
import com.welvivio.widget.LoadingDialog;
import com.welvivio.widget.OneButtonDialog;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONArray;
import org.json.JSONObject;

public class LawConsultDetailFileAcvitity extends BaseActivity {
	@ViewInject(R.id.sub_time_tv)
	TextView sub_time_tv;
	@ViewInject(R.id.q_tv)
	TextView q_tv;
	@ViewInject(R.id.ques_tv)
	TextView ques_tv;
	@ViewInject(R.id.a_time_tv)
	TextView a_time_tv;
	@ViewInject(R.id.ask_tv)
	TextView ask_tv;
	@ViewInject(R.id.file_ll)
	ViewGroup file_ll;
	/**
	 * Created in onStart and dismissed in onCallBack; it stays null until the request starts.
	 */
	LoadingDialog loadingDialog;
	BaseDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_law_consult_detail_file);
		loadData();
	}

	@OnClick(R.id.back_bt)
	public void back(View v) {
		onBackPressed();
	}

	@SuppressLint("NewApi")
	protected void addFileView(final String fileId, String fileName) {
		// Inflated without a parent and added to file_ll at the end, so rows appear in the order
		// the files arrive.
		View v = getLayoutInflater().inflate(R.layout.upload_view, null);
		// Converts 15dp to pixels for the row's top position; setTop is why NewApi is suppressed.
		v.setTop(ConvertUtils.dip2px(this, 15));
		TextView file_tv = (TextView) v.findViewById(R.id.file_tv);
		file_tv.setText(fileName);
		View preview_ib = v.findViewById(R.id.preview_ib);
		View del_ib = v.findViewById(R.id.del_ib);
		// These rows are read-only, so the delete button is hidden and only preview is wired.
		del_ib.setVisibility(View.GONE);
		preview_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URL for this row's fileId goes to PictureActivity as picture_uri.
				startActivity(PictureActivity.class, "picture_uri", AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + fileId);
			}
		});
		preview_ib.setSelected(true);
		file_ll.addView(v);
	}

	private void loadData() {
		String id = getIntent().getStringExtra("law_consult_id");
		HttpUtils.get(
				AppConfig.URL_ROOT_HTTPS + "/consultFile/getDetail?id=" + id,
				new HttpUtils.RequestCallback() {
					@Override
					public void onStart() {
						loadingDialog = new LoadingDialog(
								LawConsultDetailFileAcvitity.this, "正在获取详情...");
						loadingDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jo = new JSONObject(
									responseInfo.result);
							// getString throws when createAt is missing, which sends the whole
							// reply to the catch and the failure dialog. The other fields use opt*
							// and fall back to empty text.
							sub_time_tv
									.setText("提交时间："
											+ TimeUtils.format(TimeUtils
													.formatServerTime(jo
															.getString("createAt")),
													"yyyy-MM-dd HH:mm"));
							q_tv.setText(jo.optString("question"));
							JSONArray ja = jo.optJSONArray("files");
							if (ja != null && jo.length() > 0) {
								// A non-object element gives a null joo, and the resulting
								// exception lands in the catch below.
								for (int i = 0; i < ja.length(); i++) {
									JSONObject joo = ja.optJSONObject(i);
									addFileView(
											joo.optString("fileId"),
											joo.optString("fileName")
											);
								}
							}
							// The lawyer's answer, once there is one: its time and text.
							if (!TextUtils.isEmpty(jo.optString("endTime"))) {
								a_time_tv.setText("回复时间：" + TimeUtils.format(TimeUtils.formatServerTime(jo.getString("endTime")), "yyyy-MM-dd HH:mm"));
								ask_tv.setText(jo.optString("answer"));
							}

						} catch (Exception e) {
							e.printStackTrace();
							// Reuses the failure path, so a malformed reply shows the same retry
							// dialog as a failed request.
							onFailure(null, false);
						}
					}

					@Override
					public void onFailure(String error, boolean msg) {
						dialog = new OneButtonDialog(
								LawConsultDetailFileAcvitity.this);
						dialog.setMessageText("获取详情失败，请重试");

						dialog.setOnClickListener(new BaseDialog.OnClickListener() {

							@Override
							public void onRightClick(BaseDialog dialog) {
								dialog.dismiss();
								finish();
							}

							@Override
							public void onLeftClick(BaseDialog dialog) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}

					@Override
					public void onCallBack() {
						// loadingDialog is only assigned in onStart, so this relies on onStart
						// having run before onCallBack.
						loadingDialog.dismiss();
					}
				});
	}
}
