/*
 * Lists the member's legal consultations by passing the layout, the ST0001 service type, the
 * title, the unit, the /consultFile/list endpoint, the empty text and the Gson list type to
 * ServiceListActivity. This class adds the row view, the consult button and the changed() check.
 * Each row tells hotline from file consultations by type and answered from unanswered by endTime.
 * These two tests decide the label, the colour, whether the edit button shows and which detail
 * screen a tap opens.
 */
package com.welvivio.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.welvivio.R;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.LawConsult;
import com.welvivio.util.TimeUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

/**
 * 我的法律咨询: the ST0001 counter, a consult button that leads to asking or to buying more, and the
 * member's file and hotline consultations page by page. A row opens its details; an unanswered file
 * consultation can be edited. The list reloads when a consultation was added or changed.
 */
public class LawConsultAcvitity extends ServiceListActivity<LawConsult> {

	public LawConsultAcvitity() {
		super(R.layout.activity_law_consult, "ST0001", "法律咨询", "次", "/consultFile/list", "暂时没有咨询",
				new TypeToken<List<LawConsult>>() {
				}.getType());
	}

	@Override
	boolean changed() {
		// The shared flag is read and cleared in one step, so a change made elsewhere is reported
		// once and not again.
		boolean changed = DataHolder.getInstance().isLawConsultChanged;
		DataHolder.getInstance().isLawConsultChanged = false;
		return changed;
	}

	@OnClick(R.id.consult_tv)
	public void consult(View v) {
		use(LawConsultSendAcvitity.class);
	}

	@Override
	View getView(final LawConsult item, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.item_law_consult, parent, false);
		}
		// Only type "call" is a hotline consultation; any other value, null included, is treated
		// as a file consultation.
		final boolean call = "call".equals(item.type);
		// A consultation counts as answered once it has a non-empty endTime.
		boolean answered = !TextUtils.isEmpty(item.endTime);
		((TextView) convertView.findViewById(R.id.title_tv)).setText(item.question);
		((TextView) convertView.findViewById(R.id.time_tv)).setText((call ? "电话咨询  " : "文件咨询  ")
				+ TimeUtils.format(TimeUtils.formatServerTime(item.createAt), "yyyy-MM-dd HH:mm"));
		TextView state_tv = (TextView) convertView.findViewById(R.id.state_tv);
		state_tv.setText(answered ? "已回复" : "未回复");
		state_tv.setTextColor(getResources().getColor(answered ? R.color.gray : R.color.red_light));
		View edit_tv = convertView.findViewById(R.id.edit_tv);
		// Only unanswered file consultations can be edited.
		edit_tv.setVisibility(call || answered ? View.GONE : View.VISIBLE);
		// Listeners are set again on every bind because a recycled row must act on its current
		// item.
		edit_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(LawConsultEditUploadAcvitity.class, "law_consult_id", item._id);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hotline detail gets the whole item, while the file detail gets only its id.
				if (call) {
					startActivity(LawConsultDetailCallAcvitity.class, "law_consult", item);
				} else {
					startActivity(LawConsultDetailFileAcvitity.class, "law_consult_id", item._id);
				}
			}
		});
		return convertView;
	}
}
