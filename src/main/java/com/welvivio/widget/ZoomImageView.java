package com.welvivio.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture to the view, zooms with a pinch (up to 4 times the fit) or a
 * double tap, and drags a zoomed picture. A single tap is a click.
 */
public class ZoomImageView extends ImageView {

	static final float MAX_ZOOM = 4f;

	Matrix mMatrix;
	/**
	 * Scale at which the whole picture fits the view.
	 */
	float mFitScale = 1f;

	ScaleGestureDetector mScaleDetector;
	GestureDetector mGestureDetector;

	float mLastX;
	float mLastY;
	int mLastPointerCount;

	public ZoomImageView(Context context) {
		super(context);
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// keeps the scale between the fit and MAX_ZOOM times the fit
				factor = Math.max(mFitScale / scale, Math.min(factor, mFitScale * MAX_ZOOM / scale));
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		// a double tap zooms through mGestureDetector, not as the start of a quick scale
		mScaleDetector.setQuickScaleEnabled(false);
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() > mFitScale * 1.01f) {
					fitImage();
				} else {
					mMatrix.postScale(2f, 2f, e.getX(), e.getY());
					applyMatrix();
				}
				return true;
			}
		});
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The super constructor may set a drawable before init has run.
		if (mMatrix != null) {
			fitImage();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the picture to fit the view and centres it.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		int w = getWidth();
		int h = getHeight();
		if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		mFitScale = Math.min((float) w / dw, (float) h / dh);
		mMatrix.setScale(mFitScale, mFitScale);
		mMatrix.postTranslate((w - dw * mFitScale) / 2, (h - dh * mFitScale) / 2);
		setImageMatrix(mMatrix);
	}

	private float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Keeps the picture centred along a side where it is smaller than the view, and its edges on
	 * the view's edges where it is larger, then shows it.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(rect);
			mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()),
					correction(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	private static float correction(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		// drag by the mean point of the fingers down
		int count = event.getPointerCount();
		float x = 0;
		float y = 0;
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		if (count != mLastPointerCount) {
			mLastX = x;
			mLastY = y;
			mLastPointerCount = count;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (getScale() > mFitScale * 1.01f && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(x - mLastX, y - mLastY);
				applyMatrix();
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger going up still counts in this event
			mLastPointerCount = 0;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastPointerCount = 0;
			break;
		}
		return true;
	}
}
