/*
 * A ViewPager that shows a carousel of images taken either from an array of resource ids or from a
 * list of URL paths, and that advances one page every configured number of seconds, wrapping back
 * to the first. Setting either source switches isDrawableRes, clears the old views and runs
 * notifyRefresh. On first data, notifyRefresh installs the internal adapter and page listener,
 * sizes the attached indicator and starts the timer. The timer is a Handler cycle: startSwitch
 * posts mSwitchTask after the delay, the task sends a message, and handleMessage advances the page
 * and calls startSwitch again. Every page image carries a touch listener that pauses the cycle
 * while touched, reports short taps as item clicks and resumes on release.
 */
package com.welvivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvivio.R;
import com.lidroid.xutils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 自动切换的viewpager，可配合pager indicator 使用
 * 
 */
public class SwitchViewPager extends ViewPager {

	/**
	 * Resource ids read while isDrawableRes is true; their length is the page count in that mode.
	 */
	int[] mDrawableResArray;// 图片url或资源id
	/**
	 * Paths appended to mUrlHead and loaded through BitmapUtils while isDrawableRes is false.
	 */
	List<String> mDrawableUriList;
	/**
	 * Created on the first URL page and reused for every later one.
	 */
	BitmapUtils mBitmapUtils;
	/**
	 * Placeholder set on every page before its real image, also used as the failed-load image for
	 * URLs.
	 */
	int mDefultDrawable = 0;

	/**
	 * Auto-advance period in seconds, where 0 means startSwitch schedules nothing; 3, for example,
	 * posts the task 3000 ms later.
	 */
	int mSwitchDurationSeconds = 0;// 切换时间间隔

	/**
	 * Chooses which source getCount, the timer and the indicator read; the last source setter
	 * called decides it.
	 */
	boolean isDrawableRes = false;// 是资源图片还是网络图片
	String mUrlHead="";
	SwitchViewPagerIndicator mIndicatorView;

	/**
	 * One params object shared by every page view.
	 */
	ViewGroup.LayoutParams mItemViewParams;
	OnItemTouchListener mOnItemTouchListener;
	/**
	 * Caller's listener; SwitchPageChangeListener forwards every event to it.
	 */
	ViewPager.OnPageChangeListener mOnPageChangeListener;

	/**
	 * Time of the last ACTION_DOWN on a page, compared at ACTION_UP to tell a tap from a longer
	 * press.
	 */
	long mLastTouchDownTime = 0L;


	public SwitchViewPager(Context context) {
		super(context);
		init();
	}

	public SwitchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Reads the placeholder and switch period from XML; the one-argument constructor keeps
		// both defaults.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SwitchViewPager);
		mDefultDrawable = a.getResourceId(R.styleable.SwitchViewPager_defultDrawable, mDefultDrawable);
		mSwitchDurationSeconds = a.getInt(R.styleable.SwitchViewPager_switchDuration, 0);
		a.recycle();

		init();
	}

	private void init() {

		mItemViewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mOnItemTouchListener = new OnItemTouchListener();
	}

	private void initPagerAndIndicator() {

		// The adapter and internal listener are installed only once, so later source changes reuse
		// them and rely on notifyDataSetChanged to rebuild pages.
		if (getAdapter() == null) {
			setAdapter(new SwitchViewAdapter());
			// Calls super because this class overrides setOnPageChangeListener to store only the
			// caller's listener.
			super.setOnPageChangeListener(new SwitchPageChangeListener());
		}
		if (mIndicatorView != null) {
			// Indicator count is read from whichever source is active.
			mIndicatorView.setCount(isDrawableRes ? mDrawableResArray.length
					: mDrawableUriList.size());
		}
		startSwitch();

	}

	/********************************************************************
	 *
	 * 
	 * properties setters and getters;
	 *******************************************************************/
	public void setDefultDrawable(int defultDrawable) {
		this.mDefultDrawable = defultDrawable;
		// notifyDataSetChanged rebuilds every page, since getItemPosition returns POSITION_NONE,
		// so the new placeholder shows at once.
		if (getAdapter() != null) {
			getAdapter().notifyDataSetChanged();
		}
	}

	public int getDefultDrawable() {
		return mDefultDrawable;
	}

	public void setIndicatorView(SwitchViewPagerIndicator indicatorView) {
		// Only stores the reference; the dot count is set on the next notifyRefresh, so attach it
		// before setting a source.
		this.mIndicatorView = indicatorView;
	}

	public void setDrawableUriList(List<String> drawableUriList) {
		this.isDrawableRes = false;
		mDrawableUriList = drawableUriList;
		// Drops the old page views before the adapter rebuilds them from the new list.
		removeAllViews();
		notifyRefresh();
	}

	public void setDrawableResArray(int[] drawableResArray) {
		this.isDrawableRes = true;
		this.mDrawableResArray = drawableResArray;
		removeAllViews();
		notifyRefresh();
	}

	public void notifyRefresh() {
		// With no source at all only the indicator is cleared; otherwise setup runs and the timer
		// restarts, and in both cases an existing adapter is refreshed.
		if (mDrawableUriList == null && mDrawableResArray == null) {
			if (mIndicatorView != null) {
				mIndicatorView.clearIndicators();
			}
		} else {
			initPagerAndIndicator();
		}
		if (getAdapter() != null) {
			getAdapter().notifyDataSetChanged();
		}
	}

	public List<String> getDrawableUriList() {
		return mDrawableUriList;
	}

	public int[] getDrawableResArray() {
		return mDrawableResArray;
	}

	public void reStartSwitch() {
		// Does nothing while the active source is null or empty; otherwise jumps to page 0, syncs
		// the indicator and restarts the timer.
		if (isDrawableRes ? (mDrawableResArray == null || mDrawableResArray.length <= 0)
				: (mDrawableUriList == null || mDrawableUriList.size() <= 0)) {
			return;
		}
		SwitchViewPager.this.setCurrentItem(0);
		if (mIndicatorView != null) {
			mIndicatorView.switchToIndex(0);
		}
		startSwitch();
	}

	public void setSwitchDurationSeconds(int switchDurationSeconds) {
		this.mSwitchDurationSeconds = switchDurationSeconds;
		// Restarts the cycle so the new period applies to the next advance.
		startSwitch();
	}

	public int getSwitchDurationSeconds() {
		return mSwitchDurationSeconds;
	}

	OnItemClickListener mOnItemClickListener;

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// Stores the caller's listener instead of registering it with ViewPager; events reach it
		// through SwitchPageChangeListener.
		this.mOnPageChangeListener = listener;
	}
	
	public void setUrlHead(String urlHead){
		// Read in instantiateItem, so set it before the URL list for the first pages to use it.
		this.mUrlHead=urlHead;
	}
	
	public String getUrlHead(){
		return mUrlHead;
	}

	public void startSwitch() {
		if (isDrawableRes ? (mDrawableResArray == null || mDrawableResArray.length <= 0)
				: (mDrawableUriList == null || mDrawableUriList.size() <= 0)) {
			return;
		}
		if (mSwitchDurationSeconds != 0) {
			// Clearing first keeps at most one advance scheduled, so repeated calls from touches
			// or page jumps never stack.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mSwitchTask, mSwitchDurationSeconds * 1000);
		}
	}

	public void stopSwitch() {
		// Cancels the pending advance; a later startSwitch, including a touch release on a page,
		// resumes it.
		mHandler.removeCallbacksAndMessages(null);
	}

	public void switchTo(int index) {
		if (index >= 0 && index <= getAdapter().getCount()) {
			// After a manual jump the timer restarts, giving the new page a full period.
			SwitchViewPager.this.setCurrentItem(index);
			if (mIndicatorView != null) {
				mIndicatorView.switchToIndex(index);
			}
			startSwitch();
		}
	}

	/**
	 * Bound to the looper of the thread that builds the view, so page changes run there. With 3
	 * pages on page 2, (2+1)%3 gives 0, returning to the first page, then the next advance is
	 * scheduled.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SwitchViewPager.this
					.setCurrentItem((SwitchViewPager.this.getCurrentItem() + 1)
							% (isDrawableRes ? mDrawableResArray.length
									: mDrawableUriList.size()));
			startSwitch();
		}
	};

	Runnable mSwitchTask = new Runnable() {

		@Override
		public void run() {
			// Advancing through a message lets removeCallbacksAndMessages(null) cancel both the
			// posted task and a message already queued.
			mHandler.obtainMessage().sendToTarget();
		}
	};

	/**
	 * Installed on every page image; returning true consumes every event on it.
	 */
	class OnItemTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastTouchDownTime = System.currentTimeMillis();
				// Holding a finger on a page stops the cycle until release or cancel.
				mHandler.removeCallbacksAndMessages(null);
				break;
			case MotionEvent.ACTION_MOVE:
				// removeCallbacks drops only the posted task, not a message already in the queue.
				mHandler.removeCallbacks(mSwitchTask);
				break;
			case MotionEvent.ACTION_UP:
				long elapsed = System.currentTimeMillis() - mLastTouchDownTime;
				// A release within 400 ms of the press counts as a tap, reported with the page
				// current at release.
				if (elapsed <= 400 && (mOnItemClickListener != null)) {
					mOnItemClickListener.onItemClick(SwitchViewPager.this
							.getCurrentItem());
				}
				startSwitch();
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture resumes the cycle without reporting a click.
				startSwitch();
				break;
			default:
				break;
			}
			return true;
		}
	}

	class SwitchPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Runs for swipes, timer advances and switchTo alike, so the indicator stays in step.
		 */
		public void onPageSelected(int index) {
			if (mIndicatorView != null) {
				mIndicatorView.switchToIndex(index);
			}
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageSelected(index);
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageScrollStateChanged(arg0);
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageScrolled(arg0, arg1, arg2);
			}
		}

	}

	/**
	 * Decodes a raw resource into a bitmap and returns null if the stream cannot be read.
	 */
	private Bitmap getImage(int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		Bitmap bit = null;
		// try-with-resources closes the stream whether or not decoding succeeds.
		try (InputStream in = getResources().openRawResource(resId)) {
			bit = BitmapFactory.decodeStream(in, null, opt);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bit;

	}

	class SwitchViewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Page count follows the active source.
			return isDrawableRes ? mDrawableResArray.length
					: mDrawableUriList.size();
		}

		/**
		 * Every page is rebuilt on notifyDataSetChanged, as a new image source drops the old pages.
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager destroy and recreate each page after a data change.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object object) {
			// The page object returned by instantiateItem is the view itself.
			return arg0 == ((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new view per position; the placeholder is set first, then a resource bitmap
			// replaces it at once or the URL loader replaces it when loaded.
			final ImageView imageIv = new ImageView(getContext());
			imageIv.setOnTouchListener(mOnItemTouchListener);
			imageIv.setScaleType(ImageView.ScaleType.FIT_XY);
			imageIv.setLayoutParams(mItemViewParams);
			imageIv.setImageResource(mDefultDrawable);

			if (isDrawableRes) {
				imageIv.setImageBitmap(getImage(mDrawableResArray[position]));
			} else {
				
				// The failure image is decoded from the placeholder only when the loader is
				// created, so a later setDefultDrawable leaves it unchanged.
				if(mBitmapUtils==null){
					mBitmapUtils = new BitmapUtils(getContext());
					mBitmapUtils
							.configDefaultLoadFailedImage(BitmapFactory
									.decodeResource(getResources(),
											mDefultDrawable));
					
				}
				mBitmapUtils
						.display(imageIv, mUrlHead + mDrawableUriList.get(position));
			}
			// The view must be added to the container before being returned as the page key.
			container.addView(imageIv);
			return imageIv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}

	// properties setters and callbacks
	public interface OnItemClickListener {
		/**
		 * Receives the index of the page that was current when tapped.
		 */
		public void onItemClick(int index);
	}

}
