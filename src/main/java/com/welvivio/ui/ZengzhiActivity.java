/*
 * Menu of three added services. The voice screen opens directly, while company search and card
 * activation open only when DataHolder reports the user as logged in; otherwise the tap starts
 * nothing here. Back finishes the activity.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ZengzhiActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zengzhifuwu);

    }

    @OnClick(R.id.find_voice)
    public void gotoVoice(View view) {
        startActivity(VoiceAcvitity.class);
    }

    @OnClick(R.id.search_company)
    public void gotoCompanySearch(View view) {
        if (DataHolder.getInstance().isLogin(this)) {
            startActivity(CompanySearchAcvitity.class);
        }
    }

    @OnClick(R.id.get_coupon)
    public void gotoActivateCard(View view) {
        if (DataHolder.getInstance().isLogin(this)) {
            startActivity(ActivateCardAcvitity.class);
        }
    }

    @OnClick(R.id.btn_back)
    public void back(View v) {
        finish();
    }
}
