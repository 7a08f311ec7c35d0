/*
 * setData binds the list, its items and the section positions, and clears any touch. Drawing
 * divides the height into one row per section, capped in size, and draws the item at each section
 * position. A touch maps its y to a row, clamped to the first and last, and scrolls and previews
 * only when the row changes. Lifting or cancelling the touch clears the highlight and the preview.
 * Every change invalidates the list rather than this view.
 */
package com.welvivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.welvivio.util.ConvertUtils;

import java.util.List;

/**
 * Vertical bar of section letters for a PinnedHeaderListView, which draws it and hands it its
 * touches. Touching a letter scrolls the list to that section and shows the letter as a preview.
 */
public class IndexBarView extends View {

	PinnedHeaderListView mList;
	/**
	 * The list's items; the section positions index the letters in it.
	 */
	List<Object> mItems;
	/**
	 * Positions in mItems where each section starts; the item at such a position is the letter
	 * drawn for it.
	 */
	List<Integer> mSections;

	Paint mPaint;
	/**
	 * -1 while no finger is on the bar; otherwise the highlighted row.
	 */
	int mTouchedIndex = -1;

	public IndexBarView(Context context) {
		super(context);
		init();
	}

	public IndexBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndexBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	public void setData(PinnedHeaderListView list, List<Object> items, List<Integer> sections) {
		mList = list;
		mItems = items;
		mSections = sections;
		mTouchedIndex = -1;
		// The list is invalidated, not this view, because the list does the drawing.
		list.invalidate();
	}

	boolean hasData() {
		// Without at least one section nothing is drawn and no touch is taken; this also keeps
		// rowHeight from dividing by zero.
		return mList != null && mItems != null && mSections != null && mSections.size() > 0;
	}

	List<Integer> getSections() {
		return mSections;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width fits the widest letter "W" plus 16dp and the padding; the height is whatever
		// the parent allows.
		int width = (int) mPaint.measureText("W") + ConvertUtils.dip2px(getContext(), 16) + getPaddingLeft()
				+ getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Letters are spaced up to twice the text size apart and centred as a block.
	 */
	private float rowHeight() {
		// With 300px inside the padding and 10 sections, a row is 30px; with 3 sections it is
		// 100px, capped at twice the text size (72px for 36px text).
		return Math.min((float) (getHeight() - getPaddingTop() - getPaddingBottom()) / mSections.size(),
				mPaint.getTextSize() * 2);
	}

	private float top() {
		// The block is centred in the full height, padding included; three 72px rows in a 300px
		// bar start at 42.
		return (getHeight() - rowHeight() * mSections.size()) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasData()) {
			return;
		}
		float rowHeight = rowHeight();
		float top = top();
		if (mTouchedIndex >= 0) {
			// The whole bar darkens while a finger is on it.
			canvas.drawColor(0x22000000);
		}
		for (int i = 0; i < mSections.size(); i++) {
			mPaint.setColor(i == mTouchedIndex ? Color.BLACK : Color.GRAY);
			// Lifts the baseline so the letter's middle sits on the row's middle; ascent is
			// negative, so this adds half the glyph height.
			float y = top + rowHeight * i + rowHeight / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
			canvas.drawText(String.valueOf(mItems.get(mSections.get(i))), getWidth() / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!hasData()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// With top 42 and 72px rows, y=150 gives (150-42)/72 = 1.5, truncated to row 1, the
			// second letter.
			int index = (int) ((event.getY() - top()) / rowHeight());
			// Touches above the first row or below the last pick the nearest letter.
			index = Math.max(0, Math.min(index, mSections.size() - 1));
			// Moving within the same row does not scroll or preview again.
			if (index != mTouchedIndex) {
				mTouchedIndex = index;
				int position = mSections.get(index);
				mList.setSelection(position);
				mList.showPreview(String.valueOf(mItems.get(position)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchedIndex = -1;
			mList.showPreview(null);
			break;
		}
		mList.invalidate();
		// Returning true keeps the MOVE, UP and CANCEL events of the gesture coming to this view.
		return true;
	}
}
