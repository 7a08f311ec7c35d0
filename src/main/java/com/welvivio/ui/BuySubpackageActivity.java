package com.welvivio.ui;

import android.content.Intent;

import org.json.JSONObject;

/**
 * The purchase screen under its older name: the same extras "service_type" and "service_name";
 * the chosen product goes on to OrderDetailAcvitity, which creates the order.
 */
public class BuySubpackageActivity extends GoumaidAcvitity {

	@Override
	protected void buy(JSONObject product) {
		Intent it = new Intent(this, OrderDetailAcvitity.class);
		it.putExtra("productId", product.optString("_id"));
		it.putExtra("num", "1");
		it.putExtra("paytype", payType(product));
		startActivity(it);
	}
}
