/*
 * Shows one numbered free-text question with an edit field, filling it from a saved answer and
 * writing the typed text back. The full constructor and each setter rerun resetViews, and
 * saveValue stores getValue into the shared Answer.
 */
package com.welvivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.entity.Answer;
import com.welvivio.entity.Question;
import com.welvivio.util.StringUtils;

public class QuestionTextView extends LinearLayout implements QuestionView {
	Question q;
	Answer a;
	int i;
	TextView q_tv;
	EditText a_et;
	BaseDialog dialog;

	View h_iv;

	public QuestionTextView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Builds the view with no answer, so the field starts empty.
	 */
	public QuestionTextView(Context context, Question q, int i) {
		this(context, q, null, i);
	}

	public QuestionTextView(Context context, Question q, Answer a, int i) {
		this(context);
		this.q = q;
		this.a = a;
		this.i = i;
		resetViews();
	}

	public QuestionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public QuestionTextView(Context context, AttributeSet attrs, int defStyle) {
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
	 * Rebuilds the label and help icon when q is set, then fills the field when a holds a value;
	 * each part runs independently of the other.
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
		}
		// The saved value is cast to String, and the cursor is moved after the last character so
		// typing continues the text.
		if (a != null && a.value != null) {
			a_et.setText((String) a.value);
			a_et.setSelection(a_et.length());
		}
	}

	
	private void initView() {
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.bottom_alpha_bg);
		inflate(getContext(), R.layout.question_text_view, this);
		q_tv = (TextView) findViewById(R.id.q_tv);
		a_et = (EditText) findViewById(R.id.a_et);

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
		boolean state = false;
		// Only an empty field fails, with a toast naming q.number; spaces alone count as input.
		if (a_et.length() == 0) {
			Toaster.show("问题" + q.number + " 请输入内容");
			state = false;
		} else {
			state = true;
		}
		return state;
	}

	@Override
	public String getValue() {
		// Returns the field's current text, which is an empty string when nothing is typed.
		return a_et.getText().toString();
	}

	@Override
	public void saveValue() {
		a.value = getValue();
	}
}
