/*
 * Shows one numbered single-choice question as a label, an optional help icon and a radio group
 * built from the question's options. The full constructor and each setter rerun resetViews, which
 * rebuilds the buttons and checks the one whose value matches the saved answer. The host then
 * calls isValid, and saveValue writes the checked option's value into the shared Answer through
 * getValue.
 */
package com.welvivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.entity.Answer;
import com.welvivio.entity.Question;
import com.welvivio.util.StringUtils;

import java.util.List;

/**
 * Single-choice question with one radio button per option. The option's first string is the button
 * label, and its second string is the value that getValue returns (the label when it has no second).
 */
public class QuestionComboView extends LinearLayout implements QuestionView {
	Question q;
	Answer a;
	/**
	 * Number placed before the question body in the label; the toast in isValid uses q.number
	 * instead.
	 */
	int i;
	TextView q_tv;
	RadioGroup combo_rg;
	BaseDialog dialog;
	/**
	 * Same list as q.options; getValue reads the entry at the checked button's child index.
	 */
	List<String[]> keyValue;
	View h_iv;

	public QuestionComboView(Context context) {
		super(context);
		initView();
	}

	public QuestionComboView(Context context, Question q, Answer a, int i) {
		this(context);
		this.q = q;
		this.a = a;
		this.i = i;
		resetViews();
	}

	public QuestionComboView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public QuestionComboView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public void setQuestion(Question q) {
		this.q = q;
		resetViews();
	}

	public void setAnswer(Answer a) {
		this.a = a;
		resetViews();
	}

	/**
	 * Rebuilds the whole view from q and a, so it must run after either changes; with q null the
	 * view is left as it was.
	 */
	private void resetViews() {
		if (q != null) {
			q_tv.setText("问题" + i + "." + q.body);
			if(!StringUtils.isEmptyOrSpace(q.help)){
				// A new dialog is built on each reset; when help is blank the old one is kept, but
				// the icon that opens it is hidden.
				dialog = new OneButtonDialog(getContext());
				dialog.setMessageText(q.help);
				dialog.setMessageGravity(Gravity.LEFT);
				h_iv.setVisibility(View.VISIBLE);
			} else{
				h_iv.setVisibility(View.GONE);
			}
			// Clears buttons from a previous reset so repeated setter calls don't stack
			// duplicates.
			combo_rg.removeAllViews();
			if (q.options != null && !q.options.isEmpty()) {
				boolean isChecked = false;
				keyValue = q.options;
				Log.i("test", "q.options = " + q.options);
				for (String[] ss : q.options) {
					if (ss != null && ss.length != 0) {
						String s = ss[0];
						RadioButton rb = (RadioButton) LayoutInflater.from(
								getContext()).inflate(
								R.layout.question_combo_item, combo_rg, false);
						combo_rg.addView(rb);

						Log.i("test", "单选按钮 值 = " + s);
						rb.setText(s);
						// A saved answer is compared with the value that saveValue stores.
						if (a != null && a.value != null
								&& ss[ss.length > 1 ? 1 : 0].equals(a.value.toString())) {
							// For option {Yes, 1} a saved value of 1 checks the Yes button; for
							// {No} the saved value must be No.
							isChecked = true;
							rb.setChecked(true);
						}
					}
				}
				// Default to the first option when the answer matches none
				if (!isChecked && combo_rg.getChildCount() > 0) {
					((RadioButton) combo_rg.getChildAt(0)).setChecked(true);
				}
			}
		}
	}

	private void initView() {
		setOrientation(VERTICAL);
		inflate(getContext(), R.layout.question_combo_view, this);
		q_tv = (TextView) findViewById(R.id.q_tv);
		combo_rg = (RadioGroup) findViewById(R.id.combo_rg);
		h_iv = findViewById(R.id.h_iv);
		h_iv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog!=null){
					dialog.show();
				}
				
			}
		});
		
	}

	@Override
	public boolean isValid() {
		// Returns false only when no button is checked, such as when no usable option produced a
		// button, and then shows a toast with q.number.
		boolean state = false;
		for (int i = 0; i < combo_rg.getChildCount(); i++) {
			RadioButton rb = (RadioButton) combo_rg.getChildAt(i);
			if (rb.isChecked()) {
				state = true;
				break;
			}
		}
		if (!state) {
			Toaster.show("问题" + q.number + " 还没有选择");
		}
		return state;
	}

	@Override
	public String getValue() {
		// The checked button's child index picks the matching options entry; with none checked the
		// result is an empty string.
		for (int i = 0; i < combo_rg.getChildCount(); i++) {
			RadioButton rb = (RadioButton) combo_rg.getChildAt(i);
			if (rb.isChecked()) {
				String[] ss = keyValue.get(i);
				Log.i("test", "keyValue = " + ss[ss.length > 1 ? 1 : 0]);
				return ss[ss.length > 1 ? 1 : 0];
			}
		}
		return "";
	}

	@Override
	public void saveValue() {
		// Needs a non-null answer; it is overwritten with the option's second string, or its only one.
		a.value = getValue();
	}
}
