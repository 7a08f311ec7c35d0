/*
 * About screen. Each of the four service entries opens SubAboutAcvitity with a picture chosen by
 * the tapped view, the entry's own text as the title, and a flag that hides the buy button.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 关于我们: the platform and its services; each service opens its SubAboutAcvitity page without
 * the buy button ("notshowbuy").
 */
public class AboutAcvitity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick({R.id.law_consult_tv, R.id.smart_agreement_tv, R.id.agreement_verify_tv, R.id.lawyer_letter_tv})
	public void showService(View v) {
		int id = v.getId();
		Intent it = new Intent(this, SubAboutAcvitity.class);
		// Maps the tapped view to its picture. Any id other than the first three gets flsh, which
		// among the four bound ids means lawyer_letter_tv.
		it.putExtra("res_id", id == R.id.law_consult_tv ? R.drawable.flzx : id == R.id.smart_agreement_tv ? R.drawable.htqc
				: id == R.id.agreement_verify_tv ? R.drawable.htsh : R.drawable.flsh);
		// The title is the tapped item's own text, so every id bound to this handler must be a
		// TextView.
		it.putExtra("title", ((TextView) v).getText().toString());
		it.putExtra("notshowbuy", true);
		startActivity(it);
	}
}
