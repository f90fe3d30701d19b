/*
 * Adapter with exactly one row, returning the same stored view for any position. One enabled flag
 * answers both isEnabled and areAllItemsEnabled.
 */
package com.lannora.dictroid.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class SingleViewAdapter extends BaseAdapter {
	private View view;
	
	private boolean enabled = true;
	
	public SingleViewAdapter(View view) {
		this.view = view;
	}
	
	/**
	 * Only the reference is swapped; no observers are notified here.
	 */
	public void setView(View view) {
		this.view = view;
	}
	
	@Override
	public int getCount() {
		return 1;
	}
	
	@Override
	public Object getItem(int i) {
		return view;
	}
	
	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	/**
	 * The recycled view argument is ignored, and the field is returned even when null.
	 */
	@Override
	public View getView(int i, View view, ViewGroup parent) {
		return this.view;
	}
	
	@Override
	public boolean isEnabled(int i) {
		return enabled;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
}
