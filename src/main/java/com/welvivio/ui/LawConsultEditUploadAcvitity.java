/*
 * Edits an existing consultation: it loads the question text and attached files from the server,
 * lets the user add gallery images and remove old or new files, then uploads the new images one at
 * a time and sends a single update. Files already on the server live in oldFiles, newly picked
 * local images in paths, and server records for uploaded images collect in files. refreshFileViews
 * rebuilds the visible list from oldFiles and paths. The loading dialog built while fetching
 * details is reused by the upload and submit steps.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.welvivio.widget.OneButtonDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class LawConsultEditUploadAcvitity extends BaseActivity {
	

	@ViewInject(R.id.demand_et)
	EditText demand_et;
	@ViewInject(R.id.files_ll)
	ViewGroup files_ll;
	@ViewInject(R.id.upload_v)
	View upload_v;
	@ViewInject(R.id.quxiao_bt)
	Button quxiao_bt;

	BaseDialog confirmDialog;
	BaseDialog errorDialog;
	LoadingDialog loadingDialog;
	/**
	 * Local paths of images picked in this session and not yet uploaded; each row's preview and
	 * delete listeners capture that row's index into this list.
	 */
	List<String> paths = new ArrayList<>();
	/**
	 * Server records for images uploaded during the current submit attempt, added one response at
	 * a time and merged with oldFiles in doSubmit.
	 */
	List<LawFile> files = new ArrayList<>();
	List<LawFile> oldFiles = new ArrayList<>();
	/**
	 * Position in paths of the next image to upload; reset to zero each time the user confirms.
	 */
	int uploadIndex = 0;
	String qaId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_law_consult_upload);
		initViews();
		getData();

		quxiao_bt = (Button)findViewById(R.id.quxiao_bt);
		quxiao_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	/**
	 * Fetches the consultation named by the law_consult_id extra and fills the question field and
	 * oldFiles; the id is also kept in qaId for the later update request.
	 */
	public void getData(){
		String id = getIntent().getStringExtra("law_consult_id");
		Log.i("test","id = "+id);
		qaId = id;
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS+"/consultFile/getDetail?id=" + id, new HttpUtils.RequestCallback() {
			@Override
			public void onStart() {
				oldFiles.clear();
				loadingDialog = new LoadingDialog(LawConsultEditUploadAcvitity.this, "正在获取详情...");
				loadingDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					// A parse error is routed to onFailure, so a malformed body shows the same
					// error dialog as a failed request.
					JSONObject jo = new JSONObject(response.result);
						demand_et.setText(jo.optString("question"));
						demand_et.setSelection(demand_et.length());
						JSONArray ja = jo.optJSONArray("files");
						if (ja!=null && ja.length()>0) {
							for (int i=0; i<ja.length(); i++) {
								JSONObject joo = ja.optJSONObject(i);
								LawFile lf = new LawFile();
								lf.fileId = joo.optString("fileId", "");
								lf.fileName = joo.optString("fileName", "");
								oldFiles.add(lf);
							}
							// The list is rebuilt only when the response has at least one file;
							// otherwise the rows are left as they were.
							refreshFileViews();
						}
				}catch (Exception e) {
					e.printStackTrace();
					onFailure(null, false);
				}
			}

			@Override
			public void onFailure(String error, boolean catched) {
				if (errorDialog==null) {
					errorDialog = new OneButtonDialog(LawConsultEditUploadAcvitity.this);
					errorDialog.setCancelable(false);
				}
				errorDialog.setMessageText("获取详情失败，请重试");
				// The listener is replaced on every failure; the right button closes the activity,
				// while the left one only dismisses the dialog.
				errorDialog.setOnClickListener(new BaseDialog.OnClickListener() {
					@Override
					public void onRightClick(BaseDialog dialog) {
						dialog.dismiss();
						LawConsultEditUploadAcvitity.this.finish();
					}
					@Override
					public void onLeftClick(BaseDialog dialog) {
						dialog.dismiss();
					}
				});
				errorDialog.show();
			}

			@Override
			public void onCallBack() {
				loadingDialog.dismiss();
			}
		});
	}
	
	private void initViews() {
		upload_v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick();
			}
		});
	}
	
	/**
	 * Clears and rebuilds the rows with old server files first, then picked images, so each picked
	 * image's row gets its position in paths as its index.
	 */
	private void refreshFileViews() {
		files_ll.removeAllViews();
		int i=0;
		for (i=0; i<oldFiles.size(); i++) {
			addFileView(oldFiles.get(i));
		}
		for (i=0; i<paths.size(); i++) {
			addFileView(paths.get(i), i);
		}
	}

	private void addFileView(String path, int index) {
		View v = getLayoutInflater().inflate(R.layout.upload_view, files_ll, false);
		v.setTop(ConvertUtils.dip2px(this, 15));
		TextView file_tv = (TextView) v.findViewById(R.id.file_tv);
		// An empty path shows a placeholder label and leaves both buttons unselected; otherwise
		// only the file name part of the path is shown.
		file_tv.setText(TextUtils.isEmpty(path) ? "上传图片" : FileUtils.getFileName(path));
		View preview_ib = v.findViewById(R.id.preview_ib);
		View del_ib = v.findViewById(R.id.del_ib);
		preview_ib.setOnClickListener(new PreviewClickListener(index));
		del_ib.setOnClickListener(new DelOnClickListener(index));
		preview_ib.setSelected(!TextUtils.isEmpty(path));
		del_ib.setSelected(!TextUtils.isEmpty(path));
		files_ll.addView(v);
	}

	@OnClick(R.id.back_ib)
	private void back(View v) {
		onBackPressed();
	}

	private void pick() {
		Intent it = new Intent(Intent.ACTION_PICK);
		it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(it, 1);
	}

	class PreviewClickListener implements View.OnClickListener {

		int index;
		
		public PreviewClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// Rows keep the index they were built with, so the index is checked against the
			// current size before use.
			if (index<paths.size()) {
				startActivity(PictureActivity.class, "picture_uri", paths.get(index));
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
			if (index<paths.size()) {
				try {
					paths.remove(index);
				} catch (Exception e) {
				}
			}
			// Rebuilding after a removal renumbers the remaining rows, which keeps later indices
			// in step with paths.
			refreshFileViews();
		}
	}

	@OnClick(R.id.upload_tv)
	private void doUpload(View v) {
		// Submitting requires at least one file, either old or newly picked.
		if (paths.isEmpty() && oldFiles.isEmpty()) {
			showToast("至少添加一份文件");
		} else {
			if (confirmDialog==null) {
				confirmDialog = new BaseDialog(this);
				confirmDialog.setMessageText("您确定上传咨询文件吗？");
				confirmDialog.setOnClickListener(new BaseDialog.OnClickListener() {
					@Override
					public void onRightClick(BaseDialog dialog) {
						dialog.dismiss();
						// Resetting the index and clearing earlier results lets a retry after a
						// failed upload start again from the first image without adding duplicate
						// records.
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

	private void doUpload() {
		// With no new images there is nothing to upload, so the update is sent straight away with
		// oldFiles only.
		if (paths.size()==0) {
			doSubmit();
		} else {
			RequestParams params = new RequestParams();
			// Each request sends one image; the next upload starts only from this request's
			// success callback.
			params.addBodyParameter("file", new File(paths.get(uploadIndex)));
			HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/file/upload.json", params, new HttpUtils.RequestCallback() {
				@Override
				public void onStart() {
					if (loadingDialog==null) {
						loadingDialog = new LoadingDialog(LawConsultEditUploadAcvitity.this);
					}
					loadingDialog.setMessageText("正在上传...");
					loadingDialog.show();
				}
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					List<LawFileUpload> list = JsonUtils.getGson().fromJson(response.result, new TypeToken<List<LawFileUpload>>() {}.getType());
					if (!(list==null || list.isEmpty())) {
						files.addAll(LawFileUpload.toLawFiles(list));
						// Example with two picked images: image 0 uploads and the index becomes 1,
						// so the second upload starts; after it the index is 2, equal to
						// paths.size(), so doSubmit runs.
						uploadIndex++;
						if (uploadIndex>=paths.size()) {
							doSubmit();
						} else {
							doUpload();
						}
					} else {
						// An empty or missing list is treated as a failed upload, which stops the
						// chain.
						onFailure(null, false);
					}
				}
				@Override
				public void onFailure(String error, boolean catched) {
					loadingDialog.dismiss();
					showToast("文件上传失败，请重试");
				}
			});
		}
	}

	/**
	 * Builds the update body by hand from the consultation id, a data object holding the question
	 * text and the old and newly uploaded files, and the current user's id, then sends it with PUT
	 * as UTF-8 JSON.
	 */
	private void doSubmit() {
		List<LawFile> fs = new ArrayList<>();
		fs.addAll(oldFiles);
		fs.addAll(files);
		StringBuilder sb = new StringBuilder();
		// JSONObject.quote escapes the question text, so quotes or newlines in it keep the body
		// valid JSON; qaId and the user id are inserted as they are.
		sb.append("{\"id\":\"" +qaId+"\",\"data\":{\"question\":").append(JSONObject.quote(demand_et.getText().toString())).append(", \"files\":").append(JsonUtils.toJson(fs)).append("},\"uid\":\"").append(DataHolder.getInstance().getUser()._id).append("\"}");
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(sb.toString(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.addHeader("Content-Type", "application/json;charset=UTF-8");
		HttpUtils.put(AppConfig.URL_ROOT_HTTPS + "/consultFile/update", params, new HttpUtils.RequestCallback() {
			@Override
			public void onStart() {
				// Reuses the loadingDialog created during getData or doUpload.
				loadingDialog.setMessageText("正在提交...");
				loadingDialog.show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				showToast("提交成功");
				demand_et.setText("");
				paths.clear();
				files.clear();
				refreshFileViews();
				// Sets the shared DataHolder flag that marks consultation data as changed before
				// the activity closes.
				DataHolder.getInstance().isLawConsultChanged = true;
				finish();
			}
			@Override
			public void onFailure(String error, boolean catched) {
				showToast("提交失败，请重试");
			}
			@Override
			public void onCallBack() {
				loadingDialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick adds a row: the path is read from the media store DATA column of
		// the first row for the returned URI, and an empty path is ignored.
		if (resultCode==RESULT_OK) {
			Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
			String path = null;
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			cursor.close();
			if (!TextUtils.isEmpty(path)) {
				paths.add(path);
				refreshFileViews();
			}
		}
	}

	/**
	 * Builds a row for a file already on the server; deleting it removes that object from
	 * oldFiles, and previewing opens the download URL for its fileId in an outside viewer through
	 * ACTION_VIEW.
	 */
	protected void addFileView(LawFile lf) {
		if (lf!=null) {
			View v = getLayoutInflater().inflate(R.layout.upload_view, null);
			v.setTop(ConvertUtils.dip2px(this, 15));
			TextView file_tv = (TextView) v.findViewById(R.id.file_tv);
			file_tv.setText(lf.fileName);
			View preview_ib = v.findViewById(R.id.preview_ib);
			View del_ib = v.findViewById(R.id.del_ib);
			del_ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lf!=null) {
						oldFiles.remove(lf);
					}
					refreshFileViews();
				}
			});
			preview_ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + lf.fileId));
					startActivity(it);
				}
			});
			preview_ib.setSelected(true);
			del_ib.setSelected(true);
			files_ll.addView(v);
		}
	}
}
