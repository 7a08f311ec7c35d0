/*
 * Downloads the PDF for the SmartAgreement passed in the "smart_info" extra into a cache file and
 * renders it in a PDFView, with buttons to go back a step or submit the agreement for contract
 * generation. initViews either starts downPdf or shows an error and sends the download URL to an
 * external ACTION_VIEW handler. The download callback drives the progress dialog and hands the
 * file to showPdf, and every failure path ends in showError. gotoFinish posts the ids, puts the
 * returned attachment list on the DataHolder singleton, and closes the select screen stored there.
 * One loadingDialog serves both the download and the submit request.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.Attach;
import com.welvivio.entity.SmartAgreement;
import com.welvivio.util.DeviceUtils;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.widget.LoadingDialog;
import com.welvivio.widget.LoadingEmptyView;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartAgreementPreviewAcvitity extends BaseActivity {

	@ViewInject(R.id.pdf_v)
	PDFView pdf_v;

	@ViewInject(R.id.loading_empty_v)
	LoadingEmptyView loading_empty_v;

	@ViewInject(R.id.step_iv)
	View step_iv;

	SmartAgreement info;

	LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_agreement_preview);

		// Sets step_iv to 13% of the screen height; for example, a 1920 px screen gives (int)
		// 249.6 = 249.
		setLayoutHeight(step_iv, (int) (DeviceUtils.getScreenHeight(this) * 0.13));

		initViews();
	}

	private void initViews() {
		// The empty/error view stays hidden until showError reveals it.
		loading_empty_v.setVisibility(View.GONE);
		// info is kept for the back and submit handlers, which pass it on or read its _id and
		// fileId.
		info = (SmartAgreement) getIntent().getSerializableExtra("smart_info");
		loadingDialog = new LoadingDialog(this, "正在获取文档...");
		// A non-empty fileId is downloaded and previewed in the app; otherwise the error text is
		// shown and the same download URL is opened by whichever app handles ACTION_VIEW.
		if (!TextUtils.isEmpty(info.fileId)) {
			downPdf(info.fileId);
		} else {
			showError("此文档暂时不支持在线预览，请下载并查看");
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse(AppConfig.URL_ROOT_HTTPS
					+ "/file/download.json?fileId=" + info.fileId));
			startActivity(it);
		}
	}

	/**
	 * 获取缓存文件的路径
	 */
	private String getFilePath() {
		// Uses the external cache when it is present and exists, and the internal cache otherwise;
		// every preview writes to the same preview.pdf name.
		if (getExternalCacheDir() != null && getExternalCacheDir().exists()) {
			return getExternalCacheDir().getAbsolutePath() + "/preview.pdf";
		} else {
			return getCacheDir().getAbsolutePath() + "/preview.pdf";
		}
	}

	private void downPdf(String fileId) {
		HttpUtils.getHttpUtils().download(
				AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId="
						+ fileId, getFilePath(), new RequestCallBack<File>() {

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						super.onLoading(total, current, isUploading);
						// The percentage is current / total * 100, truncated; 512 of 2048 bytes
						// gives 25. If total is 0, the float division gives Infinity or NaN, which
						// the cast turns into Integer.MAX_VALUE or 0.
						loadingDialog.setMessageText("正在获取文档...%"
								+ (int) (current * 1f / total * 100));
						// show() runs on every progress tick, and that is the first place the
						// dialog is shown during a download.
						loadingDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<File> response) {
						// A success without a file on disk is sent to onFailure(null, null), so
						// both paths dismiss the dialog and show the default message.
						if (response.result != null
								&& response.result.exists()) {
							showPdf(response.result);
							loadingDialog.dismiss();
						} else {
							onFailure(null, null);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						loadingDialog.dismiss();
						showError(null);
					}

				});

	}

	/**
	 * 显示pdf到界面上
	 */
	private void showPdf(File pdf) {
		if (!pdf.exists()) {
			showError(null);
			return;
		}
		try {
			// Opens at page 1 with swipe enabled and no minimap; pdf_v is made visible, and the
			// error view hidden, only when the library reports loadComplete.
			pdf_v.fromFile(pdf).defaultPage(1).showMinimap(false)
					.enableSwipe(true).onLoad(new OnLoadCompleteListener() {

						@Override
						public void loadComplete(int nbPages) {
							pdf_v.setVisibility(View.VISIBLE);
							loading_empty_v.setVisibility(View.GONE);
						}

					}).load();
		} catch (Exception e) {
			showError(null);
		}
	}

	private void showError(String msg) {
		// A null or empty msg falls back to the default "load failed, please retry" text.
		loading_empty_v.setParams(false,
				TextUtils.isEmpty(msg) ? "加载文档失败，请重试" : msg);
		loading_empty_v.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.back)
	public void back(View v) {
		// The back button does exactly what the previous-step button does.
		gotoPreStep(v);
	}

	@OnClick(R.id.step_pre)
	public void gotoPreStep(View v) {
		// Reopens SmartAgreementAqAcvitity with the same info under "smart_info", then finishes
		// this screen.
		startActivity(SmartAgreementAqAcvitity.class, "smart_info", info);
		finish();
	}

	@OnClick(R.id.step_finish)
	public void gotoFinish(View v) {
		RequestParams params = new RequestParams();
		// Sends the agreement's _id as "id" and its fileId as "fid".
		params.addBodyParameter("id", info._id);
		params.addBodyParameter("fid", info.fileId);
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/contract/generate",
				params, new HttpUtils.RequestCallback() {

					@Override
					public void onStart() {
						// Reuses the download dialog with a submit message.
						loadingDialog.setMessageText("正在提交...");
						loadingDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							// The response must be a JSON object; a missing "file" gives ""
							// through optString, but a missing "attaches" array throws and ends in
							// onFailure.
							JSONObject jo = new JSONObject(response.result);
							Intent it = new Intent(
									SmartAgreementPreviewAcvitity.this,
									SmartAgreementFinishAcvitity.class);
							it.putExtra("file", jo.optString("file"));// contract
																		// file
							// info 合同摘要附件列表
							JSONArray ja = jo.getJSONArray("attaches");
							// The attachments are parsed into List<Attach> by Gson and passed
							// through the DataHolder singleton, not through the intent.
							DataHolder.getInstance().attaches = JsonUtils
									.getGson().fromJson(ja.toString(),
											new TypeToken<List<Attach>>() {
											}.getType());
							startActivity(it);

							// 关闭上一个页面
							if (DataHolder.getInstance().smartAgreementSelectActivity != null) {
								DataHolder.getInstance().smartAgreementSelectActivity
										.finish();
							}

							finish();

						} catch (Exception e) {
							e.printStackTrace();
							// Parse errors get the same toast as request failures.
							onFailure("", false);
						}
					}

					@Override
					public void onFailure(String error, boolean catched) {
						showToast("提交失败，请重试");
					}

					@Override
					public void onCallBack() {
						// Dismisses the dialog that onStart showed.
						loadingDialog.dismiss();
					}
				});
	}

}
