/*
 * Presents two ListAdapters as one list: while the HeaderCondition reports shown, the header
 * adapter's rows come first and the results follow; otherwise only the results appear. Each
 * position-based method applies the same mapping, sending positions below the header count to the
 * header adapter and the rest, minus that count, to the results adapter. Negative positions give
 * -1, null or false. ResultsObserver passes result changes on as this adapter's own notifications.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class CombinedListAdapter extends BaseAdapter {

	private static final String TAG = CombinedListAdapter.class.getSimpleName();

	protected final ListAdapter headerAdapter;
	public final ListAdapter resultsAdapter;
	protected final HeaderCondition headerCondition;
	private final Context context;

	public CombinedListAdapter(ListAdapter noResultsHeaderAdapter, ListAdapter rawQueryResultsAdapter,
			HeaderCondition showHeaderCheckable, Context context) {
		if (noResultsHeaderAdapter == null) {
			throw new NullPointerException("noResultsHeaderAdapter is null");
		}
		if (rawQueryResultsAdapter == null) {
			throw new NullPointerException("rawQueryResultsAdapter is null");
		}
		if (showHeaderCheckable == null) {
			throw new NullPointerException("showHeaderCheckable is null");
		}
		this.context = context;
		this.headerAdapter = noResultsHeaderAdapter;
		this.resultsAdapter = rawQueryResultsAdapter;
		// Only the results adapter is observed; its changes reach this adapter's observers through
		// ResultsObserver.
		this.resultsAdapter.registerDataSetObserver(new ResultsObserver(this));
		this.headerCondition = showHeaderCheckable;
	}

	@Override
	public int getViewTypeCount() {
		// Counts the header types even while the header is hidden, so the total stays the same
		// whichever way the condition answers.
		return this.headerAdapter.getViewTypeCount() + this.resultsAdapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		if (position < 0) {
			return -1;
		}
		// isShown is asked on every call, so each method uses the condition's current answer.
		if (this.headerCondition.isShown()) {
			int headerCount = this.headerAdapter.getCount();
			if (position < headerCount) {
				return this.headerAdapter.getItemViewType(position);
			}
			position -= headerCount;
		}
		int viewType = this.resultsAdapter.getItemViewType(position);
		if (viewType >= 0) {
			viewType += this.headerAdapter.getViewTypeCount();
		}
		return viewType;
	}

	@Override
	public long getItemId(int position) {
		if (position < 0) {
			return -1;
		}
		if (this.headerCondition.isShown()) {
			int headerCount = this.headerAdapter.getCount();
			if (position < headerCount) {
				return this.headerAdapter.getItemId(position);
			}
			position -= headerCount;
		}
		return this.resultsAdapter.getItemId(position);
	}

	@Override
	public int getCount() {
		// Example: 3 header rows and 10 results give 13 when the header is shown and 10 when it is
		// hidden.
		int count = 0;
		if (this.headerCondition.isShown()) {
			count += this.headerAdapter.getCount();
		}
		count += this.resultsAdapter.getCount();
		return count;
	}

	@Override
	public Object getItem(int position) {
		if (position < 0) {
			return null;
		}
		if (this.headerCondition.isShown()) {
			int headerCount = this.headerAdapter.getCount();
			if (position < headerCount) {
				return this.headerAdapter.getItem(position);
			}
			position -= headerCount;
		}
		return this.resultsAdapter.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < 0) {
			return null;
		}
		if (this.headerCondition.isShown()) {
			int headerCount = this.headerAdapter.getCount();
			if (position < headerCount) {
				return this.headerAdapter.getView(position, convertView, parent);
			}
			position -= headerCount;
		}
		return this.resultsAdapter.getView(position, convertView, parent);
	}

	@Override
	public boolean hasStableIds() {
		// A hidden header doesn't count against stable ids; the same holds for isEmpty and
		// areAllItemsEnabled.
		if (this.headerCondition.isShown()) {
			if (!this.headerAdapter.hasStableIds()) {
				return false;
			}
		}
		return this.resultsAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		// When shown, a non-empty header keeps the list non-empty even with no results.
		if (this.headerCondition.isShown()) {
			if (!this.headerAdapter.isEmpty()) {
				return false;
			}
		}
		return this.resultsAdapter.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		if (this.headerCondition.isShown()) {
			if (!this.headerAdapter.areAllItemsEnabled()) {
				return false;
			}
		}
		return this.resultsAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		if (position < 0) {
			return false;
		}
		if (this.headerCondition.isShown()) {
			int headerCount = this.headerAdapter.getCount();
			if (position < headerCount) {
				return this.headerAdapter.isEnabled(position);
			}
			position -= headerCount;
		}
		return this.resultsAdapter.isEnabled(position);
	}

}
