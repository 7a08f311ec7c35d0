/*
 * Fills its parent with a centered message and an optional progress indicator placed above it,
 * serving as a loading or empty placeholder. initView inflates the layout, then sets both
 * children's positions in code. setParams sets the indicator's visibility and the message in one
 * call.
 */
package com.welvivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.util.ConvertUtils;

public class LoadingEmptyView extends RelativeLayout {
	
	View loading_pb;
	TextView message_tv;

	public LoadingEmptyView(Context context) {
		super(context);
		initView();
	}
	
	public LoadingEmptyView(Context context, String message) {
		// The message-only constructor builds the empty state, with the indicator hidden.
		this(context, false, message);
	}
	
	public LoadingEmptyView(Context context, boolean isLoading, String message) {
		this(context);
		setParams(isLoading, message);
	}

	public LoadingEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public LoadingEmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView() {
		inflate(getContext(), R.layout.loading_empty_view, this);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loading_pb = findViewById(R.id.loading_pb);
		message_tv = (TextView) findViewById(R.id.message_tv);
		int dp10 = ConvertUtils.dip2px(getContext(), 10);
		
		RelativeLayout.LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(CENTER_IN_PARENT);
		message_tv.setLayoutParams(lp1);
		// The text box is centered with 60 dp of bottom padding, so the visible text sits about 30
		// dp above the true center.
		message_tv.setPadding(0, 0, 0, dp10 * 6);

		RelativeLayout.LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The indicator sits above the message with a 10 dp gap, which relies on the message view
		// keeping the id message_tv.
		lp2.addRule(ABOVE, R.id.message_tv);
		lp2.addRule(CENTER_HORIZONTAL);
		lp2.bottomMargin = dp10;
		loading_pb.setLayoutParams(lp2);
	}
	
	public void setLoading(boolean isLoading) {
		// GONE removes the indicator, so its space is not kept.
		loading_pb.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}
	
	public void setMessageText(String message) {
		message_tv.setText(message);
	}
	
	public void setParams(boolean isLoading, String message) {
		setLoading(isLoading);
		setMessageText(message);
	}
}
