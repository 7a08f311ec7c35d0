/*
 * Runs a paged questionnaire for the SmartAgreement passed in the "smart_info" extra, three
 * questions per page. If the extra carries no questions, they are fetched from /legaldoc/get
 * first. initData then sorts questions and answers, sizes the pages and calls resetViews, which
 * builds one QuestionView per question on the current page. Each view is bound to an Answer object
 * kept in info.answer. "Next" validates the page with check and saves it with putAnswer; on the
 * last page it PUTs all answers to /contract/update, and doPreview then fetches the preview files
 * and opens the preview screen. Going back also saves the page and leaves info in DataHolder.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.Answer;
import com.welvivio.entity.Question;
import com.welvivio.entity.SmartAgreement;
import com.welvivio.util.DeviceUtils;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.widget.BaseDialog;
import com.welvivio.widget.LoadingDialog;
import com.welvivio.widget.OneButtonDialog;
import com.welvivio.widget.QuestionComboView;
import com.welvivio.widget.QuestionDateView;
import com.welvivio.widget.QuestionMultiView;
import com.welvivio.widget.QuestionTextView;
import com.welvivio.widget.QuestionView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能协议-问答
 */
public class SmartAgreementAqAcvitity extends BaseActivity {

	/**
	 * In onCreate its height is set to 11.5% of the screen height.
	 */
	@ViewInject(R.id.step_iv)
	View step_iv;

	@ViewInject(R.id.pre_tv)
	TextView pre_tv;
	@ViewInject(R.id.count_tv)
	TextView count_tv;

	@ViewInject(R.id.next_tv)
	TextView next_tv;

	@ViewInject(R.id.qa_ll)
	ViewGroup qa_ll;

	/**
	 * Created on first need and reused, so repeated load failures show the same dialog.
	 */
	BaseDialog errorDialog;
	/**
	 * Shared by the fetch, submit and preview requests; doPreview uses it without creating it, so
	 * it relies on doUpdate's onStart having set it.
	 */
	LoadingDialog loadingDialog;

	/**
	 * The question and answer lists inside info are sorted and filled in place, and the same
	 * object is later passed to the preview screen or DataHolder.
	 */
	SmartAgreement info;

	static final int EACH_PAGE_COUNT = 3; // 每页3道题

	/**
	 * Set in initData to the question count divided by three, rounded up.
	 */
	int pageNum = 1; // 总页数
	/**
	 * One-based and runs from 1 to pageNum.
	 */
	int curPage = 1; // 当前页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_agreement_aq);

		setLayoutHeight(step_iv, (int) (0.115 * DeviceUtils.getScreenHeight(this)));
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the shared flag each time this screen comes to the front.
		DataHolder.getInstance().isSmartAgreementSelectChanged = false;
	}

	private void loadData() {

		// The next line dereferences info, so the extra must be present.
		info = (SmartAgreement) getIntent().getSerializableExtra("smart_info");

		// Questions already in the extra skip the network fetch entirely.
		if (info.questions != null && info.questions.size() > 0) {
			initData();
		} else {
			// Only id is always sent; role, target and type are appended only when non-empty, e.g.
			// an empty role and a type "t" give "?id=X&type=t".
			StringBuilder keys = new StringBuilder();
			keys.append("?id=").append(info._id);
			if (!TextUtils.isEmpty(info.role)) {
				keys.append("&role=").append(info.role);
			}
			if (!TextUtils.isEmpty(info.target)) {
				keys.append("&target=").append(info.target);
			}

			if (!TextUtils.isEmpty(info.type)) {
				keys.append("&type=").append(info.type);
			}
			HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/legaldoc/get" + keys.toString(), new HttpUtils.RequestCallback() {

				@Override
				public void onStart() {
					if (loadingDialog == null) {
						loadingDialog = new LoadingDialog(SmartAgreementAqAcvitity.this, "正在获取详情...");
					}
					loadingDialog.show();

				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						JSONObject jb = new JSONObject(response.result);

						// Questions are taken from the first element of "items"; any parse error
						// is only printed, leaving info.questions null so initData shows the error
						// dialog.
						Object qs = jb.getJSONArray("items").getJSONObject(0).get("questions");
						info.questions = JsonUtils.getGson().fromJson(qs.toString(), new TypeToken<List<Question>>() {
						}.getType());
					} catch (Exception e) {
						e.printStackTrace();
					}
					initData();

				}

				@Override
				public void onFailure(String error, boolean catched) {
					// A failed request also goes through initData, which then finds no questions
					// and shows the error dialog.
					initData();
				}

				@Override
				public void onCallBack() {
					loadingDialog.dismiss();
				}

			});
		}

	}

	private void initData() {

		// Without questions nothing is drawn; the dialog's right button also finishes the
		// selection screen held in DataHolder, the left one only closes the dialog.
		if (info == null || info.questions == null) {
			if (errorDialog == null) {
				errorDialog = new OneButtonDialog(this);
				errorDialog.setCancelable(false);
				errorDialog.setMessageText("获取合同详情失败，请重试");
				errorDialog.setOnClickListener(new BaseDialog.OnClickListener() {

					@Override
					public void onRightClick(BaseDialog dialog) {
						if (DataHolder.getInstance().smartAgreementSelectActivity != null) {
							DataHolder.getInstance().smartAgreementSelectActivity.finish();
						}
						dialog.dismiss();
						finish();
					}

					@Override
					public void onLeftClick(BaseDialog dialog) {
						dialog.dismiss();
					}
				});
			}
			errorDialog.show();

			return;
		}

		// Sorting by number puts questions in page order, since resetViews slices the list by
		// index.
		Collections.sort(info.questions, new Comparator<Question>() {

			@Override
			public int compare(Question lhs, Question rhs) {
				return lhs.number - rhs.number;
			}
		});
		if (info.answer != null) {
			// Answers are ordered by their own number field through compareTo.
			Collections.sort(info.answer, new Comparator<Answer>() {

				@Override
				public int compare(Answer lhs, Answer rhs) {
					return lhs.number.compareTo(rhs.number);
				}
			});
		}

		curPage = 1;
		// Ceiling division: 7 questions give 7/3 = 2 plus 1 for the remainder, so 3 pages; 6 give
		// exactly 2; 0 give 0.
		pageNum = info.questions.size() / EACH_PAGE_COUNT + (info.questions.size() % EACH_PAGE_COUNT != 0 ? 1 : 0);

		resetViews();
	}

	@OnClick(R.id.back)
	private void back(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The current page's views are saved into info.answer before info is handed to DataHolder.
		putAnswer();
		DataHolder.getInstance().smartAgreementInfo = info;
	}

	@OnClick(R.id.pre_tv)
	private void gotoPreStep(View v) {
		// On page 1 the previous button (labelled as contract selection) behaves like back.
		if (curPage == 1) {
			back(v);
		} else {
			curPage--;
			resetViews();
		}
	}

	@OnClick(R.id.next_tv)
	private void gotoNextStep(View v) {
		// A page with an unanswered question stays. Saves before resetViews removes this page's
		// views. On the last page the answers are submitted instead of moving on.
		if (!check()) {
			return;
		}
		putAnswer();

		if (curPage == pageNum) {
			doUpdate();
		} else {
			curPage++;
			resetViews();
		}

	}

	private void doUpdate() {

		StringBuilder sb = new StringBuilder();
		// The body has the form {"data":{"answer":[...]}, "filter":{"id":"<_id>"}}, carrying every
		// answer collected so far.
		sb.append("{\"data\":{\"answer\":").append(JsonUtils.toJson(info.answer)).append("}, \"filter\":{\"id\":\"")
				.append(info._id).append("\"}}");
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(sb.toString(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		params.addHeader("Content-Type", "application/json;charset=UTF-8");

		HttpUtils.put(AppConfig.URL_ROOT_HTTPS + "/contract/update", params, new HttpUtils.RequestCallback() {

			@Override
			public void onStart() {
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(SmartAgreementAqAcvitity.this);
				}
				loadingDialog.setMessageText("正在提交...");
				loadingDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				// The loading dialog is not dismissed here; doPreview takes it over and dismisses
				// it in its own onCallBack.
				doPreview();
			}

			@Override
			public void onFailure(String error, boolean catched) {
				loadingDialog.dismiss();
				showToast("提交失败，请重试");
			}

		});

	}

	private void doPreview() {
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/contract/preview?id=" + info._id, new HttpUtils.RequestCallback() {

			@Override
			public void onStart() {
				loadingDialog.setMessageText("正在提交...");
				loadingDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					JSONObject jb = new JSONObject(response.result);
					JSONArray files = jb.getJSONArray("files");

					// The first file whose contentType is application/pdf supplies fileId and
					// name; if none matches, those fields keep their earlier values and the
					// preview still opens.
					for (int i = 0; i < files.length(); i++) {
						if ("application/pdf".equals(files.getJSONObject(i).getString("contentType"))) {
							JSONObject f = files.getJSONObject(i);
							info.fileId = f.getString("_id");
							info.name = f.getString("name");
							break;
						}

					}

					startActivity(SmartAgreementPreviewAcvitity.class, "smart_info", info);
					finish();

				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response is routed to onFailure so the user sees the same toast.
					onFailure(null, false);
				}

			}

			@Override
			public void onFailure(String error, boolean catched) {
				showToast("提交失败，请重试");
			}

			@Override
			public void onCallBack() {
				loadingDialog.dismiss();
			}

		});

	}

	/**
	 * 判断当前页的问题是否都已有效作答
	 */
	private boolean check() {

		boolean isValid = true;

		// Every child is a QuestionView because resetViews adds nothing else; the scan stops at
		// the first invalid one.
		for (int i = 0; i < qa_ll.getChildCount(); i++) {
			QuestionView v = (QuestionView) qa_ll.getChildAt(i);
			if (!v.isValid()) {
				isValid = false;
				break;
			}
		}

		return isValid;

	}

	/**
	 * 根据当前页面信息重绘使用
	 */
	private void resetViews() {

		// The counter shows the current and total page, e.g. page 2 of 3.
		count_tv.setText("第" + curPage + "页/共" + pageNum + "页");

		// 页码切换状态
		pre_tv.setText(curPage == 1 ? "选择合同" : "上一页");
		next_tv.setText(curPage == pageNum ? "预览" : "下一页");

		// The old page's views are dropped here, so their values must already have been saved by
		// putAnswer.
		qa_ll.removeAllViews();

		if (info == null || info.questions == null || info.questions.isEmpty()) {
			return;
		}

		// With 7 questions, page 3 starts at index 6 and its end of 9 is clipped to 7, so only one
		// question appears.
		int startQuestionNumber = (curPage - 1) * EACH_PAGE_COUNT;
		int endQuestionNumber = startQuestionNumber + EACH_PAGE_COUNT;
		if (endQuestionNumber > info.questions.size()) {
			endQuestionNumber = info.questions.size();
		}

		for (int i = startQuestionNumber; i < endQuestionNumber; i++) {
			Question q = info.questions.get(i);
			QuestionView v = null;

			if (q.isDate()) {
				// i + 1 is the question's position after sorting, not q.number.
				v = new QuestionDateView(this, q, getAnswer(q), i + 1);
			} else if (q.isCombo()) {
				v = new QuestionComboView(this, q, getAnswer(q), i + 1);
			} else if (q.isMulti()) {
				v = new QuestionMultiView(this, q, getAnswer(q), i + 1);
			} else if (q.isText()) {
				v = new QuestionTextView(this, q, getAnswer(q), i + 1);
			}

			// A question matching none of the four types gets no view, so a page can show fewer
			// than three.
			if (v != null) {
				qa_ll.addView((View) v);
			}
		}

	}

	/**
	 * Answers are matched by the question number as a string; a missing one is created and
	 * appended, so every shown question has an entry in info.answer and its view receives that
	 * same object.
	 */
	private Answer getAnswer(Question q) {
		// 1. init list
		if (info.answer == null) {
			info.answer = new ArrayList<Answer>();
		}

		// 2. get final answer
		Answer finalAnswer = null;
		for (Answer answer : info.answer) {
			if (answer.number.equals(String.valueOf(q.number))) {
				finalAnswer = answer;
				break;
			}
		}
		// 3. create answer
		if (finalAnswer == null) {
			Answer a = new Answer(String.valueOf(q.number), q.type);
			info.answer.add(a);
			finalAnswer = a;
		}

		return finalAnswer;

	}

	/**
	 * 记录答案
	 */
	private void putAnswer() {
		// Only the views of the current page are saved; earlier pages were saved when the user
		// left them.
		for (int i = 0; i < qa_ll.getChildCount(); i++) {
			QuestionView v = (QuestionView) qa_ll.getChildAt(i);
			v.saveValue();
		}
	}

}
