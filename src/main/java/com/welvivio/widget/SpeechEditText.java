/*
 * Edit text that draws a mic icon in its bottom-right corner and starts voice input through
 * RecordInputUtil when that corner is pressed. hideVoice removes the icon, which also stops the
 * corner from capturing touches.
 */
package com.welvivio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.welvivio.R;
import com.welvivio.util.ConvertUtils;
import com.welvivio.util.RecordInputUtil;

public class SpeechEditText extends EditText {
	Bitmap voiceBmp;
	int w, h;

	public SpeechEditText(Context context) {
		super(context);
		initView();
	}

	public SpeechEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SpeechEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		voiceBmp = BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.mic);
		int dp10 = ConvertUtils.dip2px(getContext(), 10f);
		if (voiceBmp != null) {
			// The hit box and the draw offset are the icon size plus 10dp, so the icon sits 10dp
			// inside the right and bottom edges.
			w = voiceBmp.getWidth() + dp10;
			h = voiceBmp.getHeight() + dp10;
		}
	}

	public void hideVoice() {
		voiceBmp = null;
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean state;
		// A press on the mic icon in the bottom-right corner starts voice input
		if (event.getAction() == MotionEvent.ACTION_DOWN && voiceBmp != null
				&& event.getX() > getWidth() - w
				&& event.getY() > getHeight() - h) {
			// The press is consumed here, so the field itself never receives it.
			RecordInputUtil.getInstance().getInput(this, getContext());
			state = true;
		} else {
			state = super.dispatchTouchEvent(event);
		}
		return state;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (voiceBmp != null) {
			// Example: a 600px-wide view with w of 60 draws the icon starting at x 540.
			canvas.drawBitmap(voiceBmp, getWidth() - w, getHeight() - h, null);
		}

	}

}
