/*
 * A LinearLayout that inflates a TabHost from a top or bottom layout and adds history, starred and
 * lists tabs as their managers are set. All tabs draw content from one QuicksTabFactory. onLayout
 * posts a TabRemoveRunnable when the current tab's ListView has no adapter or the tab is in
 * dirtyTabs. The set*Adapter methods fill a ListView from each manager: history keys, starred
 * terms, or user lists with a loading placeholder, a delayed retry and a download link when empty.
 * registerObserver ties a manager's data changes to a TabChangeObserver for one tab.
 */
package com.lannora.dictroid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lannora.dictroid.framework.SearchHistory;
import com.lannora.dictroid.framework.StarredDatabase;
import com.lannora.dictroid.framework.UserListLoader;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DataSetObserverRegistry;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SingleViewAdapter;
import com.lannora.hanping.app.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A compound view comprised of a {@link TabHost} with search history, starred
 * and lists tabs, each showing a {@link ListView}.
 */
public class QuicksView extends LinearLayout {

	private static final String TAG = QuicksView.class.getSimpleName();

	final TabHost tabHost;

	final Context context;

	final LayoutInflater inflater;

	/**
	 * One factory builds content for every tab, and it is given the tab tag to tell them apart.
	 */
	TabHost.TabContentFactory tabContentFactory = new QuicksTabFactory(this);

	/**
	 * Holds every TabChangeObserver that registerObserver creates. Entries are only ever added.
	 */
	private final Set observers = new HashSet();

	/**
	 * Tabs whose list must be rebuilt. onLayout checks it for the current tab, and setStarredMgr
	 * adds STARRED on replacement.
	 */
	final Set dirtyTabs = new HashSet();

	/**
	 * Handler used to execute code on the main thread at some point in the
	 * future.
	 */
	private final Handler handler = new Handler();

	SearchHistory historyMgr;

	StarredDatabase starredMgr;

	UserListLoader listsMgr;

	StringCallback historyItemClickListener;

	/**
	 * Set while the loading placeholder is showing, so repeated calls during a load neither
	 * replace it nor schedule another retry.
	 */
	boolean listsProgressShown = false;

	private boolean downloadPromptShown = false;

	TermCallback wordListItemClickListener;
	
	ListView listView;

	public QuicksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.QuicksView);
		// Styled attribute index 0 chooses the tab position, and tabs go on top when it is not
		// set.
		boolean top = styledAttrs.getBoolean(0, true);
		styledAttrs.recycle();

		this.context = context;

		inflater = LayoutInflater.from(context);
		inflater.inflate(top ? R.layout.quicks_view_top : R.layout.quicks_view_bottom, this,
				true);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// setup() is required before addTab when the TabHost is found by id rather than hosted by
		// a TabActivity.
		tabHost.setup();
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setBackgroundColor(Color.BLACK);
		setTabWidgetAttributes(tabWidget);
	}

	public QuicksView(Context context) {
		this(context, null);
	}

	public void setCurrentTab(QuicksTab quicksTab) {
		// Tabs are tagged with their label. getCurrentTab maps the tag back through valueOf, so
		// each label must equal its constant's name.
		tabHost.setCurrentTabByTag(quicksTab.label);
	}

	public QuicksTab getCurrentTab() {
		final String currentTabTag = tabHost.getCurrentTabTag();
		return currentTabTag == null ? null : QuicksTab
				.valueOf(currentTabTag);
	}

	/**
	 * Styles the given {@link TabWidget}.
	 */
	private static void setTabWidgetAttributes(TabWidget tabWidget) {
		// Extra tab styling applies only from SDK level 8 onwards.
		if (AppUtils.getSdkLevel() >= 8)
			TabStyler.styleTabs(tabWidget);
	}

	public void setOnTabChangedListener(TabHost.OnTabChangeListener l) {
		tabHost.setOnTabChangedListener(l);
	}

	/**
	 * Sets the listener to call when an item is clicked on the history tab.
	 */
	public void setOnHistoryItemClickListener(final StringCallback l) {
		historyItemClickListener = l;
	}
	
	public void setOnWordListItemClickListener(final TermCallback l) {
		wordListItemClickListener = l;
	}

	public void setHistoryMgr(SearchHistory historyMgr) {
		// Null is rejected, and a second call throws, so the SEARCH tab is added exactly once.
		if (historyMgr == null)
			throw new NullPointerException("historyMgr null");
		if (this.historyMgr != null)
			throw new IllegalStateException("historyMgr already set");

		this.historyMgr = historyMgr;

		addTab(QuicksTab.SEARCH);
	}

	public void setStarredMgr(StarredDatabase starredMgr) {
		if (starredMgr == null)
			throw new NullPointerException("starredMgr null");

		// The first manager adds the STARRED tab. A replacement instead registers an observer on
		// the current list if there is one, marks STARRED dirty and requests a layout so onLayout
		// rebuilds the list. The field is assigned afterwards so that this check sees the old
		// value.
		if (this.starredMgr == null)
			addTab(QuicksTab.STARRED);
		else {
			if (listView != null)
				registerObserver(starredMgr, listView, QuicksTab.STARRED);
			dirtyTabs.add(QuicksTab.STARRED);
			requestLayout();
		}

		this.starredMgr = starredMgr;		
	}

	public void setListsMgr(final UserListLoader listsMgr) {
		if (listsMgr == null)
			throw new NullPointerException("listsMgr null");

		this.listsMgr = listsMgr;
		// Unlike the other setters, this adds a LISTS tab on every call.
		addTab(QuicksTab.LISTS);
	}

	/**
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		final QuicksTab currentTab = getCurrentTab();

		View view = tabHost.getCurrentView();
		// Every tab's content is assumed to be a ListView, and any other view fails this cast.
		ListView listView = (view == null ? null : (ListView) view);
		if (listView != null && (listView.getAdapter() == null || dirtyTabs.contains(currentTab)))
			handler.post(new TabRemoveRunnable(this, currentTab, listView));

		// changed is always passed as true to the superclass.
		super.onLayout(true, l, t, r, b);
	}
	
	private void addTab(QuicksTab quicksTab) {
		tabHost.addTab(tabHost.newTabSpec(quicksTab.label)
				.setIndicator(context.getString(quicksTab.stringRes),
						getResources().getDrawable(quicksTab.iconRes))
				.setContent(tabContentFactory));
		
		// style the indicator of the tab just added
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		// addTab appends, so the last indicator in the widget is the one just created.
		final View lastTabView = tabWidget.getChildAt(tabWidget.getChildCount() - 1);
		TextView title = (TextView) lastTabView.findViewById(android.R.id.title);
		// SDK 7 and later get the custom indicator background. Older levels use a separate text
		// color list.
		if (AppUtils.getSdkLevel() >= 7)
			lastTabView.setBackgroundResource(R.drawable.tab_indicator);
		if (title != null)
			title.setTextColor(getResources().getColorStateList(
					AppUtils.getSdkLevel() < 7 ?
					R.color.tab_indicator_text_pre_eclair : 
					R.color.tab_indicator_text));
	}

	final void setHistoryAdapter(final ListView listView) {
		final List searchHistoryKeys = historyMgr.getKeys();
		// An empty history shows one disabled message row. An existing HistoryAdapter is reused by
		// swapping its items, and a new adapter and click listener are installed only the first
		// time.
		if (searchHistoryKeys.isEmpty()) {
			final TextView textView = (TextView) inflater.inflate(
					R.layout.results_list_header, null);
			textView.setText(R.string.no_history_items);
			final SingleViewAdapter emptyAdapter = new SingleViewAdapter(
					textView);
			emptyAdapter.setEnabled(false);
			listView.setAdapter(emptyAdapter);
		} else if (listView.getAdapter() instanceof HistoryAdapter) {
			HistoryAdapter adapter = (HistoryAdapter) listView.getAdapter();
			adapter.items = searchHistoryKeys;
			adapter.notifyDataSetChanged();
		} else {
			listView.setOnItemClickListener(new HistoryItemClickListener(this));
			listView.setAdapter(new HistoryAdapter(this, searchHistoryKeys));
		}
	}

	final void setStarredAdapter(final ListView listView) {
		final List termList = starredMgr.getTagList(false);
		// The adapter and both listeners share one term list, so click positions map to the terms
		// that are displayed.
		listView.setAdapter(new TermListAdapter(this, termList));
		listView.setOnItemClickListener(new TermClickListener(this, termList));
		listView.setOnItemLongClickListener(new TermLongClickListener(this,
				termList, listView));
	}

	void showListOptions(final WordListDescriptor termTag,
			final ListView listView) {

		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setCancelable(true);

		final String title = UserListLoader.getDisplayName(context, termTag, false);
		b.setTitle(title);

		final String uri = termTag.key;
		// A list without a key offers only EXPORT. Keyed lists also offer RENAME and DELETE, and
		// the labels follow the same order as the actions.
		final TagAction[] optionValues = (uri == null ? new TagAction[] { 
				TagAction.EXPORT }
				: new TagAction[] { TagAction.RENAME, TagAction.DELETE, TagAction.EXPORT });
		
		String values[] = new String[optionValues.length];
		for (int i = 0; i < values.length; i++)
			values[i] = context.getString(optionValues[i].stringRes);
		b.setItems(values, new TagActionClickListener(this, optionValues, uri, listView, termTag));

		b.show();
	}

	void showListsAfterDelay(long delay, final ListView listView) {
		handler.postDelayed(new TagRefreshRunnable(this, delay, listView), delay);
	}

	final void setListsAdapter(final ListView listView) {
		// While the manager is loading, a disabled progress row is shown once and a retry is
		// scheduled 2000 ms later. Once loading ends the flag resets and the lists are read.
		if (listsMgr.isLoading()) {
			if (!listsProgressShown) {
				final View view = inflater.inflate(
						R.layout.results_list_progress, null);
				final SingleViewAdapter loadingAdapter = new SingleViewAdapter(
						view);
				loadingAdapter.setEnabled(false);
				listView.setAdapter(loadingAdapter);
				listView.setOnItemClickListener(null);
				listsProgressShown = true;
				showListsAfterDelay(2 * 1000, listView);
			}
		} else {
			listsProgressShown = false;
			final List tagList = listsMgr.loadUserLists();
			// With no lists, the only row is a link whose click listener starts a download.
			if (tagList.isEmpty()) {
				TextView downloadLink = (TextView) inflater.inflate(
						R.layout.results_list_footer, null);
				downloadLink.setText(R.string.touch_here_to_download_lists);
				listView.setOnItemClickListener(new DownloadItemClickListener(this, listView));
				listView.setAdapter(new SingleViewAdapter(downloadLink));
			} else {
				maybeShowDownloadPrompt(listsMgr, listView);
				// Lists exist, so the one-time HSK download prompt may appear before the adapter
				// is set.
				listView.setAdapter(new QuickTermAdapter(this, context, android.R.layout.simple_list_item_1, tagList));
				listView.setOnItemClickListener(new QuickTermClickListener(this, tagList));				
			}
		}
	}

	final void setListsAdapterAsDownloading(final ListView listView) {						
		boolean wasStarted = listsMgr.startDownload(context, null, 
				new DeferredListsRunnable(this, listView), 
				new DownloadFailedRunnable(this, listView));
		// The adapter is refreshed only when the manager reports that a download actually began.
		if (wasStarted)
			handler.post(new ListsAdapterRunnable(this, listView));
	}

	/**
	 * Once, and only while online, offers to download new lists when the
	 * Chinese HSK4 list exists but the HSK6 list does not.
	 * 
	 * @param listsMgr
	 *            the lists manager
	 * @param listView
	 *            the list view handed to the download prompt
	 * @return <code>true</code> if a prompt is being shown
	 */
	private boolean maybeShowDownloadPrompt(final UserListLoader listsMgr,
			final ListView listView) {
		// The preference is written before the file check. After one online call the prompt is
		// never considered again, whether or not it appeared.
		if (downloadPromptShown)
			return false;

		final EmberPreferences prefs = EmberPreferences.getInstance(context);
		final boolean alreadyShownDownloadLists = prefs.getBoolean(
				"alreadyShownDownloadLists", false);
		if (alreadyShownDownloadLists)
			return false;
		
		if (!AppUtils.isNetworkConnected(context))
			return false;

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("alreadyShownDownloadLists", true);
		editor.commit();

		final Language chinese = Language.ZH;
		final File chineseListsDir = AppUtils.getListsDir(chinese);
		final File hsk4File = new File(chineseListsDir, "hsk4.wls");
		final File hsk6File = new File(chineseListsDir, "hsk6.wls");
		if (hsk4File.exists() && !hsk6File.exists()) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setIcon(R.drawable.app_icon);
			b.setTitle(R.string.app_name_generic);
			b.setMessage(R.string.download_new_lists);
			b.setPositiveButton(R.string.ok, new DownloadNewListsClickListener(this, listView));
			b.setNeutralButton(R.string.cancel, null);
			// show() throws BadTokenException when the context's window is gone, and that is
			// reported as no prompt shown.
			try {
				b.show();
			} catch (WindowManager.BadTokenException e) {
				Log.w(TAG, "Unable to show downloadNewLists dialog", e);
				return false;
			}
			return true;
		}

		return false;
	}

	final void registerObserver(
			final DataSetObserverRegistry mgr, final ListView listView,
			final QuicksTab quicksTab) {
		// A manager is required, because the observer is registered on it straight away.
		if (mgr == null)
			throw new NullPointerException("observer null");

		final TabChangeObserver observer = new TabChangeObserver(this, quicksTab, listView);
		observers.add(observer);
		mgr.registerObserver(observer);
	}
}
