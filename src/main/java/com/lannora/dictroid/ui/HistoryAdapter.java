/*
 * Shows search history strings as rows, each with a clickable content area and a remove button.
 * Each row view is tagged with its string so the remove listener can tell which entry to drop; the
 * items list is shared by reference and edited directly by that listener.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannora.hanping.app.R;

import java.util.List;

class HistoryAdapter extends BaseAdapter {

	final QuicksView owner;

	List<String> items;

	public HistoryAdapter(QuicksView owner, List<String> items) {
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
		return getItemAt(position);
	}

	public String getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Listeners are attached only when a row is first inflated; recycled rows keep them and
		// just receive a new tag and label.
		if (convertView == null) {

			convertView = owner.inflater.inflate(R.layout.history_item, parent,
					false);

			convertView.findViewById(android.R.id.content).setOnClickListener(
					new HistoryItemClickHandler(this));

			convertView.findViewById(R.id.remove_item_button)
					.setOnClickListener(new HistoryRemoveClickListener(this));
		}
		String item = getItemAt(position);
		convertView.setTag(item);
		((TextView) convertView.findViewById(R.id.item_label)).setText(item);
		return convertView;
	}

}
