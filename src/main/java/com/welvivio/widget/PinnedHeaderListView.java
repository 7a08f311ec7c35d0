package com.welvivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * ListView of sections. Over its top it draws the header of the section in view (a TextView
 * given the section's item text, pushed up by the next section's row), at its right edge the
 * IndexBarView, whose touches it hands over, and in its middle the preview letter while the bar
 * is touched. The sections are the positions given to the IndexBarView. None of the three views
 * is a child of the list.
 */
public class PinnedHeaderListView extends ListView {

	View mHeaderView;
	boolean mHeaderVisible;
	/**
	 * 0, or negative while the next section's row pushes the header up.
	 */
	int mHeaderOffset;
	int mHeaderSection = -1;

	IndexBarView mIndexBarView;
	/**
	 * True from a touch down on the index bar to its up.
	 */
	boolean mIndexBarTouched;

	View mPreviewView;
	boolean mPreviewVisible;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		mHeaderSection = -1;
		requestLayout();
	}

	public void setIndexBarView(IndexBarView view) {
		mIndexBarView = view;
		requestLayout();
	}

	public void setPreviewView(View view) {
		mPreviewView = view;
		requestLayout();
	}

	/**
	 * Shows text in the preview view, or hides it for null.
	 */
	void showPreview(String text) {
		mPreviewVisible = mPreviewView != null && text != null;
		if (mPreviewVisible) {
			if (mPreviewView instanceof TextView) {
				((TextView) mPreviewView).setText(text);
			}
			measureAndLayoutPreview();
		}
		invalidate();
	}

	private static int spec(View v, boolean width, int max) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		int size = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : (width ? lp.width : lp.height);
		if (size >= 0) {
			return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		}
		return MeasureSpec.makeMeasureSpec(max,
				size == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mHeaderView != null) {
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					spec(mHeaderView, false, height));
		}
		if (mIndexBarView != null) {
			// the bar is as wide as its letters unless its layout gives a size in dp
			ViewGroup.LayoutParams lp = mIndexBarView.getLayoutParams();
			mIndexBarView.measure(lp != null && lp.width >= 0 ? spec(mIndexBarView, true, width)
					: MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
		}
		if (mIndexBarView != null) {
			mIndexBarView.layout(getWidth() - mIndexBarView.getMeasuredWidth(), 0, getWidth(),
					mIndexBarView.getMeasuredHeight());
		}
		if (mPreviewView != null) {
			measureAndLayoutPreview();
		}
	}

	private void measureAndLayoutPreview() {
		mPreviewView.measure(spec(mPreviewView, true, getWidth()), spec(mPreviewView, false, getHeight()));
		int w = mPreviewView.getMeasuredWidth();
		int h = mPreviewView.getMeasuredHeight();
		int left = (getWidth() - w) / 2;
		int top = (getHeight() - h) / 2;
		mPreviewView.layout(left, top, left + w, top + h);
	}

	/**
	 * Finds the section of the first visible row, gives its text to the header and works out how
	 * far the next section's row pushes the header up.
	 */
	private void updateHeader() {
		mHeaderVisible = false;
		ListAdapter adapter = getAdapter();
		if (mHeaderView == null || mIndexBarView == null || !mIndexBarView.hasData() || adapter == null
				|| adapter.isEmpty()) {
			return;
		}
		int first = getFirstVisiblePosition();
		int section = -1;
		int next = -1;
		for (int pos : mIndexBarView.getSections()) {
			if (pos <= first) {
				section = pos;
			} else if (next < 0 || pos < next) {
				next = pos;
			}
		}
		if (section < 0 || section >= adapter.getCount()) {
			return;
		}
		if (section != mHeaderSection) {
			mHeaderSection = section;
			if (mHeaderView instanceof TextView) {
				((TextView) mHeaderView).setText(String.valueOf(adapter.getItem(section)));
			}
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					spec(mHeaderView, false, getHeight()));
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
		}
		mHeaderOffset = 0;
		View nextRow = next < 0 ? null : getChildAt(next - first);
		if (nextRow != null && nextRow.getTop() < mHeaderView.getHeight()) {
			mHeaderOffset = nextRow.getTop() - mHeaderView.getHeight();
		}
		mHeaderVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		updateHeader();
		if (mHeaderVisible) {
			drawAt(canvas, mHeaderView, 0, mHeaderOffset);
		}
		if (mIndexBarView != null && mIndexBarView.hasData()) {
			drawAt(canvas, mIndexBarView, mIndexBarView.getLeft(), mIndexBarView.getTop());
		}
		if (mPreviewVisible) {
			drawAt(canvas, mPreviewView, mPreviewView.getLeft(), mPreviewView.getTop());
		}
	}

	private static void drawAt(Canvas canvas, View view, int left, int top) {
		canvas.save();
		canvas.translate(left, top);
		canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
		view.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mIndexBarView != null && mIndexBarView.hasData()) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mIndexBarTouched = ev.getX() >= mIndexBarView.getLeft() && ev.getY() >= mIndexBarView.getTop()
						&& ev.getY() < mIndexBarView.getBottom();
			}
			if (mIndexBarTouched) {
				MotionEvent event = MotionEvent.obtain(ev);
				event.offsetLocation(-mIndexBarView.getLeft(), -mIndexBarView.getTop());
				mIndexBarView.onTouchEvent(event);
				event.recycle();
				if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					mIndexBarTouched = false;
				}
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
