/*
 * Final screen that opens files through ACTION_VIEW download URLs: the contract from the "file"
 * extra, the attachments in DataHolder and a risk notice. initViews removes the first notice
 * attachment from the shared DataHolder list and keeps its id in risk. Only if other attachments
 * remain does it show the files button and build the bottom dialog listing them.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.Attach;
import com.welvivio.widget.BottomDialog;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class SmartAgreementFinishAcvitity extends BaseActivity {

	@ViewInject(R.id.files_tv)
	View files_tv;

	BottomDialog bottomDialog;

	/**
	 * File id taken from the "file" extra and used by gotoCat.
	 */
	String file;

	/**
	 * Stays null when no attachment is a notice, which gotoRiskTip reports with a toast.
	 */
	String risk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_agreement_finish);

		initViews();
	}

	private void initViews() {
		file = getIntent().getStringExtra("file");
		if (DataHolder.getInstance().attaches != null && DataHolder.getInstance().attaches.size() > 0) {
			
			// 风险提示文档单独处理，不放入附件列表
			for (Attach attach : DataHolder.getInstance().attaches) {				
				// Only the first notice is taken out of the shared list, and the loop ends right
				// after the removal so iteration does not continue over the changed list.
				if (attach.isNotice()) {
					risk = attach.id;
					DataHolder.getInstance().attaches.remove(attach);
					break;
				}
			}
			
			// bottomDialog exists only in this branch; gotoFiles relies on files_tv staying hidden
			// otherwise.
			if (DataHolder.getInstance().attaches.size() > 0) {
				files_tv.setVisibility(View.VISIBLE);
				bottomDialog = new BottomDialog(SmartAgreementFinishAcvitity.this, DataHolder.getInstance().attaches
						.toArray());
				bottomDialog.setOnClickListener(new BottomDialog.OnClickListener() {

					@Override
					public void onClick(BottomDialog dialog, int which, Object data) {
						dialog.dismiss();
						Intent it = new Intent(Intent.ACTION_VIEW);
						// The tapped item is the Attach passed to the dialog, and its id becomes
						// the fileId query value.
						String url = AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + ((Attach) data).id;
						it.setData(Uri.parse(url));
						startActivity(it);
					}
				});
			}

		}

	}

	@OnClick(R.id.back)
	public void back(View v) {
		onBackPressed();
	}

	@OnClick(R.id.cat_tv)
	public void gotoCat(View v) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		String url = AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + file;
		it.setData(Uri.parse(url));
		startActivity(it);

	}

	@OnClick(R.id.files_tv)
	public void gotoFiles(View v) {
		bottomDialog.show();
	}

	@OnClick(R.id.risk_tv)
	public void gotoRiskTip(View v) {
		// TextUtils.isEmpty covers both a null risk and an empty id.
		if (TextUtils.isEmpty(risk)) {
			showToast("没有风险提示文档");
		} else {
			Intent it = new Intent(Intent.ACTION_VIEW);
			String url = AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + risk;
			it.setData(Uri.parse(url));
			startActivity(it);
		}

	}

}
