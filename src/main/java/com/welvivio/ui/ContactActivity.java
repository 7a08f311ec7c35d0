/*
 * Groups the phone's contacts into one flat list for a lettered, indexed list view. The loop in
 * onCreate inserts a section letter into mListItem each time a contact's first letter differs from
 * the one before, and records that letter's index in mListPos. The adapter, the pinned header and
 * the index bar all read these same two lists, so headers and their positions must stay in step.
 * When there are no contacts, only the empty view's message is set and the list gets no adapter. A
 * tapped contact is called through DialerAcvitity.placeCall; registerCaller has already run in
 * onCreate.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.entity.Contact;
import com.welvivio.util.ContactUtils;
import com.welvivio.widget.IndexBarView;
import com.welvivio.widget.LoadingEmptyView;
import com.welvivio.widget.PinnedHeaderListView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录: the phone's contacts under the pinyin initials of their names ("#" first), with a pinned
 * letter header and an index bar. A tap places the recorded callback call, as the dial pad does.
 */
public class ContactActivity extends BaseActivity {

	@ViewInject(R.id.contact_lv)
	PinnedHeaderListView contact_lv;
	@ViewInject(R.id.loading_empty_v)
	LoadingEmptyView loading_empty_v;
	/**
	 * Section letters mixed with contacts, e.g. ["#", Anna, "L", 李华, 刘洋].
	 */
	final List<Object> mListItem = new ArrayList<Object>();
	/**
	 * Positions of the letters, [0, 2] for the example above.
	 */
	final List<Integer> mListPos = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		// Registers the member's mobile with the callback service before any row can be tapped,
		// since placeCall uses the same caller number.
		DialerAcvitity.registerCaller();
		// getContacts gives them sorted by letter, "#" first
		String section = null;
		for (Contact c : ContactUtils.getContacts(this)) {
			// section starts as null, so the first contact always opens a section; later letters
			// open one only when they change, which is why the list must arrive sorted.
			if (!c.first.equals(section)) {
				section = c.first;
				// The size is taken before the letter is added, so it is the letter's own index:
				// "L" goes in when the list holds ["#", Anna], giving 2.
				mListPos.add(mListItem.size());
				mListItem.add(section);
			}
			mListItem.add(c);
		}
		// Every contact adds at least itself, so the list is empty only when getContacts returned
		// nothing.
		if (mListItem.isEmpty()) {
			loading_empty_v.setParams(false, "通讯录里没有联系人");
			return;
		}
		loading_empty_v.setVisibility(View.GONE);
		contact_lv.setAdapter(new ArrayAdapter<Object>(this, R.layout.index_row_view, mListItem) {

			@Override
			public boolean isEnabled(int position) {
				// Section letters cannot be tapped, so item clicks normally reach only contacts.
				return !mListPos.contains(position);
			}

			@Override
			public int getViewTypeCount() {
				// Two view types let the list hand back a recycled row of the right layout: 1 for
				// a letter, 0 for a contact.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return mListPos.contains(position) ? 1 : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(getItemViewType(position) == 1
							? R.layout.index_section_row_view : R.layout.index_row_view, parent, false);
				}
				Object item = getItem(position);
				((TextView) convertView).setText(item instanceof Contact
						? ((Contact) item).name + "  " + ((Contact) item).mobile : item.toString());
				return convertView;
			}
		});
		contact_lv.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.index_section_row_view, contact_lv, false));
		IndexBarView indexBarView = (IndexBarView) getLayoutInflater().inflate(R.layout.index_bar_view, contact_lv, false);
		// The index bar gets the same item and position lists, so it can match its letters to
		// places in contact_lv.
		indexBarView.setData(contact_lv, mListItem, mListPos);
		contact_lv.setIndexBarView(indexBarView);
		contact_lv.setPreviewView(getLayoutInflater().inflate(R.layout.index_preview_view, contact_lv, false));
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnItemClick(R.id.contact_lv)
	public void call(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mListItem directly, and the instanceof check ignores a section letter.
		Object item = mListItem.get(position);
		if (item instanceof Contact) {
			DialerAcvitity.placeCall(((Contact) item).mobile, ((Contact) item).name);
		}
	}
}
