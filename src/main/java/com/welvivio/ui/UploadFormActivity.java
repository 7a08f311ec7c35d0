package com.welvivio.ui;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.entity.LawFile;
import com.welvivio.entity.LawFileUpload;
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
import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * Base of the forms that send text with files (lawyer letters, contract review), as the consultation
 * upload does: files_ll lists the files already stored and the pictures picked from the gallery
 * (upload_v), each with preview and delete. After the confirm dialog the new pictures go up one by one
 * (/file/upload.json), then submit(files) sends the form with every file.
 */
public abstract class UploadFormActivity extends BaseActivity {
	@ViewInject(R.id.files_ll)
	ViewGroup files_ll;

	/** Files stored on the server with the record. */
	List<LawFile> stored = new ArrayList<LawFile>();
	/** Pictures picked on this device, not yet uploaded. */
	List<String> paths = new ArrayList<String>();
	LoadingDialog loadingDialog;

	/** Sends the form with all its files. */
	abstract void submit(List<LawFile> files);

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.upload_v)
	public void pick(View v) {
		Intent it = new Intent(Intent.ACTION_PICK);
		it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(it, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			String path = null;
			try (Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				}
			}
			if (!TextUtils.isEmpty(path)) {
				paths.add(path);
				refreshFiles();
			}
		}
	}

	void refreshFiles() {
		files_ll.removeAllViews();
		for (LawFile file : stored) {
			addFileView(file.fileName, file, AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + file.fileId);
		}
		for (String path : paths) {
			addFileView(FileUtils.getFileName(path), path, path);
		}
	}

	private void addFileView(String name, final Object file, final String uri) {
		View v = getLayoutInflater().inflate(R.layout.upload_view, files_ll, false);
		((TextView) v.findViewById(R.id.file_tv)).setText(name);
		v.findViewById(R.id.preview_ib).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(PictureActivity.class, "picture_uri", uri);
			}
		});
		v.findViewById(R.id.del_ib).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stored.remove(file);
				paths.remove(file);
				refreshFiles();
			}
		});
		files_ll.addView(v);
	}

	/** Asks the message; a yes uploads the new pictures and submits. */
	void confirm(String message) {
		BaseDialog dialog = new BaseDialog(this);
		dialog.setMessageText(message);
		dialog.setOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onRightClick(BaseDialog dialog) {
				dialog.dismiss();
				loadingDialog = new LoadingDialog(UploadFormActivity.this, "正在上传...");
				loadingDialog.show();
				upload(new ArrayList<LawFile>(stored));
			}

			@Override
			public void onLeftClick(BaseDialog dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** Uploads the next picture after those already in files, or submits when all are up. */
	private void upload(final List<LawFile> files) {
		int next = files.size() - stored.size();
		if (next >= paths.size()) {
			loadingDialog.setMessageText("正在提交...");
			submit(files);
			return;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("file", new File(paths.get(next)));
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/file/upload.json", params, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				List<LawFileUpload> list = JsonUtils.getGson().fromJson(result.result, new TypeToken<List<LawFileUpload>>() {
				}.getType());
				if (list == null || list.isEmpty()) {
					onFailure(null, false);
				} else {
					files.addAll(LawFileUpload.toLawFiles(list));
					upload(files);
				}
			}

			@Override
			public void onFailure(String msg, boolean catched) {
				loadingDialog.dismiss();
				showToast("文件上传失败，请重试");
			}
		});
	}

	/** Sends the body as JSON (PUT, else POST); on success it says so and closes the form. */
	void send(boolean put, String path, Map<String, Object> body) {
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(JsonUtils.toJson(body), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpUtils.RequestCallback callback = new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				showToast("提交成功");
				finish();
			}

			@Override
			public void onFailure(String msg, boolean catched) {
				// A used-up service has already been told by its own toast.
				if (!catched) {
					showToast("提交失败，请重试");
				}
			}

			@Override
			public void onCallBack() {
				loadingDialog.dismiss();
			}
		};
		if (put) {
			params.addHeader("Content-Type", "application/json;charset=UTF-8");
			HttpUtils.put(AppConfig.URL_ROOT_HTTPS + path, params, callback);
		} else {
			HttpUtils.postJson(AppConfig.URL_ROOT_HTTPS + path, params, callback);
		}
	}
}
