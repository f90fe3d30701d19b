/*
 * Array adapter for word list descriptors that shows each descriptor's key instead of its toString
 * text. It keeps the base class's view creation, which supplies the TextView from the given
 * resource, and then overwrites that view's text.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannora.dictroid.query.WordListDescriptor;

import java.util.List;

class QuickTermAdapter extends ArrayAdapter<WordListDescriptor> {

	final QuicksView owner;

	QuickTermAdapter(QuicksView owner, Context context, int textViewResourceId,
			List<WordListDescriptor> objects) {
		super(context, textViewResourceId, objects);
		this.owner = owner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) super.getView(position, convertView,
				parent);
		WordListDescriptor item = getItem(position);
		textView.setText(item.key);
		return textView;
	}

}
