/*
 * Shows an intro page for one legal service, with the title extra as its heading and an optional
 * buy button. The res_id image extra picks both the picture and, on buy, the service_type and
 * service_name sent to BuySubpackageActivity. The images flzx, htqc, htsh and flsh each stand for
 * one service code.
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class SubAboutAcvitity extends BaseActivity {
	
	@ViewInject(R.id.pic_iv)
	ImageView pic_iv;
	@ViewInject(R.id.title_tv)
	TextView title_tv;
	@ViewInject(R.id.buy_tv)
	View buy_tv;
	
	int res_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_about);

		// A missing res_id falls back to flzx, which also enables the buy button and an ST0001
		// purchase.
		res_id = getIntent().getIntExtra("res_id", R.drawable.flzx);
		pic_iv.setImageResource(res_id);

		title_tv.setText(getIntent().getStringExtra("title"));
		
		// Only the presence of notshowbuy counts, not its value; for other images the button stays
		// as the layout sets it.
		if(!getIntent().hasExtra("notshowbuy")){
			if(res_id == R.drawable.flzx || 
					res_id == R.drawable.htqc || 
					res_id == R.drawable.htsh || 
					res_id == R.drawable.flsh 
					){
				buy_tv.setVisibility(View.VISIBLE);
			}
		}
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		onBackPressed();
	}

	@OnClick(R.id.buy_tv)
	public void gotoBuy(View v) {
		Intent it = new Intent(this, BuySubpackageActivity.class);
		// An unmatched res_id starts the purchase screen with no extras.
		if (res_id == R.drawable.flzx) {
			it.putExtra("service_type", "ST0001");
			it.putExtra("service_name", "法律咨询");
		} else if (res_id == R.drawable.htqc) {
			it.putExtra("service_type", "ST0003");
			it.putExtra("service_name", "合同起草");
		} else if (res_id == R.drawable.htsh) {
			it.putExtra("service_type", "ST0004");
			it.putExtra("service_name", "合同审核");
		} else if (res_id == R.drawable.flsh) {
			it.putExtra("service_type", "ST0002");
			it.putExtra("service_name", "发律师函");
		}
		startActivity(it);
		// Finishing means backing out of the purchase screen skips this page.
		finish();
	}

}
