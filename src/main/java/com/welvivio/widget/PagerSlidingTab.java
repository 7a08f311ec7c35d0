/*
 * setViewPager makes the strip the pager's page-change listener, starts on the current page and
 * builds one tab per page. While swiping, onPageScrolled stores the page and fraction, and
 * dispatchDraw moves the line between the two tabs' edges. onPageSelected recolours the titles,
 * and an idle scroll state puts the line exactly on the current page. When the adapter's count or
 * titles change, notifyDataSetChanged must be called again.
 */
package com.welvivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.util.ConvertUtils;

/**
 * Tab strip for a ViewPager: one equal-width tab per page, titled by the adapter's getPageTitle
 * (spans kept), a line under the current tab that follows the swipe, and a tap on a tab opens its
 * page. It takes the pager's OnPageChangeListener.
 */
public class PagerSlidingTab extends LinearLayout implements ViewPager.OnPageChangeListener {

	ViewPager mPager;

	/**
	 * The page the line starts from and how far (0..1) it has moved toward the next one.
	 */
	int mScrollPosition;
	float mScrollOffset;
	/**
	 * The page whose title has the selected colour.
	 */
	int mSelected;

	Paint mLinePaint;
	/**
	 * The line is 2dp tall, in the selected colour.
	 */
	int mLineHeight;
	int mSelectedColor;
	int mNormalColor;

	public PagerSlidingTab(Context context) {
		super(context);
		init();
	}

	public PagerSlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		mSelectedColor = getResources().getColor(R.color.blue_light);
		mNormalColor = getResources().getColor(R.color.black_light);
		mLineHeight = ConvertUtils.dip2px(getContext(), 2);
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(mSelectedColor);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// setOnPageChangeListener holds a single listener, so this replaces any listener set on
		// the pager before.
		pager.setOnPageChangeListener(this);
		// Both the colour and the line start on the pager's current page, with no offset.
		mSelected = mScrollPosition = pager.getCurrentItem();
		mScrollOffset = 0;
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the tabs from the adapter, e.g. after the page titles changed.
	 */
	public void notifyDataSetChanged() {
		removeAllViews();
		// Without a pager or an adapter, the strip stays empty.
		if (mPager == null || mPager.getAdapter() == null) {
			return;
		}
		PagerAdapter adapter = mPager.getAdapter();
		int padding = ConvertUtils.dip2px(getContext(), 10);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setPadding(0, padding, 0, padding);
			tab.setText(adapter.getPageTitle(i));
			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip's width.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		updateTabColors();
	}

	/**
	 * The selected page's title gets the selected colour; every other title gets the normal
	 * colour.
	 */
	private void updateTabColors() {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == mSelected ? mSelectedColor : mNormalColor);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// No tab at that position (no tabs built yet, or an empty adapter) means no line is drawn.
		View tab = getChildAt(mScrollPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = getChildAt(mScrollPosition + 1);
		// With tabs at 0-100 and 100-200 and an offset of 0.25, the line spans 25 to 125.
		if (next != null && mScrollOffset > 0) {
			left += (next.getLeft() - left) * mScrollOffset;
			right += (next.getRight() - right) * mScrollOffset;
		}
		// The line is drawn after the tabs, so it lies over their bottom edge.
		canvas.drawRect(left, getHeight() - mLineHeight, right, getHeight(), mLinePaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mScrollPosition = position;
		mScrollOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		mSelected = position;
		// A page selected mid-swipe recolours the titles at once, but the line keeps following
		// onPageScrolled; it only jumps when the pager is at rest.
		if (mScrollOffset == 0) {
			mScrollPosition = position;
		}
		updateTabColors();
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
			// When the scroll settles, the line snaps to the current page and any leftover offset
			// is cleared.
			mScrollPosition = mPager.getCurrentItem();
			mScrollOffset = 0;
			invalidate();
		}
	}
}
