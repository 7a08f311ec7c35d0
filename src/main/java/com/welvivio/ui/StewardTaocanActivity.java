/*
 * Shows a package page whose call button opens a ServiceCallDialog, built on the first tap and
 * reused, and whose purchase button opens BuyPackageActivity.
 */
package com.welvivio.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.widget.ServiceCallDialog;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class StewardTaocanActivity extends BaseActivity {
	Dialog callDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_steward_taocan);
	}
	
	@OnClick(R.id.call_rl)
	public void callService(View v){
		if(callDialog==null){
			callDialog = new ServiceCallDialog(this);
		}
		callDialog.show();
	}
	
	@OnClick(R.id.goumai_id)
	public void Goumai(View v) {
		startActivity(BuyPackageActivity.class);
	}

}
