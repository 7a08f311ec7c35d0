/*
 * Lets the user pick gallery images, lists them as rows with preview and delete buttons, and on
 * confirmation uploads every picked file and then posts one consultation record. The upload chain
 * runs one file at a time: each success adds the server's records to files, advances uploadIndex
 * and calls doUpload again. Once the last path is done, doSubmit sends the question text, the
 * collected records and the user id in a single JSON body. paths and the row views in files_ll
 * must stay index-aligned, which is why every change rebuilds all rows. The loading dialog created
 * by the first upload is reused by the submit step.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.LawFile;
import com.welvivio.entity.LawFileUpload;
import com.welvivio.util.ConvertUtils;
import com.welvivio.util.FileUtils;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.widget.BaseDialog;
import com.welvivio.widget.LoadingDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class LawConsultUploadAcvitity extends BaseActivity {
	@ViewInject(R.id.upload_v)
	View upload_v;
	@ViewInject(R.id.files_ll)
	ViewGroup files_ll;
	@ViewInject(R.id.demand_et)
	EditText demand_et;

	/**
	 * Local image paths in the order they were picked; index i matches row i in files_ll and the
	 * index captured by that row's listeners.
	 */
	List<String> paths = new ArrayList<String>();
	/**
	 * Server-side records collected from each successful upload in upload order; cleared before
	 * every run and after a successful submit.
	 */
	List<LawFile> files = new ArrayList<LawFile>();
	BaseDialog confirmDialog;
	LoadingDialog loadingDialog;
	/**
	 * Position in paths of the file being uploaded; it advances only after a successful upload.
	 */
	int uploadIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_law_consult_upload);

		initViews();
	}

	private void initViews() {
		upload_v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LawConsultUploadAcvitity.this.pick();
			}
		});
	}

	/**
	 * Rows are rebuilt from scratch so that, after an add or delete, each row's position and its
	 * listeners' captured index again match paths.
	 */
	private void refreshViews() {
		files_ll.removeAllViews();
		for (int i = 0; i < paths.size(); i++) {
			addFileView(paths.get(i), i);
		}
	}

	private void addFileView(String path, int index) {
		View v = getLayoutInflater().inflate(R.layout.upload_view, files_ll, false);
		v.setTop(ConvertUtils.dip2px(this, 15));

		TextView file_tv = (TextView) v.findViewById(R.id.file_tv);
		// An empty path shows a placeholder label, and the preview and delete buttons are marked
		// selected only when a path is present.
		file_tv.setText(TextUtils.isEmpty(path) ? "上传图片" : FileUtils.getFileName(path));

		View preview_ib = v.findViewById(R.id.preview_ib);
		View del_ib = v.findViewById(R.id.del_ib);

		preview_ib.setOnClickListener(new PreviewClickListener(index));
		del_ib.setOnClickListener(new DelOnClickListener(index));

		preview_ib.setSelected(!TextUtils.isEmpty(path));
		del_ib.setSelected(!TextUtils.isEmpty(path));

		// Rows are added in ascending index order from refreshViews, so inserting at index places
		// each row at the same position as its entry in paths.
		files_ll.addView(v, index);
	}

	@OnClick(R.id.back_ib)
	private void back(View v) {
		onBackPressed();
	}

	@OnClick(R.id.cancel_tv)
	private void doqxiao(View v) {
		onBackPressed();
	}

	private void pick() {
		Intent it = new Intent(Intent.ACTION_PICK);
		it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// onActivityResult checks only resultCode, not this request code.
		startActivityForResult(it, 1);
	}

	@OnClick(R.id.upload_tv)
	private void doUpload(View v) {
		if (paths.isEmpty()) {
			showToast("至少添加一份文件");
		} else {
			// The dialog is built once and then reused; its confirm handler resets the upload
			// state on each run.
			if (confirmDialog == null) {
				confirmDialog = new BaseDialog(this);
				confirmDialog.setMessageText("您确定上传咨询文件吗？");
				confirmDialog.setOnClickListener(new BaseDialog.OnClickListener() {
					@Override
					public void onRightClick(BaseDialog dialog) {
						dialog.dismiss();
						// Restarting at index 0 with an empty files list means a retry after a
						// failed run uploads everything again, and no record is added twice.
						uploadIndex = 0;
						files.clear();
						doUpload();
					}

					@Override
					public void onLeftClick(BaseDialog dialog) {
						dialog.dismiss();
					}
				});
			}
			confirmDialog.show();
		}
	}

	/**
	 * For example, with 3 paths, indices 0, 1 and 2 upload in turn; after the third success
	 * uploadIndex becomes 3 >= 3, so doSubmit runs.
	 */
	private void doUpload() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("file", new File(paths.get(uploadIndex)));

		HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/file/upload.json", params, new HttpUtils.RequestCallback() {

			@Override
			public void onStart() {
				// The dialog is created lazily here, and doSubmit depends on it already existing
				// because submit only runs after an upload has started.
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(LawConsultUploadAcvitity.this);
				}
				loadingDialog.setMessageText("正在上传...");
				loadingDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				List<LawFileUpload> list = JsonUtils.getGson().fromJson(result.result, new TypeToken<List<LawFileUpload>>() {
				}.getType());
				// A missing or empty response list counts as a failure: the chain stops and
				// nothing is submitted.
				if (list == null || list.isEmpty()) {
					onFailure(null, false);
				} else {
					files.addAll(LawFileUpload.toLawFiles(list));
					uploadIndex++;
					if (uploadIndex >= paths.size()) {
						doSubmit();
					} else {
						doUpload();
					}
				}
			}

			@Override
			public void onFailure(String msg, boolean catchException) {
				// The chain stops at the failed file, and the next confirmation restarts from the
				// first path.
				loadingDialog.dismiss();
				showToast("文件上传失败，请重试");
			}
		});
	}

	/**
	 * The body is assembled by hand as {"data":{"question":…,"files":[…]},"uid":"…"};
	 * JSONObject.quote escapes the question text so quotes or newlines in it keep the JSON valid.
	 */
	private void doSubmit() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"data\":{\"question\":").append(JSONObject.quote(demand_et.getText().toString())).append(", \"files\":")
				.append(JsonUtils.toJson(files)).append("},\"uid\":\"").append(DataHolder.getInstance().getUser()._id).append("\"}");

		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(sb.toString(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpUtils.postJson(AppConfig.URL_ROOT_HTTPS + "/consultFile/add", params, new HttpUtils.RequestCallback() {

			@Override
			public void onStart() {
				loadingDialog.setMessageText("正在提交...");
				loadingDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				showToast("提交成功");
				demand_et.setText("");
				paths.clear();
				files.clear();
				refreshViews();
				// Local state is cleared, and the isLawConsultChanged flag is set on the shared
				// DataHolder before the screen closes.
				DataHolder.getInstance().isLawConsultChanged = true;
				finish();
			}

			@Override
			public void onFailure(String msg, boolean catchException) {
				showToast("提交失败，请重试");
			}

			@Override
			public void onCallBack() {
				// The dialog is dismissed here rather than in onSuccess or onFailure.
				loadingDialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The picked URI is resolved to a file path through the DATA column; a query with no
			// row or an empty path adds nothing.
			Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
			String path = null;
			if (cursor.moveToFirst()) {
				Log.i("test", "cursor.moveToFirst() + 0    + " + cursor.moveToFirst());
				int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				path = cursor.getString(idx);
			}
			cursor.close();
			if (!TextUtils.isEmpty(path)) {
				paths.add(path);
				refreshViews();
			}
		}
	}

	class DelOnClickListener implements View.OnClickListener {
		int index;

		public DelOnClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// The index guard skips a stale row index; refreshViews then rebuilds every row so the
			// remaining entries get fresh indices.
			if (index < paths.size()) {
				try {
					paths.remove(index);
				} catch (Exception e) {
				}
			}
			refreshViews();
		}
	}

	class PreviewClickListener implements View.OnClickListener {
		int index;

		public PreviewClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			if (index < paths.size()) {
				// The preview screen receives the local path under the "picture_uri" key.
				startActivity(PictureActivity.class, "picture_uri", paths.get(index));
			}
		}
	}
}
