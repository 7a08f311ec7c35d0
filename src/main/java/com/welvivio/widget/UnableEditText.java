/*
 * An EditText that displays text but ignores the user: every touch is swallowed, focus requests
 * are refused and the cursor stays hidden, while the view reports itself focused.
 */
package com.welvivio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewDebug;
import android.widget.EditText;

public class UnableEditText extends EditText {

	public UnableEditText(Context context) {
		super(context);
	}

	public UnableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Returning true consumes every touch before EditText sees it, so no tap, selection or
		// keyboard follows.
		return true;
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Refusing every request keeps focus on other views.
		return false;
	}

	@Override
	public void setCursorVisible(boolean visible) {
		// Every call is forced to false, whatever the caller passes.
		super.setCursorVisible(false);
	}

	@ViewDebug.ExportedProperty(category = "focus")
	@Override
	public boolean isFocused() {
		// Reports focus even though requestFocus always refuses it.
		return true;
	}

}
