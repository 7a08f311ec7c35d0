/*
 * Reuses its parent's send form to edit an existing letter. The parent's onCreate builds the form
 * first. This screen then takes the letter id from the intent, hides the type choice and fixes the
 * type from the intent. It fetches the letter and fills the fields and its stored files; if the
 * fetch fails, the screen closes.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;

import com.welvivio.app.AppConfig;
import com.welvivio.entity.LawyerLetter;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * 修改律师函 ("isPersional", "letterId"): the letter's form, filled from /letter/getDetail and saved
 * with /letter/update, while the letter is submitted or being drafted.
 */
public class LawyerLetterSendEditAcvitity extends LawyerLetterSendAcvitity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent's onCreate runs first so that title_tv, type_rg and the input fields exist
		// before they are set below.
		super.onCreate(savedInstanceState);
		letterId = getIntent().getStringExtra("letterId");
		title_tv.setText("修改律师函");
		type_rg.setVisibility(View.GONE);
		// When "isPersional" is missing from the intent, the personal form is shown.
		showType(getIntent().getBooleanExtra("isPersional", true));
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/letter/getDetail?id=" + letterId, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				LawyerLetter letter = JsonUtils.toObject(response.result, LawyerLetter.class);
				name_et.setText(letter.name);
				corporate_et.setText(letter.corporate);
				represents_et.setText(letter.represents);
				facts_et.setText(letter.facts);
				// The letter's files join stored, so refreshFiles lists them with download links
				// and a later submit sends them again with any new pictures.
				if (letter.files != null) {
					stored.addAll(letter.files);
				}
				refreshFiles();
			}

			@Override
			public void onFailure(String msg, boolean catched) {
				showToast("获取详情失败，请重试");
				// Without the letter there is nothing to edit, so the screen closes.
				finish();
			}
		});
	}
}
