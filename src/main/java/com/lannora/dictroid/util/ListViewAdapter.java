/*
 * Adapter whose list holds one View per row, or null where newView must build it. Each row has its
 * own view type, and every row is disabled.
 */
package com.lannora.dictroid.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ListViewAdapter extends BaseAdapter {
	private List items = null;
	
	public ListViewAdapter (List items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View singleView = 
				(View) items.get(pos);
		
		if (singleView == null) {
			singleView = newView(pos, parent);
			items.set(pos, singleView);
		}
		
		return singleView;
	}
	
	@Override
	public int getViewTypeCount() {
		// ListView rejects a view type count below 1, so an empty list still reports one type.
		return Math.max(1, this.getCount());
	}
	
	@Override
	public int getItemViewType(int position) {
		return position;
	}
	
	protected View newView(int position, ViewGroup parent) {
		throw new RuntimeException("You must override newView()!");
	}

	@Override
	public boolean isEnabled(int i) {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
}
