/*
 * Lists word list descriptors as single-line rows, each showing the display name that
 * UserListLoader builds for the descriptor. Row views are recycled: a null convertView inflates
 * the platform's simple list item layout, whose root is the TextView, and any other convertView is
 * cast straight to TextView.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannora.dictroid.framework.UserListLoader;
import com.lannora.dictroid.query.WordListDescriptor;

import java.util.List;

class TermListAdapter extends BaseAdapter {

	final QuicksView owner;

	private final List<WordListDescriptor> items;

	TermListAdapter(QuicksView owner, List<WordListDescriptor> items) {
		super();
		this.owner = owner;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = (TextView) (convertView = owner.inflater.inflate(
					android.R.layout.simple_list_item_1, parent, false));
		} else {
			textView = (TextView) convertView;
		}
		WordListDescriptor item = items.get(position);
		CharSequence loadMsg = UserListLoader.getDisplayName(owner.context, item,
				true);
		textView.setText(loadMsg);
		return textView;
	}
}
