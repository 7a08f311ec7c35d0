/*
 * Shows one numbered date question with a DatePicker, preloading it from a saved answer's text and
 * writing the picked date back as text. The full constructor and each setter rerun resetViews, and
 * saveValue stores getValue into the shared Answer.
 */
package com.welvivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.entity.Answer;
import com.welvivio.entity.Question;
import com.welvivio.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QuestionDateView extends LinearLayout implements QuestionView {
	Question q;
	Answer a;
	int i;
	TextView q_tv;
	DatePicker date_dp;
	BaseDialog dialog;
	View h_iv;

	public QuestionDateView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Builds the view with no answer, so resetViews leaves the picker at its default date.
	 */
	public QuestionDateView(Context context, Question q, int i) {
		this(context, q, null, i);
	}

	public QuestionDateView(Context context, Question q, Answer a, int i) {
		this(context);
		this.q = q;
		this.a = a;
		this.i = i;
		resetViews();
	}

	public QuestionDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public QuestionDateView(Context context, AttributeSet attrs, int defStyle) {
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

	private void resetViews() {
		if (q != null) {
			q_tv.setText("问题" + i + "." + q.body);
			if(!StringUtils.isEmptyOrSpace(q.help)){
				dialog = new OneButtonDialog(getContext());
				dialog.setMessageText(q.help);
				dialog.setMessageGravity(Gravity.LEFT);
				h_iv.setVisibility(View.VISIBLE);
			} else{
				h_iv.setVisibility(View.GONE);
			}
		}
		// Skipped when there is no answer, so the picker keeps whatever date it already shows.
		if (a != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
			Date d = new Date();
			// If a.value is null or its text does not match the pattern, the exception is caught
			// and d stays the current date.
			try {
				d = sdf.parse(a.value.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			// DatePicker takes a zero-based month, as Calendar does
			date_dp.init(c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH), null);
		}
	}

	private void initView() {
		setOrientation(VERTICAL);
		inflate(getContext(), R.layout.question_date_view, this);
		q_tv = (TextView) findViewById(R.id.q_tv);
		date_dp = (DatePicker) findViewById(R.id.date_dp);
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
		// The picker always holds some date, so there is nothing to reject.
		return true;
	}

	@Override
	public String getValue() {
		// Adds one to the zero-based month and writes the same year, month and day markers that
		// resetViews parses, without padding, so month index 2 is written as 3.
		return new StringBuilder().append(date_dp.getYear()).append("年")
				.append(date_dp.getMonth() + 1).append("月")
				.append(date_dp.getDayOfMonth()).append("日").toString();
	}

	@Override
	public void saveValue() {
		a.value = getValue();
	}
}
