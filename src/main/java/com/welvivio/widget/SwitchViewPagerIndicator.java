/*
 * A centered horizontal row of dot images, one per page, with the dot at the selected index drawn
 * differently; SwitchViewPager drives it through setCount, switchToIndex and clearIndicators.
 * setCount, switchToIndex and both drawable setters rebuild every child from mCount and mIndex in
 * resetIndicators, and with a count of 0 or 1 no dots are shown. The two dot images are decoded to
 * bitmaps from drawable ids at construction or in a drawable setter and shared by every dot.
 */
package com.welvivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvivio.R;
import com.welvivio.util.ConvertUtils;

/**
 * 
 * switch view pager indicator，此indicator不能单独使用，需与SwitchViewPager配合使用
 *         
 */
public class SwitchViewPagerIndicator extends LinearLayout{
	
	/**
	 * Defaults, replaced by XML attributes when the view is inflated.
	 */
	int mNormalDrawable=R.drawable.ic_indicator_normal;// 未选择时的图片 id
	int mSelectedDrawable=R.drawable.ic_indicator_selected; // 选中时图片id

	/**
	 * Decoded from the ids above and reused by every dot.
	 */
	Bitmap mNormalBitmap; //未选中时图片
	Bitmap mSelectedBitmap; //选中时图片

	// 图片间的间隔
	static int DEFAULT_INDICATOR_SPACING=2;
	
	/**
	 * In pixels; from XML the attribute is read as dp and converted, while the code-only
	 * constructor keeps the raw value 2 as pixels.
	 */
	int mIndicatorSpacing = DEFAULT_INDICATOR_SPACING;

	// 指示图片的总条数
	int mCount=0;
	/**
	 * Selected dot index, reset to 0 by clearIndicators.
	 */
	int mIndex=0;

	// 图片视图的布置变量
	ViewGroup.LayoutParams mIndicatorParams;

	
	
	public SwitchViewPagerIndicator(Context context) {
		super(context);
		init(null);
	}
	
	public SwitchViewPagerIndicator(Context context,AttributeSet attrs){
		super(context,attrs);
		// init reads and recycles this array.
		TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.SwitchViewPagerIndicator);
		init(a);
	}
	
	public SwitchViewPagerIndicator(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.SwitchViewPagerIndicator);
		init(a);
	}
	
	
	private void init(TypedArray a){
		if(a!=null){
			 mNormalDrawable=a.getResourceId(R.styleable.SwitchViewPagerIndicator_indicatorNormal,R.drawable.ic_indicator_normal);
			 mSelectedDrawable=a.getResourceId(R.styleable.SwitchViewPagerIndicator_indicatorSelected,R.drawable.ic_indicator_selected);
			 mIndicatorSpacing=ConvertUtils.dip2px(getContext(), a.getInt(R.styleable.SwitchViewPagerIndicator_indicatorSpacing,DEFAULT_INDICATOR_SPACING));
			 a.recycle();
		}

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);

		mIndicatorParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Decoded after the attributes are read so XML overrides are used.
		mNormalBitmap=BitmapFactory.decodeResource(getResources(), mNormalDrawable);
		mSelectedBitmap=BitmapFactory.decodeResource(getResources(), mSelectedDrawable);
	}
	
	/********************************************************************
	 * 
	 * layout functions going here 
	 *******************************************************************/

	// 切换选中的指示器到索引所在位置
	public void switchToIndex(int index) {
		// Indexes below 0 or above mCount throw IllegalArgumentException before anything changes.
		if(index<0||index>mCount){
			throw new IllegalArgumentException();
		}else{
			this.mIndex = index;
		}
		resetIndicators();
	}

	// 清除所有指示器
	public void clearIndicators() {
		// Resets the state and removes the dots directly, without a rebuild.
		mCount = 0;
		mIndex = 0;
		removeAllViews();
	}

	private void resetIndicators() {
		// Every call discards and recreates all dots.
		removeAllViews();

		// One page or none leaves the row empty.
		if (mCount <= 1) {
			return;
		}
		for (int i = 0; i < mCount; i++) {
			ImageView indicatorIv = new ImageView(getContext());
			indicatorIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			indicatorIv.setImageBitmap(mIndex == i ? mSelectedBitmap
					: mNormalBitmap);
			// Spacing is right padding on every dot except the last, so gaps fall only between
			// dots; 3 dots get padding on the first two.
			if (i != mCount - 1) {
				indicatorIv.setPadding(0, 0, mIndicatorSpacing, 0);
			}
			indicatorIv.setLayoutParams(mIndicatorParams);
			
			addView(indicatorIv);
		}
	}
	
	/********************************************************************
	 * 
	 * properties setters and getters;
	 *******************************************************************/

	public void setCount(int count) {
		// Rebuilds immediately, keeping the current mIndex.
		this.mCount = count;
		resetIndicators();
	}
	
	public int getCount(){
		return mCount;
	}

	public void setNormalDrawable(int normalDrawable) {
		this.mNormalDrawable = normalDrawable;
		// Decoding here lets the rebuild below use the new image.
		mNormalBitmap=BitmapFactory.decodeResource(getResources(), mNormalDrawable);
		resetIndicators();
	}

	public int getNormalDrawable() {
		return mNormalDrawable;
	}

	public void setSelectedDrawable(int selectedDrawable) {
		this.mSelectedDrawable = selectedDrawable;
		mSelectedBitmap=BitmapFactory.decodeResource(getResources(), mSelectedDrawable);
		resetIndicators();
	}

	public int getSelectedDrawable() {
		return mSelectedDrawable;
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		// Pixels, not converted; applied only at the next rebuild.
		this.mIndicatorSpacing = horizontalSpacing;
	}

	public int getHorizontalSpacing() {
		return mIndicatorSpacing;
	}

}
