/*
 * Shows one dictionary entry at a time from the result list held by a BrowseController. It offers
 * up/down navigation through that list, a revert button that returns to the controller's position,
 * starring and tagging, sub-entry rows from other dictionaries, and share or web-lookup menu
 * items. onCreate either reuses an existing controller or hands setup to BrowseHelper.open.
 * attachBrowseContext installs a controller, builds the views and shows its current entry;
 * handleContextFailure decides where to go when setup throws. currentEntry and currentIndex are
 * the shared state: navigation only moves while the shown entry still equals the target's entry at
 * currentIndex, and showEntry rebuilds the whole view each time, ending with
 * updateNavigationButtons.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.DictEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.ViewCallback;
import com.lannora.dictroid.framework.LaunchableItem;
import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.QueryException;
import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.results.ProgressiveResults;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.subject.SubjectHelper;
import com.lannora.dictroid.util.DictionaryInfo;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.SafeTextView;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ToggleImageButton;
import com.lannora.dictroid.util.SubjectUriBuilder;
import com.lannora.dictroid.util.WebLookup;
import com.lannora.hanping.app.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class BrowseActivity extends Activity {
    static final String TAG = BrowseActivity.class.getSimpleName();
    private TextView footerView;
    /**
     * Entry on screen. It is assigned only in showEntry and is compared against the browse target
     * to decide whether navigation still applies.
     */
    Entry currentEntry;
    /**
     * Position of the shown entry in the browse target. Navigation can move it away from
     * browseContext.getPosition(), and that difference is what enables the revert button.
     */
    private int currentIndex;
    /**
     * Null until attachBrowseContext stores it, so the lifecycle and menu methods check for null
     * before using it.
     */
    BrowseController browseContext;
    /**
     * When true, a plain back press opens the search screen instead of just leaving.
     */
    private boolean ensureSearchOnBack = false;
    private ToggleImageButton starButton;
    private View downButton, upButton, revertButton;
    EmberPreferences prefs;
    public static boolean sActive = false;
    /**
     * Tag chosen for the current entry. bindStarButton resets it to -1 on every showEntry, and
     * useDefaultTag can set it.
     */
    long currentTagId = -1;
    /**
     * Per-entry cached states; showEntry clears both to null so they are worked out again for each
     * new entry.
     */
    Boolean cachedStarredState = null, cachedSearchState = null;
    long lastTagId = -1;
    /**
     * Loaded from the "longPressStarHintNotNeeded" preference in attachBrowseContext.
     */
    boolean longPressHintNotNeeded = false;
    /**
     * negative if not set
     */
    private int imageHeight = -1, imageMargin = -1;
    boolean refreshPending = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppController.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Converts density-independent sizes to pixels for the sub-entry icon rows; at density 2.0
        // the height is 64 px and the margin 32 px.
        imageHeight = (int) (32 * getResources().getDisplayMetrics().density);
        imageMargin = (int) (16 * getResources().getDisplayMetrics().density);

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A fresh onCreate normally finds this null; if a controller is already set, the case is
        // logged and the controller is reattached instead of reopened from the intent.
        if (browseContext != null) {
            ErrorReporter.logErrorWithDetails("browseContextAlreadySet", null, null, this);
            attachBrowseContext(browseContext);
        } else {
            Intent intent = getIntent();
            // Without a data URI there is nothing to browse, so the activity closes at once.
            if (intent == null || intent.getData() == null) {
                Log.w(TAG, "Either intent or intent uri was null");
                finish();
                return;
            }
            // The flag is set only when the extra requests it and the caller is not
            // SearchActivity.
            if (intent.getBooleanExtra("ensureSearchActivityOnBack", false) && !isCalledFromSearch()) {
                ensureSearchOnBack = true;
            }
            try {
                // Any exception from setup is routed to handleContextFailure, which reports it and
                // picks a destination.
                BrowseHelper.open(this);
            } catch (Exception ce) {
                handleContextFailure(ce);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Text-to-speech is stopped on pause rather than left speaking across the pause.
        TtsControllerHolder.getInstance().shutdown();
        // The controller is still null here if setup failed or has not completed.
        if (browseContext != null) {
            browseContext.stopAudio();
            browseContext.flushStarred(true);

            // Read once and reused for both the type check and the reset.
            final ResultSource target = browseContext.getBrowseTarget();
            // A partly loaded stream drops its load target when the activity pauses, so it stops
            // loading ahead in the background.
            if (target instanceof ProgressiveResults && !target.isFinished())
                ((ProgressiveResults) target).reset();
        }
    }

    @Override
    public void onStop() {
        // prefs is null when attachBrowseContext never ran.
        if (prefs != null)
            prefs.setActive(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (browseContext != null) {
            // Apart from attachBrowseContext on a finishing activity, this is the only place the
            // controller is closed.
            browseContext.close();
        }
        super.onDestroy();
    }

    public void attachBrowseContext(BrowseController context) {
        // A controller that arrives after finish() was called is closed instead of stored, because
        // no UI will show it.
        if (isFinishing()) {
            Log.i(TAG, "BrowseActivity already finishing, so don't bother drawing the UI");
            context.close();
            return;
        }

        this.browseContext = context;
        prefs = browseContext.dictContext.getAppConfig().prefs;
        longPressHintNotNeeded = prefs.getBoolean("longPressStarHintNotNeeded", false);

        ResultSource target = browseContext.getBrowseTarget();
        // The observer is registered only for a progressive list that is still loading; finished
        // or fixed lists never change.
        if (target instanceof ProgressiveResults && !target.isFinished())
            target.registerObserver(new BrowseChangeObserver(this));

        initViews();

        // A controller with no current entry is logged as an error, and the activity finishes.
        Entry entry = browseContext.getCurrentEntry();
        if (entry == null) {
            ErrorReporter.logErrorWithDetails("browseActivityNoResults", null, null, this);
            finish();
        } else {
            // currentIndex starts at the controller's position, which is also the spot that
            // refreshEntry and the revert button return to.
            currentIndex = browseContext.getPosition();
            showEntry(entry);
        }
    }

    /**
     * Fallback order: report a non-null exception; finish if the caller was SearchActivity; rerun
     * a failed TextQuery as a search; finish if the caller was this same activity; otherwise open
     * the home screen. Every path ends in finish().
     */
    public void handleContextFailure(Exception ce) {
        Log.i(TAG, "onCreateBrowseContextFailure()");
        if (ce != null) {
            Intent intent = getIntent();
            Map<String, String> tags = Collections.singletonMap("intentData",
                    intent == null ? null : String.valueOf(intent.getData()));
            ErrorReporter.logErrorAndReport("browseContextError", ce, tags, this);
        }
        if (isCalledFromSearch()) {
            finish();
            return;
        }

        // Only a TextQuery carries a filter and query string that can be replayed as a search.
        if (ce instanceof QueryException) {
            final SubjectQuery query = ((QueryException) ce).getKey();
            if (query instanceof TextQuery) {
                TextQuery q = (TextQuery) query;
                SubjectUriBuilder.startSearch(this, q.filter, q.queryStr);
                finish();
                return;
            }
        }

        if (isCalledFromSelf()) {
            finish();
            return;
        }

        Intent intent = SubjectUriBuilder.createHomeIntent(this);
        startActivity(intent);
        finish();
    }

    private boolean isCalledFromSearch() {
        ComponentName cn = getCallingActivity();
        // Matches on a substring of the simple class name, so any caller class containing
        // "SearchActivity" counts.
        return cn != null && cn.getClassName().contains(SearchActivity.class.getSimpleName());
    }

    private boolean isCalledFromSelf() {
        ComponentName cn = getCallingActivity();
        // Compares full class names, unlike isCalledFromSearch.
        return cn != null && getClass().getName().equals(cn.getClassName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 passes the TTS data check result to the TTS controller. Code 3 shows the
        // dialog for enabling the TTS engine.
        switch (requestCode) {
            case 2:
                TtsControllerHolder.getInstance().onActivityResult(resultCode, data, this);
                break;
            case 3:
                DialogHelper helper = new DialogHelper(this);
                TtsControllerHolder.getInstance().setDialogHost(helper);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        setContentView(R.layout.browse_activity);
        this.footerView = findViewById(R.id.FooterTextView);
        downButton = findViewById(R.id.DownButton);
        // The three navigation buttons exist only after this runs; updateNavigationButtons returns
        // early while downButton is still null.
        downButton.setOnClickListener(new ScrollDownClickListener(this));
        upButton = findViewById(R.id.UpButton);
        upButton.setOnClickListener(new ScrollUpClickListener(this));
        revertButton = findViewById(R.id.RevertButton);
        revertButton.setOnClickListener(new RefreshClickListener(this));
    }

    /**
     * Used by the revert button and by back. If the target now holds a different entry at
     * currentIndex, that entry is shown. Otherwise the view jumps back to the controller's
     * position and entry.
     */
    final void refreshEntry() {
        final ResultSource target = browseContext.getBrowseTarget();
        if (target != null) {
            final Entry entry = target.getEntry(currentIndex);
            // When the entry at currentIndex is unchanged, control falls through and the view
            // resets to the controller's position.
            if (entry != null && !currentEntry.equals(entry)) {
                showEntry(entry);
                return;
            }
        }

        currentIndex = browseContext.getPosition();
        final Entry entry = browseContext.getCurrentEntry();
        if (entry != null) {
            showEntry(entry);
        }
    }

    /**
     * Clears entry_view and rebuilds it in this order: header with play, copy and star buttons;
     * the rendered entry; sub-entry rows; the extra actions bar. It then updates the navigation
     * buttons. A null entry throws right away.
     */
    private void showEntry(Entry entry) {
        if (entry == null) {
            throw new NullPointerException("entry null");
        }
        currentEntry = entry;
        // Audio for the previous entry is stopped before the new one is drawn.
        browseContext.stopAudio();

        cachedSearchState = null;
        cachedStarredState = null;

        final View sv = findViewById(R.id.entry_scroll_view);
        final LinearLayout ll = findViewById(R.id.entry_view);
        ll.removeAllViews();
        final ViewConfiguration vc = ViewConfiguration.get(this);
        final int mTouchSlop = vc.getScaledTouchSlop();
        final int mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        // A new gesture detector is built for each shown entry. GestureAttacher hands every view
        // passed through viewCallback to it, so flings work on the entry body and the added rows.
        final GestureDetector gd = new GestureDetector(new FlingGestureListener(this, sv, ll, mTouchSlop,
                mMinFlingVelocity));
        final ViewCallback viewCallback = new GestureAttacher(this, gd);
        viewCallback.onView(sv);
        final LayoutInflater lf = getLayoutInflater();
        final EntryRenderer formatter = SubjectHelper.resolveEntry(entry);
        View entryView;
        try {
            // If rendering throws, the error is reported and only the entry body is left out; the
            // header, sub-entries and action bar still appear.
            entryView = formatter.inflateView(entry, lf, viewCallback);
        } catch (Exception ex) {
            ErrorReporter.logErrorAndReport("formatError", ex, Collections.singletonMap("entry", String.valueOf(entry)), this);
            entryView = null;
        }
        final View header = lf.inflate(R.layout.browse_header, null);
        bindSpeakButton(header.findViewById(R.id.PlayButton), entry.getSubject());
        bindClipboardButton(header.findViewById(R.id.ClipboardButton));
        starButton = header.findViewById(R.id.StarButton);
        bindStarButton(starButton);

        // A non-negative id from addEntry is taken to mean the entry is starred, and the star
        // button is checked to match.
        final long tagId = browseContext.addEntry(entry.getKey());
        starButton.setChecked(tagId >= 0);

        final View extraActionsBar = lf.inflate(R.layout.extra_actions_bar, null);
        final View extraSearchButton = extraActionsBar.findViewById(R.id.extra_search_button);
        AbstractSubject subject = entry.getSubject();
        List<String> entryWords = subject.listMatches(entry);
        Language language = subject.getSubjectCode().getLanguageInfo();
        // The extra search button appears only when the subject lists at least one word from this
        // entry.
        if (entryWords.isEmpty()) {
            extraSearchButton.setVisibility(View.GONE);
        } else {
            extraSearchButton.setVisibility(View.VISIBLE);
            bindSearchButton(extraSearchButton, entryWords, language, subject.getStorage(),
                    viewCallback);
        }
        final View extraLinksButton = extraActionsBar.findViewById(R.id.extra_links_button);
        // Copied into a LinkedList so the links button gets its own list.
        List<LaunchableItem> links = new LinkedList<>(browseContext.getEntryTags(entry));
        if (links.isEmpty()) {
            extraLinksButton.setVisibility(View.GONE);
        } else {
            extraLinksButton.setVisibility(View.VISIBLE);
            bindLinksButton(extraLinksButton, links, viewCallback);
        }
        ll.addView(header);
        if (entryView != null)
            ll.addView(entryView);
        String[] entryWordArr;

        // The subject's dictionaries in sorted order. The entry's own dictionary is removed, so
        // sub-entries come only from the other dictionaries.
        SortedSet<DictContainer> contributingDicts = subject.getSortedBindings();
        if (entry instanceof DictEntry) {
            DictEntry cCMeaning = (DictEntry) entry;
            if (cCMeaning.getDictionary() != null) {
                DictContainer sqlDict = cCMeaning.getDictionary();
                if (sqlDict != null) {
                    boolean removed = contributingDicts.remove(sqlDict);
                    if (!removed) {
                        // The entry's dictionary is expected in the set; when it is missing this
                        // is only logged, and it then stays in the set.
                        Log.e(TAG, "Dict should be in list: " + sqlDict + ": " + contributingDicts);
                    }
                }
            }
        }
        if (!contributingDicts.isEmpty()) {
            final EntryKey key = entry.getKey();
            // All three key parts form the lookup, so sub-entries must match the whole key and not
            // just the headword.
            entryWordArr = new String[]{key.getPrimaryKey(), key.getSecondaryKey(), key.getTertiaryKey()};

            // only the first remaining dictionary is queried for sub-entries
            final DictContainer c = contributingDicts.first();
            Uri dictUri = c.getSpec().getDatabaseHelper().dictUri;
            TypedLookup q = new TypedLookup(dictUri,
                    MatchType.DEFAULT, entryWordArr);
            // Loaded synchronously with load(null). The finally block aborts the result source
            // whether loading succeeds, fails or throws.
            final ResultSource subEntries = c.findSearchResult(q);
            try {
                if (subEntries.load(null)) {

                    final DictionaryInfo info = c.getSpec().getDatabaseHelper();
                    for (int i = 0; i < subEntries.getCount(); i++) {
                        // The cast assumes this dictionary's search results are DictEntry objects.
                        final DictEntry subEntry =
                                (DictEntry) subEntries.getEntry(i);
                        final OpenClickListener listener = new OpenClickListener(this, subEntry);

                        // Each sub-entry adds two views, an icon row and a headline row, and both
                        // open it on click; two sub-entries add four views.
                        final ImageView iv = new ImageView(this);
                        iv.setOnClickListener(listener);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, imageHeight);
                        params.setMargins(0, imageMargin, 0, 0);
                        iv.setLayoutParams(params);
                        final Bitmap icon = info.icon;
                        iv.setImageBitmap(icon);
                        viewCallback.onView(iv);
                        ll.addView(iv);
                        final TextView tv = new SafeTextView(this);
                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                        final EntryRenderer renderer = SubjectHelper.resolveEntry(subEntry);
                        CharSequence str = renderer.getHeadline(subEntry);
                        tv.setText(str);
                        tv.setOnClickListener(listener);
                        viewCallback.onView(tv);
                        ll.addView(tv);
                    }
                }
            } finally {
                subEntries.abort();
            }
        }
        // The extra actions bar is always added last, after any sub-entry rows.
        ll.addView(extraActionsBar);
        updateNavigationButtons();
    }

    private void bindSpeakButton(final View playButton, AbstractSubject subject) {
        playButton.setOnClickListener(new AudioClickListener(this));
    }

    private void bindSearchButton(final View searchButton, final List<String> entryWords, final Language language, final SubjectUriBuilder subjectUriBuilder,
                                  final ViewCallback viewCallback) {
        viewCallback.onView(searchButton);
        searchButton.setOnClickListener(new ChooseClickListener(this, entryWords, language));
    }

    private static void bindLinksButton(View view, List<LaunchableItem> links, ViewCallback viewCallback) {
        viewCallback.onView(view);
        // Titles are filled by index, so item i in the links dialog corresponds to links.get(i).
        CharSequence[] titles = new CharSequence[links.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = links.get(i).getLabel();
        view.setOnClickListener(new LinksClickListener(view, titles, links));
    }

    private void bindClipboardButton(View clipboardButton) {
        clipboardButton.setOnClickListener(new CopyClickListener(this));
        clipboardButton.setOnLongClickListener(new CopyLongClickListener(this));
    }

    private void bindStarButton(final ToggleImageButton starButton) {
        // The tag choice is reset for each entry because the star button is rebound on every
        // showEntry.
        currentTagId = -1;
        starButton.setOnClickListener(new StarClickListener(this, starButton));
        starButton.setOnLongClickListener(new StarLongClickListener(this, starButton));
    }

    /**
     * Switches the current tag to the controller's default tag and names that tag in a short
     * toast.
     */
    final void useDefaultTag() {
        final long defaultTagId = browseContext.getDefaultTagId();
        Toast.makeText(this, getString(R.string.using_default_tag_X,
                browseContext.getTagName(defaultTagId)), Toast.LENGTH_SHORT).show();
        currentTagId = defaultTagId;
    }

    /**
     * Moves one step through the target and returns true only when a new entry was shown. For
     * example, with 5 entries at index 4, moving down disables the down arrow and returns false.
     * Nothing moves when the target is null or the shown entry is no longer at currentIndex.
     */
    final boolean navigateEntry(boolean down) {
        View targetArrow = down ? downButton : upButton;
        boolean moved = false;
        final ResultSource target = browseContext.getBrowseTarget();
        if (target == null) {
            targetArrow.setEnabled(false);
            return moved;
        }
        // only navigate while the shown entry is still at the current index
        if (currentEntry.equals(target.getEntry(currentIndex))) {

            if (down) {
                // With a single entry neither direction passes this check, so the arrow is
                // disabled.
                if (target.getCount() > 1 && currentIndex < target.getCount() - 1)
                    currentIndex++;
                else {
                    targetArrow.setEnabled(false);
                    return moved;
                }
            } else { // up
                if (target.getCount() > 1 && currentIndex > 0)
                    currentIndex--;
                else {
                    targetArrow.setEnabled(false);
                    return moved;
                }
            }
            final Entry nextEntry = target.getEntry(currentIndex);
            // moved is set only when the target supplied an entry at the new index.
            if (nextEntry != null) {
                showEntry(nextEntry);
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Follows the DictEntry next/previous chain without changing currentIndex. If the chained
     * entry differs from the target's entry at currentIndex, updateNavigationButtons then disables
     * the arrows and enables revert.
     */
    final boolean navigateSubEntry(boolean down) {
        boolean moved = false;
        if (currentEntry instanceof DictEntry) {

            final ChainedEntry currentSubEntry;
            if (down)
                currentSubEntry = ((DictEntry) currentEntry).getNext();
            else
                currentSubEntry = ((DictEntry) currentEntry).getPrevious();
            if (currentSubEntry == null) {
                return moved;
            }

            showEntry(currentSubEntry);
            moved = true;
        }
        return moved;
    }

    /**
     * Redraws the same entry; it does nothing until an entry has been shown.
     */
    public void reloadEntry() {
        if (currentEntry != null)
            showEntry(currentEntry);
    }

    /**
     * Three cases: no entry or target disables every button; an entry still at currentIndex gets
     * position-based arrows; an entry no longer in the list gets revert only, and the footer is
     * hidden.
     */
    final void updateNavigationButtons() {
        if (downButton == null)
            return;
        footerView.setVisibility(View.VISIBLE);
        String entryCount = "";

        boolean downEnabled;
        boolean upEnabled;
        boolean revertEnabled;
        final ResultSource target = browseContext.getBrowseTarget();
        if (currentEntry == null || target == null) {
            downEnabled = upEnabled = revertEnabled = false;
        } else if (currentEntry.equals(target.getEntry(currentIndex))) {

            // DOWN arrow enabled if the currentIndex does not point to last
            // entry
            downEnabled = currentIndex < target.getCount() - 1;
            // UP arrow enabled only if the currentIndex is greater than first
            // index
            upEnabled = currentIndex > 0;

            // Revert arrow enabled if index not at results search pos
            revertEnabled = currentIndex != browseContext.getPosition();

            // While a progressive list is unfinished, more results are requested around
            // currentIndex each time the buttons are updated.
            final ResultSource targetList = browseContext.getBrowseTarget();
            if (targetList instanceof ProgressiveResults && !targetList.isFinished()) {
                ProgressiveResults entries = (ProgressiveResults) targetList;
                entries.requestMore(currentIndex, true);
            }
        } else { // this means that the current entry is no longer in the list
            downEnabled = upEnabled = false;
            revertEnabled = true;
            // The footer is hidden because an "n of m" count would not describe an entry that has
            // left the list.
            footerView.setVisibility(View.INVISIBLE);
        }
        downButton.setEnabled(downEnabled);
        downButton.setFocusable(downEnabled);
        upButton.setEnabled(upEnabled);
        upButton.setFocusable(upEnabled);
        revertButton.setEnabled(revertEnabled);
        revertButton.setFocusable(revertEnabled);

        // For example, index 2 in an unfinished list of 10 gives "3  of  10+"; an empty or null
        // target leaves the footer text empty.
        if (target != null && target.getCount() != 0) {
            // + 1 because index starts at 0
            entryCount = (currentIndex + 1) + "  of  " + target.getCount();
            if (!target.isFinished()) {
                entryCount += "+";
            }
        }
        footerView.setText(entryCount);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only the first event counts; key repeats fall through to the default handling.
        if (event.getRepeatCount() == 0) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                // Back first reverts to the list position when revert is enabled. Failing that, it
                // opens search if ensureSearchOnBack is set; otherwise the default back behavior
                // applies.
                if (revertButton != null && revertButton.isEnabled()) {
                    refreshEntry();
                    return true;
                } else if (ensureSearchOnBack) {
                    openSearch();
                    return true;
                }
            } else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                openSearch();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back always goes to search, whatever the revert state.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openSearch();
            return true;
        }
        return false;
    }

    private void openSearch() {
        final Intent intent = new Intent();
        intent.setClassName(getPackageName(), SearchActivity.class.getName());
        // CLEAR_TOP brings an existing search screen forward and drops the activities above it;
        // this activity also finishes itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (browseContext == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        // The menu is rebuilt on every prepare. Ids 2, 3 and 4 must match the cases in
        // onOptionsItemSelected.
        menu.clear();
        menu.add(0, 2, 0, R.string.tags).setIcon(
                R.drawable.ic_menu_star);
        final int shareId = 3;
        menu.add(0, shareId, 0, R.string.share).setIcon(android.R.drawable.ic_menu_share);

        // A probe intent with empty values; the web lookup item is added only when some installed
        // activity can handle it.
        Intent shareOnlineIntent = WebLookup.createIntent("", null, "", null);
        if (getPackageManager().queryIntentActivities(shareOnlineIntent, 0).isEmpty()) {
            return true;
        }
        menu.add(0, 4, 0, R.string.web_lookup).setIcon(android.R.drawable.ic_menu_search);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Entry entry = currentEntry;
        // With no entry shown, no item is handled.
        if (entry == null) {
            return false;
        }
        switch (item.getItemId()) {
            case 2:
                openStarredOrList();
                return true;

            case 3: {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                final EntryRenderer formatter = SubjectHelper.resolveEntry(entry);
                // The share subject comes from the entry's detail text and the body from its key
                // text; either extra is null when the renderer returns null.
                final CharSequence entryWord = formatter.formatDetail(entry, false, true, " ");
                i.putExtra(Intent.EXTRA_SUBJECT, entryWord == null ? null : String.valueOf(entryWord));
                final CharSequence keyText = formatter.getKeyText(entry);
                String body = keyText == null ? null : String.valueOf(keyText);
                i.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(i);
                return true;
            }

            case 4: {
                final EntryRenderer formatter = SubjectHelper.resolveEntry(entry);
                String entryWords = String.valueOf(formatter.formatDetail(entry, false, false, "\n"));
                String firstSubEntry = String.valueOf(formatter.formatText(entry, null));
                com.lannora.dictroid.util.Language subject = entry.getSubject().getSubjectCode();
                Language lang = null;
                // The lookup language comes from the entry's dictionary spec. Without it, English
                // entries fall back to Chinese and all others to English.
                if (entry instanceof DictEntry) {
                    final DictEntry meaningAssociation = (DictEntry) entry;
                    final DictContainer dictionary = meaningAssociation
                            .getDictionary();
                    lang = dictionary.getSpec().getDatabaseHelper().getSpec();
                }

                if (lang == null) {
                    if (com.lannora.dictroid.util.Language.EN == subject) {
                        lang = Languages.CHINESE;
                    } else
                        lang = Languages.ENGLISH;
                }
                Intent intent = WebLookup.createIntent(entryWords, subject, firstSubEntry,
                        lang);
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Makes sure the entry is starred before showing the tag dialog. If addEntry gives a negative
     * id, addEntryWithValue is tried with the headline; a second failure shows a toast and stops.
     */
    final void openStarredOrList() {
        long tagId;
        tagId = browseContext.addEntry(currentEntry.getKey());
        if (tagId < 0) {
            tagId = browseContext.addEntryWithValue(currentEntry.getKey(),
                    String.valueOf(SubjectHelper.resolveEntry(currentEntry).getHeadline(currentEntry)));
            if (tagId < 0) {
                browseContext.dictContext.getAppConfig().showToastRes(R.string.unable_to_star_word);
                return;
            } else
                starButton.setChecked(true);
        }
        showTagDialog(tagId);
    }

    /**
     * The cursor serves only as an availability probe and is closed at once. A null cursor or an
     * SQLiteException shows a toast instead of the tag dialog.
     */
    private void showTagDialog(final long tagId) {
        if (tagId < 0) {
            // Precondition: tags can only be shown for a starred entry, meaning a non-negative id.
            throw new IllegalStateException("Cannot set tag ids when word is not starred");
        }
        boolean tagsUnavailable = true;
        Cursor c = null;
        try {
            c = browseContext.queryTags(tagId);
            if (c != null) {
                tagsUnavailable = false;
            }
        } catch (SQLiteException se) {
            ErrorReporter.logErrorWithDetails("starredDbGetStarredListError", se,
                    Collections.singletonMap("starredId", String.valueOf(tagId)), this);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (tagsUnavailable) {
            browseContext.dictContext.getAppConfig().showToastRes(R.string.unable_to_fetch_tags);
        } else {
            DialogHelper host = new DialogHelper(this);
            TagSelectorDialog tagDialog = new TagSelectorDialog(this, host, new BrowseEntryCallbacks(this, tagId));
            tagDialog.show();
        }

    }

}
