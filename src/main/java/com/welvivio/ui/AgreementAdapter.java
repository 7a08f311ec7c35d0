/*
 * A pager adapter whose count and items come from the owning activity's dataList3, read on each
 * call. getView picks one of two row layouts from the item's finish state, keeps the row's views
 * in a holder stored as the view tag, and reuses that holder when a convertView is passed in.
 * Finished items show their completion time and up to three actions. Unfinished items show their
 * drafting time and one action.
 */
package com.welvivio.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.entity.Attach;
import com.welvivio.entity.LawFile;
import com.welvivio.entity.SmartAgreement;
import com.welvivio.util.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

class AgreementAdapter extends PagerAdapter {
	
	/**
	 * Its dataList3 backs every count and item lookup, so a change to that list shows up on the
	 * next call.
	 */
	private final LawConsultAcvitityAFanban owner;

	AgreementAdapter(LawConsultAcvitityAFanban owner) {
		this.owner = owner;
	}

	@Override
	public int getCount() {
		
		return owner.dataList3.size();
	}



	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return false;
	}



	public Object getItem(int position) {
		return owner.dataList3.get(position);
	}

	public long getItemId(int position) {
		// The position is the id, so ids shift if dataList3 is reordered.
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * 1 means finished and 0 means not finished; the value picks the row layout in getView.
	 */
	public int getItemViewType(int position) {
		SmartAgreement item = (SmartAgreement) getItem(position);
		return item.isFinish() ? 1 : 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LawConsultAcvitityAFanban$AgreementAdapter$ViewHolder holder;
		// The layout is only chosen on first inflation, so a recycled view keeps its holder and
		// layout whatever type the new item has.
		if (convertView == null) {
			convertView = owner.getLayoutInflater().inflate(
					getItemViewType(position) == 1 ? R.layout.item_agreement_done
							: R.layout.item_agreement_ing, parent, false);
			
			holder = new LawConsultAcvitityAFanban$AgreementAdapter$ViewHolder(this);
			holder.title_tv = (TextView) convertView
					.findViewById(R.id.title_tv_qicao);
			holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv_qicao);
			holder.op1_tv = convertView.findViewById(R.id.op1_tv_qicao);
			holder.op2_tv = convertView.findViewById(R.id.op2_tv_qicao);
			holder.op3_tv = convertView.findViewById(R.id.op3_tv_qicao);
			holder.redImg = convertView.findViewById(R.id.red_button_image_qicao);
			convertView.setTag(holder);
		} else {
			holder = (LawConsultAcvitityAFanban$AgreementAdapter$ViewHolder) convertView.getTag();
		}

		final SmartAgreement item = (SmartAgreement) getItem(position);

		String  name = null;
		try {
			// The name arrives URL-encoded; if decoding throws, name stays null and the title is
			// set to null.
			name = URLDecoder.decode(item.name,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A readFlag of "0" marks an unread item and shows the red marker. Any other value, null
		// included, hides it, which also clears the marker on recycled rows.
		if ("0".equals(item.readFlag)) {
			holder.redImg.setVisibility(View.VISIBLE);
		}
		else {
			holder.redImg.setVisibility(View.GONE);
		}
		holder.title_tv.setText(name);
		if (item.isFinish()) {
			holder.time_tv.setText("完成时间："
					+ TimeUtils.format(TimeUtils.formatServerTime(item.updateAt),
							"yyyy-MM-dd HH:mm"));
			
			holder.op1_tv.setOnClickListener(new LawConsultAcvitityAFanban$AgreementAdapter$1(this, item));
			
			holder.op2_tv.setOnClickListener(new LawConsultAcvitityAFanban$AgreementAdapter$2(this, item));
			
			//附件
			final List<LawFile> lists = new ArrayList<LawFile>();
			
			// Only attachments whose type is exactly "attach" become LawFile entries. For example,
			// three attaches with one of type "attach" give a one-element list and show op3.
			for (Attach attach : item.attaches) {
				if ("attach".equals(attach.type)) {
					LawFile lawfile = new LawFile();
					lawfile.fileId = attach.id;
					lawfile.fileName = attach.name;
					lists.add(lawfile);
				}
			}
			if (lists.size()<1) {
				holder.op3_tv.setVisibility(View.GONE);
			}
			else {
				holder.op3_tv.setVisibility(View.VISIBLE);

			}
			
			// The listener is set even when op3 is hidden, and it captures the same list.
			holder.op3_tv.setOnClickListener(new LawConsultAcvitityAFanban$AgreementAdapter$3(this, item, lists));
			
		}
		else {
			// Unfinished items show createAt instead of updateAt, in the same yyyy-MM-dd HH:mm
			// pattern.
			holder.time_tv.setText("起草时间："
					+ TimeUtils.format(TimeUtils.formatServerTime(item.createAt),
							"yyyy-MM-dd HH:mm"));			
			holder.op1_tv.setOnClickListener(new LawConsultAcvitityAFanban$AgreementAdapter$4(this, item));
			
		}
		return convertView;
	}

}
