package com.welvivio.ui;

import android.os.Bundle;

/**
 * The purchase screen for the 法律管家 package (ST0000); callers pass no extras.
 */
public class BuyPackageActivity extends BuySubpackageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("service_type", "ST0000");
		getIntent().putExtra("service_name", "法律管家");
		super.onCreate(savedInstanceState);
	}
}
