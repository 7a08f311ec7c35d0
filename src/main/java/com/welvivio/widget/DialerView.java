/*
 * Draws a phone keypad panel that fills the bottom 11/24 of the screen, collects digits, dials
 * them through the host activity, and slides down out of view or back up. initView lays out the
 * panel, wires the collapse, delete and dial buttons, fills the key grid from a string array and
 * builds both slide animators. hide and show start an animator only when the state differs and
 * that animator is idle. isShowing turns false when the slide-down ends and true when the slide-up
 * starts, and the visibility listener hears each change at those moments. The context must be a
 * DialerAcvitity, since dialing casts it.
 */
package com.welvivio.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.welvivio.R;
import com.welvivio.ui.DialerAcvitity;
import com.welvivio.util.DeviceUtils;
import com.welvivio.util.VerifyUtils;

@TargetApi(11)
public class DialerView extends LinearLayout implements View.OnClickListener {

	View col_ib;
	View del_ib;
	EditText num_et;
	GridView key_gv;
	View dial_bt;

	ObjectAnimator downAnimator;
	ObjectAnimator upAnimator;

	/**
	 * Starts true because the panel begins unshifted at translationY 0.
	 */
	boolean isShowing = true;

	public DialerView(Context context) {
		super(context);
		initView();
	}

	public DialerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressLint("NewApi")
	public DialerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.gray_light);
		inflate(getContext(), R.layout.dialer, this);

		// The params give the panel the screen width and place it in the bottom 11/24 of the
		// screen before its children are looked up.
		resetLayoutParams();

		col_ib = findViewById(R.id.col_ib);
		del_ib = findViewById(R.id.del_ib);
		num_et = (EditText) findViewById(R.id.num_et);
		key_gv = (GridView) findViewById(R.id.key_gv);
		dial_bt = findViewById(R.id.dial_bt);

		col_ib.setOnClickListener(this);
		del_ib.setOnClickListener(this);
		dial_bt.setOnClickListener(this);

		del_ib.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press on delete empties the whole number, while a short press removes one
				// character.
				clear();
				return true;
			}
		});

		keys = getContext().getResources().getStringArray(R.array.dialer_keys);
		key_gv.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.dialer_key, keys));
		key_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same keys array the adapter shows, so each cell appends
				// its own label.
				num_et.append(keys[position]);
			}
		});

		// slides the dialer down by its own height (11/24 of the screen)
		downAnimator = ObjectAnimator.ofFloat(this, "translationY", DeviceUtils.getScreenHeight(getContext()) * 11 / 24);
		downAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// isShowing stays true for the whole slide-down, so show() called mid-slide is
				// ignored until it ends.
				isShowing = false;
				if (mOnVisibilityChangedListener != null) {
					mOnVisibilityChangedListener.onChanged(false);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		upAnimator = ObjectAnimator.ofFloat(this, "translationY", 0);
		upAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				// Set at the start, so the listener hears "visible" as soon as the panel begins to
				// rise.
				isShowing = true;
				if (mOnVisibilityChangedListener != null) {
					mOnVisibilityChangedListener.onChanged(true);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.col_ib:
			hide();
			break;
		case R.id.del_ib:
			// Removes only the last character and does nothing on an empty field.
			if (num_et.length() > 0) {
				num_et.getText().delete(num_et.length() - 1, num_et.length());
			}
			break;
		case R.id.dial_bt:
			dial();
			break;
		}
	}

	public void setInput(String input) {
		num_et.setText(input);
	}

	private void clear() {
		num_et.getText().clear();
	}

	String keys[];

	BaseDialog dialog;

	/**
	 * Empty input only shows a toast, a number VerifyUtils accepts as mobile dials at once, and
	 * any other number asks for confirmation in a dialog first.
	 */
	private void dial() {
		final String mobile = num_et.getText().toString();
		if (mobile.length() == 0) {
			Toaster.show("请输入手机号码");
		} else {
			if (VerifyUtils.isMobile(mobile)) {
				gotoDialing(mobile);
			} else {
				// The dialog is created once and reused; its right button is labelled "拨打" (dial).
				if (dialog == null) {
					dialog = new BaseDialog(getContext());
					dialog.setRightText("拨打");
				}
				// rebind every time so the dialog dials the number it shows
				dialog.setOnClickListener(new BaseDialog.OnClickListener() {

					@Override
					public void onRightClick(BaseDialog dialog) {
						dialog.dismiss();
						gotoDialing(mobile);
					}

					@Override
					public void onLeftClick(BaseDialog dialog) {
						dialog.dismiss();
					}
				});
				// The message embeds the typed number, so the user sees exactly what would be
				// dialed.
				dialog.setMessageText("号码" + mobile + "好像不是手机号码哦，立即拨号？");
				dialog.show();
			}
		}

	}

	private void gotoDialing(String mobile) {
		((DialerAcvitity) getContext()).callClick(mobile);
		// The input is cleared after dialing, so the next call starts from empty.
		clear();
	}

	@SuppressLint("NewApi")
	@TargetApi(11)
	public void hide() {
		// Ignoring calls while hidden or mid-slide keeps repeated taps from restarting the
		// animation.
		if (isShowing && !downAnimator.isRunning()) {
			downAnimator.start();
		}
	}

	public void show() {
		if (!isShowing && !upAnimator.isRunning()) {
			upAnimator.start();
		}
	}

	public boolean isShowing() {
		return isShowing;
	}

	/**
	 * Cancelling a running slide-down still fires its end callback, so isShowing becomes false and
	 * the listener is told.
	 */
	public void cancel() {
		downAnimator.cancel();
		upAnimator.cancel();
	}

	public void resetLayoutParams() {
		int dh = DeviceUtils.getScreenHeight(getContext());
		// For a 1920 px-tall screen this gives 1920 * 11 / 24 = 880 px of height and a top margin
		// of 1040 px, so the panel ends at the screen's bottom edge.
		int height = dh * 11 / 24;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DeviceUtils.getScreenWidth(getContext()), height, Gravity.TOP);
		lp.topMargin = dh - height;
		setLayoutParams(lp);
	}

	public interface OnVisibilityChangedListener {
		void onChanged(boolean isVisible);
	}

	OnVisibilityChangedListener mOnVisibilityChangedListener;

	public void setOnVisibilityChangedListener(OnVisibilityChangedListener l) {
		mOnVisibilityChangedListener = l;
	}

}
