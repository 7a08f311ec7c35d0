/*
 * Shows one numbered multiple-choice question with a checkbox per option, ticking the boxes whose
 * label appears in the saved answer list. The values are the checkbox labels themselves: getValue
 * collects the ticked labels into a list, saveValue stores that list in the shared Answer, and
 * resetViews matches the list back against the labels after each setter. Unlike the radio version,
 * no box is ticked by default.
 */
package com.welvivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.entity.Answer;
import com.welvivio.entity.Question;
import com.welvivio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QuestionMultiView extends LinearLayout implements QuestionView {
	Question q;
	Answer a;
	TextView q_tv;
	ViewGroup multi_ll;
	BaseDialog dialog;
	int i;
	View h_iv;

	public QuestionMultiView(Context context) {
		super(context);
		initView();
	}

	public QuestionMultiView(Context context, Question q, Answer a, int i) {
		this(context);
		this.q = q;
		this.a = a;
		this.i = i;
		resetViews();
	}

	public QuestionMultiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public QuestionMultiView(Context context, AttributeSet attrs, int defStyle) {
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
	 * Rebuilds the label, help icon and every checkbox from q and a; with q null nothing changes.
	 */
	private void resetViews() {
		if (q != null) {
			q_tv.setText("问题" + i + "." + q.body);
			if (!StringUtils.isEmptyOrSpace(q.help)) {
				dialog = new OneButtonDialog(getContext());
				dialog.setMessageText(q.help);
				dialog.setMessageGravity(Gravity.LEFT);
				h_iv.setVisibility(View.VISIBLE);
			} else {
				h_iv.setVisibility(View.GONE);
			}
			// Drops checkboxes from a previous reset before adding new ones.
			multi_ll.removeAllViews();
			if (q.options != null && !q.options.isEmpty()) {
				for (String[] ss : q.options) {
					if (ss != null && ss.length != 0) {
						String s = ss[0];
						// Options with exactly two strings show both joined with no separator, so
						// {A, B} becomes the label AB; longer arrays show only the first string.
						if (ss.length == 2) {
							s += ss[1];
						}
						CheckBox cb = (CheckBox) LayoutInflater.from(
								getContext()).inflate(
								R.layout.question_multi_item, multi_ll, false);
						multi_ll.addView(cb);
						cb.setText(s);
						if (a != null && a.value != null) {
							// a.value must be a List of strings here; a box is ticked when its
							// label equals any entry.
							List<String> vls = (List<String>) a.value;
							if (vls != null) {
								for (String str : vls) {
									if (s.equals(str)) {
										cb.setChecked(true);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void initView() {
		setOrientation(VERTICAL);
		inflate(getContext(), R.layout.question_multi_view, this);
		q_tv = (TextView) findViewById(R.id.q_tv);
		multi_ll = (ViewGroup) findViewById(R.id.multi_ll);
		h_iv = findViewById(R.id.h_iv);
		h_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.show();
				}

			}
		});
		
	}

	@Override
	public boolean isValid() {
		// Fails with a toast naming q.number when no box is ticked.
		boolean state = false;
		for (int i = 0; i < multi_ll.getChildCount(); i++) {
			CheckBox cb = (CheckBox) multi_ll.getChildAt(i);
			if (cb.isChecked()) {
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
	public Object getValue() {
		// Collects the labels of ticked boxes in display order, giving an empty list when none are
		// ticked.
		List<String> vs = new ArrayList<String>();
		for (int i = 0; i < multi_ll.getChildCount(); i++) {
			CheckBox cb = (CheckBox) multi_ll.getChildAt(i);
			if (cb.isChecked()) {
				vs.add(cb.getText().toString());
			}
		}
		return vs;
	}

	@Override
	public void saveValue() {
		a.value = getValue();
	}

}
