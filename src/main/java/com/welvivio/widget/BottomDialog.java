/*
 * Shows a full-width sheet pinned to the bottom of the window that lists objects as tappable rows,
 * plus a button that dismisses it. The constructor inflates the layout, wires that button, then
 * calls setItems, which rebuilds the rows from the array. Each row's click passes the dialog, the
 * entry's array index and the entry itself to the listener stored by setOnClickListener. The
 * listener is read at click time, so it may be set before or after the items.
 */
package com.welvivio.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.util.DeviceUtils;

public class BottomDialog extends Dialog {

	ViewGroup items_ll;

	public BottomDialog(Context context) {
		this(context, null);
	}
	
	/**
	 * A null array, as the one-argument constructor passes, leaves the list empty.
	 */
	public BottomDialog(Context context, Object[] items) {
		this(context, R.style.StyleBottomDialog);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		this.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_bottom, null), new FrameLayout.LayoutParams(DeviceUtils.getScreenWidth(getContext()), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		items_ll = (ViewGroup) findViewById(R.id.items_ll);
		findViewById(R.id.bt_tv).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		setItems(items);
	}

	private BottomDialog(Context context, int theme) {
		super(context, theme);
	}

	private BottomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	Object[] items;

	public void setItems(Object[] items) {
		// Old rows are removed first, so a repeated call replaces the list instead of appending to
		// it.
		items_ll.removeAllViews();
		this.items = items;
		if (items != null) {
			int count = items.length;
			for (int i = 0; i < count; i++) {
				
				final Object o = items[i];
				// Null entries get no row, but the index keeps the array position, e.g. items {a,
				// null, c} report indices 0 and 2.
				if (o != null) {
					final int index = i;
					View v = getLayoutInflater().inflate(R.layout.item_bottom_dialog, items_ll, false);
					TextView name_tv = (TextView) v.findViewById(R.id.name_tv);
					name_tv.setText(o.toString());
					name_tv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The listener is looked up when the row is tapped, not when it is
							// built, so rows built before setOnClickListener still report clicks;
							// with no listener a tap does nothing.
							if (clickListener != null) {
								clickListener.onClick(BottomDialog.this, index, o);
							}
						}
					});
					
					// The divider is hidden only for the entry at the last array position, so
					// every other row shows a line under it.
					v.findViewById(R.id.line).setVisibility(i == count - 1 ? View.GONE : View.VISIBLE);
					
					items_ll.addView(v);
				}
			}
		}
	}

	public interface OnClickListener {
		void onClick(BottomDialog dialog, int i, Object o);
	}

	OnClickListener clickListener;

	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

}
