/*
 * Runs the main search screen of a dictionary app in two stages. onCreate shows a splash and posts
 * StartupRunnable, and later attachController receives the SearchController, inflates the search
 * layout and wires the query box, header buttons, quick tabs, results list and handwriting pad.
 * Typed text goes through the box's watcher into saveQueryState, which compares it with
 * previousQuery and submits a TextQuery to the controller. The controller reports back through
 * showNewResults, onResultsUpdated and onQueryError, which fill resultsListView through
 * setResults. Most methods depend on fields set in attachController, so lifecycle and menu code
 * check searchContext for null first. The static ...For helpers let this package's listener
 * classes reach private methods.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.subject.zh.ChineseSubject;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;
import com.google.ads.AdView;
import com.google.ads.AdRequest;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements LicenseStatus so ResultsListAdapter can read the scroll and visibility state from
 * isTrialExpired and isPurchased, and Callback so execute() can be queued to run later.
 */
public class SearchActivity extends Activity implements com.lannora.dictroid.util.LicenseStatus,
    com.lannora.dictroid.util.Callback {

  static final String LOG_TAG = SearchActivity.class.getSimpleName();

  /**
   * Set once the controller has been attached.
   */
  com.lannora.dictroid.ui.SearchController searchContext;

  /**
   * Search history store taken from the controller's session manager in attachController. onPause
   * saves it, and updateHeaderTitle adds every text query whose results are not empty.
   */
  com.lannora.dictroid.framework.SearchHistory historyMgr;

  /**
   * Starred store of currentSubject, taken once in attachController. setSearchTab uses its
   * language for the starred tab icon and falls back to the zh icon while it is null.
   */
  com.lannora.dictroid.framework.StarredDatabase starredMgr;

  /**
   * Body pane switcher. Child 0 holds the results list, child 1 is shown whenever the query box is
   * blank, and child 2 is the handwriting pad; several methods check getDisplayedChild() == 2 to
   * tell whether handwriting input is active.
   */
  ViewFlipper bodyFlipper;

  /**
   * Holds either a results adapter, possibly wrapped in a CombinedListAdapter, or the
   * single-message adapter from showHeaderMessage, so code that needs the results unwraps it
   * first.
   */
  ListView resultsListView;

  /**
   * Session last given to setResults, and null after clearResults. redisplayResults, the browse
   * return path and the context menu read it.
   */
  com.lannora.dictroid.framework.QuerySession currentResults;

  /**
   * Subject whose starred items are shown in the starred tab.
   */
  AbstractSubject currentSubject;

  /**
   * Inflated from its ViewStub on the first loadAds call that passes every check, so it stays null
   * while ads are disabled or before any results have been shown.
   */
  private AdView adView;

  /**
   * True while the results list scrolls. Returned by isTrialExpired, which ResultsListAdapter reads
   * through LicenseStatus to hold back updates. clearResults resets it to false.
   */
  boolean pendingClear = false;

  /**
   * The last query string for which a search was triggered.
   */
  private String previousQuery = null;

  /**
   * True if the current results were requested through queryWith(Query).
   */
  private boolean showingSearchResults = false;

  /**
   * Created from the controller in attachController. Its showStartupDialogs and showAnnouncement
   * calls can each end startup early.
   */
  private com.lannora.dictroid.ui.StartupDialogs announcementChecker;

  /**
   * Flips between the query header (index 0) and the quicks search header
   * (index 1).
   */
  private ViewFlipper headerFlipper;

  private LinearLayout queryHeader;

  /**
   * Search-tab icon in the query header. It is clickable only when the session manager's
   * isNightMode() is true, and updateTabIcon uses the same test before changing its image.
   */
  private ImageButton dictButton;

  /**
   * Optional header buttons. Each one is set to null when its feature is missing, so
   * setActionButtonsVisible can skip it. clearTextButton always takes the opposite visibility of
   * the input buttons.
   */
  private View imePickerButton, ocrButton, handwritingButton, clearTextButton,
      voiceButton;

  /**
   * Query box. Its QueryTextWatcher drives saveQueryState, and hideKeyboard replaces its text with
   * the interpreted form from getQueryText.
   */
  EditText queryEditText;

  /**
   * Shows the lower-case name of the language the results were searched in, but only when the
   * session can cycle languages. A click runs SearchButtonClickListener.
   */
  private TextView langTextView;

  /**
   * The header used when a starred list or word list is shown.
   */
  private LinearLayout searchHeader;

  /**
   * Tab icon in the quicks search header. attachController makes it clickable only when there is
   * more than one subject.
   */
  ImageButton listButton;

  /**
   * The title of the starred list or word list shown in the search header.
   */
  private TextView quicksSearchText;

  /**
   * A back press calls performClick on it when the quicks header is shown and the current query is
   * not a word list query.
   */
  private ImageButton quicksCloseButton;

  QuicksView quicksView;

  com.lannora.dictroid.ui.HandwritingView handwritingView;

  /**
   * Created in showSplash and reused for startup, settings and error dialogs; onCreateDialog
   * creates one if it is still null.
   */
  com.lannora.dictroid.ui.DialogHelper dialogHelper;

  /**
   * Bound to the thread that constructs the activity, which is the main thread. Startup and focus
   * work is posted to it so that it runs after the current call returns.
   */
  private final Handler handler = new Handler();

  /**
   * True if results arrived before any subject had results, so that the tab
   * icon and header are updated once they do.
   */
  private boolean appSubjectPromptNeeded = false;

  /**
   * Time of the last ad request. The starting value -1 makes the first request pass the 30-second
   * gap check.
   */
  private long lastAdRequestMillis = -1L;

  /**
   * Once set, stays set for the life of the activity. Both the settings result and a failed
   * WebView probe set it, and loadAds then returns at once.
   */
  private boolean adsDisabled = false;

  /**
   * The app controller and the theme are set up before any view exists. The search layout is built
   * later, in attachController.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The app context is obtained, and the user's theme applied, before super.onCreate runs.
    com.lannora.dictroid.framework.AppController.getInstance(this);
    com.lannora.dictroid.framework.AppController.applyTheme(this);
    super.onCreate(savedInstanceState);
    // When showLitePromotionIfNeeded returns false, a dialog is already up and the splash is
    // skipped. The dialog's runnables decide what happens next.
    if (showLitePromotionIfNeeded()) {
      showSplash();
    }
  }

  /**
   * @return false if the user is being asked to switch to the lite version
   */
  private boolean showLitePromotionIfNeeded() {
    boolean proceed = true;
    // Runs only at SDK level 9 or above, and only until a notification has been posted in this
    // process, because liteNotificationShown is static and postLiteNotification sets it.
    if (com.lannora.dictroid.util.AppUtils.getSdkLevel() >= 9 && !liteNotificationShown) {
      // If the lite package is already installed, the user is asked to switch to it. Yes runs
      // LiteAppLauncher and no runs RefreshRunnable. proceed becomes false, so onCreate does not
      // show the splash.
      if (com.lannora.dictroid.util.AppUtils.isPackageInstalled("com.lannora.hanping.app.lite", getPackageManager())) {
        new com.lannora.dictroid.ui.DialogHelper(this).showTwoButtonDialog(R.drawable.app_icon_lite,
            getString(R.string.app_name_short_lite),
            getString(R.string.new_lite_version_installed_msg), R.string.yes, R.string.no,
            new com.lannora.dictroid.ui.LiteAppLauncher(this),
            new com.lannora.dictroid.ui.RefreshRunnable(this));
        proceed = false;
      } else if (com.lannora.dictroid.util.AppUtils.hasMarket(getPackageManager())
          && com.lannora.dictroid.util.AppUtils.isNetworkConnected(this)) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long lastShownTimeMillis = prefs.getLong(PREF_LAST_SHOWN_LITE_NOTIFICATION_TIME, -1L);
        // The notification is posted at most once every seven days: 60*60*24*7*1000 = 604,800,000
        // ms. With no saved time the default -1 makes the difference larger than that, so the
        // first check posts it.
        if (System.currentTimeMillis() - lastShownTimeMillis > 60 * 60 * 24 * 7 * 1000L) {
          postLiteNotification(prefs);
        }
      }
    }
    return proceed;
  }

  /**
   * Stores the posting time and sets the static flag before it builds anything. So if no market
   * intent is available, the seven-day wait still starts and the flag still blocks a second try in
   * this process.
   */
  private void postLiteNotification(SharedPreferences prefs) {
    liteNotificationShown = true;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(PREF_LAST_SHOWN_LITE_NOTIFICATION_TIME, System.currentTimeMillis());
    editor.commit();
    Intent intent = com.lannora.dictroid.util.MarketManager.getInstance(this).getMarketIntentForPackage(
        "com.lannora.hanping.app.lite", false);
    if (intent != null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 take the extras
      // of this new intent.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
      String tickerText = getString(R.string.touch_to_install_our_better_free_dictionary);
      long when = System.currentTimeMillis();
      Notification notification = new Notification(R.drawable.app_icon_lite_notification, tickerText,
          when);
      notification.setLatestEventInfo(this, getString(R.string.app_name_lite),
          getString(R.string.touch_to_install_our_better_free_dictionary), pendingIntent);
      // Auto-cancel removes the notification when it is touched, no-clear keeps it out of a
      // clear-all, and only-alert-once stops it from sounding again on a re-post with the same id
      // 1.
      notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL
          | Notification.FLAG_NO_CLEAR;
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
      com.lannora.dictroid.util.ErrorReporter.logEventWithContext("liteNotificationShown", null, this);
    }
  }

  /**
   * Sets the splash layout and then posts StartupRunnable, so that work runs after onCreate has
   * returned. dialogHelper is created first because startup dialogs use it.
   */
  final void showSplash() {
    setContentView(R.layout.splash_screen);
    dialogHelper = new com.lannora.dictroid.ui.DialogHelper(this);
    handler.post(new com.lannora.dictroid.ui.StartupRunnable(this));
  }

  private static final String PREF_LAST_SHOWN_LITE_NOTIFICATION_TIME = "#lastShownLiteNotificationTimeMillis";

  /**
   * Process-wide, so it survives activity recreation but is reset when the process dies. Across
   * restarts, only the saved preference time limits the notification.
   */
  private static boolean liteNotificationShown = false;

  /**
   * A new intent that arrives while the activity is running goes straight to handleIntentQuery.
   * Unlike in attachController, its return value is ignored here.
   */
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntentQuery(intent);
  }

  /**
   * Does work only after attachController has run. It calls pause on the results behind the list's
   * adapter, after unwrapping any CombinedListAdapter, and then saves the history store.
   */
  @Override
  public void onPause() {
    if (searchContext != null) {
      if (resultsListView != null) {
        com.lannora.dictroid.render.ResultsAdapter adapter = findResultsListAdapter(resultsListView.getAdapter());
        if (adapter != null)
          adapter.getResults().pause();
      }
      if (historyMgr != null) historyMgr.save();
    }
    super.onPause();
  }

  /**
   * Requests ads only when the list already has rows. A ResultsListAdapter is asked for more items
   * around the last visible position, with a flag that is true when the list is scrolled past its
   * first row.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (resultsListView != null) {
      com.lannora.dictroid.render.ResultsAdapter adapter = findResultsListAdapter(resultsListView.getAdapter());
      if (adapter != null) {
        if (adapter.getCount() > 0) {
          loadAds();
        }
        if (adapter instanceof com.lannora.dictroid.render.ResultsListAdapter)
          ((com.lannora.dictroid.render.ResultsListAdapter) adapter).requestMoreItems(
              resultsListView.getLastVisiblePosition(), resultsListView.getFirstVisiblePosition() > 0);
      }
    }
  }

  /**
   * Releases the controller's memory through handleLowMemory and dismisses the handwriting pad.
   * Each step is skipped if its object does not exist yet.
   */
  @Override
  public void onLowMemory() {
    Log.i(LOG_TAG, "onLowMemory");
    if (searchContext != null) searchContext.handleLowMemory();
    if (handwritingView != null) handwritingView.dismiss();
    super.onLowMemory();
  }

  /**
   * Marks the controller's preferences manager inactive. Before attachController nothing is done.
   */
  @Override
  public void onStop() {
    if (searchContext != null) {
      com.lannora.dictroid.util.EmberPreferences prefsManager = searchContext.getSessionManager().getAppConfig().prefs;
      prefsManager.setActive(false);
    }
    super.onStop();
  }

  @Override
  public void onDestroy() {
    if (searchContext != null) searchContext.destroy();
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Second stage of startup, which receives the ready controller. It inflates and wires every
   * view, chooses the starred subject, and fills the query from the intent, the clipboard or a
   * recent back press. Then it runs the first-run checks, and at most one of them shows a dialog.
   * Every early return leaves the soft keyboard hidden.
   */
  public void attachController(com.lannora.dictroid.ui.SearchController searchContext) {
    // If the user left while loading, the controller is destroyed and no views are built. Every
    // view field stays null and searchContext is not stored.
    if (isFinishing()) {
      Log.i(LOG_TAG, "Activity already finishing, so don't bother drawing the UI");
      searchContext.destroy();
      return;
    }
    // An OutOfMemoryError during inflation is logged with context and then rethrown, so it still
    // ends the activity.
    try {
      setContentView(R.layout.search_activity);
    } catch (OutOfMemoryError e) {
      com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails("setContentViewOutOfMemoryError", e, null, this);
      throw e;
    }
    // searchContext is stored only after inflation succeeds. Lifecycle and menu methods test it
    // for null to know whether the views exist.
    this.searchContext = searchContext;
    historyMgr = this.searchContext.getSessionManager().getPrefs();

    announcementChecker = this.searchContext.createSearchLoader(dialogHelper);

    headerFlipper = (ViewFlipper) findViewById(R.id.search_header_flipper);
    queryHeader = (LinearLayout) findViewById(R.id.query_header);
    dictButton = (ImageButton) queryHeader.findViewById(R.id.query_action_dict);
    dictButton.setImageResource(R.drawable.app_icon);
    // With isNightMode() false, the search-tab icon can be neither focused nor clicked; otherwise
    // a click cycles through CycleClickListener.
    if (!searchContext.getSessionManager().isNightMode()) {
      // no action when there are no subjects
      dictButton.setFocusable(false);
      dictButton.setClickable(false);
    } else dictButton.setOnClickListener(new com.lannora.dictroid.ui.CycleClickListener(this, searchContext));

    imePickerButton = findViewById(R.id.query_action_ime_picker);
    InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // Without an input method service the picker button is hidden and its field set to null. The
    // OCR and voice buttons below follow the same pattern when their recognizer is missing.
    if (imeManager == null) {
      imePickerButton.setVisibility(View.GONE);
      imePickerButton = null;
    } else imePickerButton.setOnClickListener(new com.lannora.dictroid.ui.InputPickerClickListener(this, imeManager));

    ocrButton = findViewById(R.id.query_action_ocr_recog);
    if (searchContext.getSessionManager().getAppConfig().hasImageRecognizer) ocrButton.setOnClickListener(new com.lannora.dictroid.ui.ToolbarClickListener(
        this));
    else {
      ocrButton.setVisibility(View.GONE);
      ocrButton = null;
    }

    handwritingButton = findViewById(R.id.query_action_handwriting_recog);
    handwritingButton.setOnClickListener(new com.lannora.dictroid.ui.HandwritingClickListener(this, searchContext));

    voiceButton = findViewById(R.id.query_action_voice_recog);
    if (searchContext.getSessionManager().getAppConfig().hasSpeechRecognizer) voiceButton.setOnClickListener(new com.lannora.dictroid.ui.SettingsClickListener(
        this));
    else {
      voiceButton.setVisibility(View.GONE);
      voiceButton = null;
    }

    clearTextButton = findViewById(R.id.query_action_clear_text);
    clearTextButton.setOnClickListener(new com.lannora.dictroid.ui.ClearOrBackClickListener(this));

    // The box starts empty, so the input buttons are shown and the clear button is hidden.
    setActionButtonsVisible(true);

    queryEditText = (EditText) findViewById(R.id.query_edit_text);
    queryEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // The keyboard shows a Done action. On screens with density of at least 1.0 the fullscreen
    // extract editor is also turned off, except on one device model that keeps it.
    int imeOptions = EditorInfo.IME_ACTION_DONE;
    if (displayMetrics.density >= 1.0F
        && !"e10i".equals(com.lannora.dictroid.util.ErrorReporter.getDeviceModel())) {
      imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
    }
    queryEditText.setImeOptions(imeOptions);
    // Registering the box lets onCreateContextMenu add the custom search submenu to its long-press
    // menu.
    registerForContextMenu(queryEditText);
    updateQueryHint();
    queryEditText.addTextChangedListener(new com.lannora.dictroid.ui.QueryTextWatcher(this));
    queryEditText.setOnEditorActionListener(new com.lannora.dictroid.ui.SearchEditorActionListener(this));

    langTextView = (TextView) findViewById(R.id.query_lang_text_view);
    langTextView.setOnClickListener(new com.lannora.dictroid.ui.SearchButtonClickListener(this, searchContext));

    searchHeader = (LinearLayout) findViewById(R.id.query_search_header);
    listButton = (ImageButton) searchHeader.findViewById(R.id.query_action_dict);
    // Chooses currentSubject once. With no subjects it takes the session's current subject, and
    // with one subject that one. With more, it takes the saved default if that subject is listed
    // and has starred items, otherwise the first subject with starred items, otherwise the first
    // subject. For example, with [A with 0 starred, B with 3] and no saved default, B is chosen.
    List<AbstractSubject> subjects = new ArrayList<AbstractSubject>(searchContext.getSubjects());
    if (currentSubject == null) {
      if (subjects.isEmpty()) currentSubject = searchContext.getSessionManager().getCurrentSubject();
      else if (subjects.size() == 1) currentSubject = subjects.iterator().next();
      else {
        String defaultStarredListSubjectCode = searchContext.prefs.getString(
            PREF_DEFAULT_STARRED_LIST_SUBJECT, null);
        // A saved code that is blank, unknown to Language.fromCode, or fails the lookup leaves
        // currentSubject null. A failed lookup is only logged, and the scan below decides.
        if (!StringUtils.isBlank(defaultStarredListSubjectCode)) {
          com.lannora.dictroid.util.Language language = com.lannora.dictroid.util.Language.fromCode(defaultStarredListSubjectCode);
          if (language != null) try {
            AbstractSubject defaultSubject = searchContext.getSessionManager().getSubjectDictionary(
                language);
            if (subjects.contains(defaultSubject) && defaultSubject.getManager().getCount() > 0) currentSubject = defaultSubject;
            else Log.d(LOG_TAG, "Not using default starred subject from prefs"
                + ", because not starred items");
          }
          catch (Exception e) {
            Log.e(LOG_TAG, "Could not get default subject: " + defaultStarredListSubjectCode);
          }
        }

        /*
         * otherwise use the first subject that has starred items
         */
        if (currentSubject == null) {
          for (AbstractSubject subject : subjects) {
            if (subject.getManager().getCount() > 0) {
              currentSubject = subject;
              break;
            }
          }
          if (currentSubject == null) currentSubject = subjects.iterator().next();
        }
      }
    }

    // The starred-subject picker is enabled only when there is something to switch between, which
    // means two or more subjects.
    if (subjects.size() > 1) {
      listButton.setFocusable(true);
      listButton.setOnClickListener(new com.lannora.dictroid.ui.StarredSubjectClickListener(this, subjects, searchContext));
    } else {
      listButton.setFocusable(false);
      listButton.setClickable(false);
    }

    quicksSearchText = (TextView) findViewById(R.id.quicks_search_text_view);
    quicksCloseButton = (ImageButton) findViewById(R.id.quicks_search_close_button);
    quicksCloseButton.setOnClickListener(new com.lannora.dictroid.ui.ActionClickListener(this));

    bodyFlipper = (ViewFlipper) findViewById(R.id.search_body_flipper);
    resultsListView = (ListView) findViewById(R.id.ResultsListView);
    resultsListView.setOnItemClickListener(new com.lannora.dictroid.ui.ItemClickListener(this));
    resultsListView.setOnScrollListener(new com.lannora.dictroid.ui.ScrollListener(this, searchContext));

    quicksView = (QuicksView) findViewById(R.id.quicks_view);
    quicksView.setHistoryMgr(historyMgr);
    starredMgr = currentSubject.getManager();
    quicksView.setStarredMgr(starredMgr);
    listButton.setImageResource(com.lannora.dictroid.framework.ServiceBinder.getLangDrawable(starredMgr.getLanguage()));
    // Word lists always come from the ZH subject's settings, whatever subject the starred tab
    // uses.
    quicksView.setListsMgr(searchContext.getSessionManager().getSubjectDictionary(com.lannora.dictroid.util.Language.ZH).getSettings());

    quicksView.setOnHistoryItemClickListener(new com.lannora.dictroid.ui.SuggestionListener(this));
    quicksView.setOnWordListItemClickListener(new com.lannora.dictroid.ui.ResultListener(this));
    quicksView.setOnTabChangedListener(new com.lannora.dictroid.ui.TabChangeListener(this));

    handwritingView = (com.lannora.dictroid.ui.HandwritingView) findViewById(R.id.handwriting_view);
    // The ZH subject must be a ChineseSubject, or this cast throws ClassCastException. Its
    // HanziPrefs configure the handwriting recognizer.
    HanziPrefs configurator = ((ChineseSubject) searchContext.getSessionManager()
        .getSubjectDictionary(com.lannora.dictroid.util.Language.ZH)).getHanziPrefs();
    handwritingView.setHanziConfigurator(configurator);
    handwritingView.setOnRecognizeListener(new com.lannora.dictroid.ui.HighlightHolder(this));
    handwritingView.setOnBackClickListener(new com.lannora.dictroid.ui.ShowMenuClickListener(this));

    // A query in the launching intent takes priority. When one loads, the clipboard, the
    // back-press restore and every startup dialog are skipped.
    boolean intentQueryLoaded = handleIntentQuery(getIntent());
    if (intentQueryLoaded) { return; }

    // Skipped right after a fresh install. Clipboard text is used only if it is not blank, differs
    // from the controller's getLastClipboard value and is an entry the controller has; it is then
    // passed to copyToClipboard.
    if (this.searchContext.prefs.getInstallState() != com.lannora.dictroid.util.UpdateState.JUST_INSTALLED) {
      com.lannora.dictroid.framework.AppController appController = this.searchContext.getSessionManager().getAppConfig();
      String clipboardStr = com.lannora.dictroid.util.AppUtils.getClipboardText(this);
      boolean useClipboard = !StringUtils.isBlank(clipboardStr)
          && !clipboardStr.equals(appController.getLastClipboard())
          && this.searchContext.hasEntry(clipboardStr);
      if (useClipboard) {
        Log.i(LOG_TAG, "Using clipboard for query str: " + clipboardStr);
        queryEditText.setText(clipboardStr);
        appController.copyToClipboard(clipboardStr);
      }
    }

    // If the box is still empty, a query saved by a back press less than a minute ago is restored.
    // It was stored Uri-encoded, so it is decoded first. A back press at t followed by a restart
    // at t+45 s restores it; a restart at t+70 s does not.
    if ("".equals(getQueryText())) {
      long savedTime = this.searchContext.prefs.getLong(PREF_ON_BACK_TIME_MILLIS,
          -1L);
      if (System.currentTimeMillis() - savedTime < DateUtils.MINUTE_IN_MILLIS) {
        String savedQueryStr = this.searchContext.prefs.getString(PREF_ON_BACK_QUERY_STRING,
            "");
        if (!StringUtils.isBlank(savedQueryStr)) {
          savedQueryStr = Uri.decode(savedQueryStr);
          Log.i(LOG_TAG, "Using recent query string: " + savedQueryStr);
          queryEditText.setText(savedQueryStr);
        }
      }
    }
    // If nothing filled the box, the empty-query pane is shown instead of the results list.
    if ("".equals(getQueryText())) bodyFlipper.setDisplayedChild(1);

    // Pro builds with nonzero flags from the prefs manager only run execute(), which may show the
    // downgrade dialog. All other startup dialogs and the keyboard are then skipped.
    if (com.lannora.dictroid.util.AppUtils.isProBuild(this)
        && searchContext.getSessionManager().getAppConfig().prefsManager.getFlags() != 0) {
      execute();
    } else {
      // showStartupDialogs comes first and showAnnouncement second, and either one ends startup
      // when it returns true. An ArrayIndexOutOfBoundsException from showStartupDialogs is logged
      // and also ends startup. Any exception from showAnnouncement is logged, and startup goes on.
      try {
        if (announcementChecker.showStartupDialogs()) { return; }
        try {
          if (announcementChecker.showAnnouncement()) {
            return;
          }
        }
        catch (Exception e) {
          com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails("announcementError", e, null, this);
        }
      }
      catch (ArrayIndexOutOfBoundsException e) {
        com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails("dialogShowArrayIndexOutOfBoundsError", e, null, this);
        return;
      }
      PackageManager pMgr = getPackageManager();
      if (com.lannora.dictroid.util.AppUtils.isProBuild(this)) {
        com.lannora.dictroid.util.EmberPreferences prefs = getPrefs();
        // In pro builds the flag is stored before the install check, so the offer to uninstall the
        // free package is made at most once for this preferences store.
        if (!prefs.getBoolean(PREF_UNINSTALL_FREE_APP_CHECKED, false)) {
          SharedPreferences.Editor editor = prefs.edit();
          // marked as checked even if the free version is not installed
          editor.putBoolean(PREF_UNINSTALL_FREE_APP_CHECKED, true);
          editor.commit();
          if (com.lannora.dictroid.util.AppUtils.isPackageInstalled("com.lannora.hanping.app",
              pMgr)) {
            dialogHelper.showOkCancelDialogWithTitleRes(R.string.app_name_classic,
                getString(R.string.uninstall_free_version_msg), R.string.uninstall,
                R.string.cancel, new com.lannora.dictroid.ui.UninstallFreeAppRunnable(this), null);
            return;
          }
        }
      } else if (com.lannora.dictroid.util.AppUtils.isPackageInstalled("com.lannora.hanping.app.pro", pMgr)) {
        dialogHelper.showOkCancelDialogWithTitleRes(R.string.app_name_classic, getString(R.string.pro_version_installed_msg),
            R.string.run_pro, R.string.cancel, new com.lannora.dictroid.ui.RunProAppRunnable(this), null);
        return;
      }

      com.lannora.dictroid.util.EmberPreferences prefs = getPrefs();
      // The legacy data package check also runs at most once. The flag is saved whether or not the
      // package is found.
      if (!prefs.getBoolean(PREF_UNINSTALL_DATA_APP_CHECKED, false)) {
        SharedPreferences.Editor editor = prefs.edit();
        // marked as checked even if the data app is not installed
        editor.putBoolean(PREF_UNINSTALL_DATA_APP_CHECKED, true);
        editor.commit();
        if (com.lannora.dictroid.util.AppUtils.isPackageInstalled("com.lannora.hanping.dict.cccedict", pMgr)) {
          dialogHelper.showMessageDialog(getString(R.string.uninstall_legacy_data_app_msg),
              new com.lannora.dictroid.ui.UninstallLegacyAppRunnable(this), true);
          return;
        }
      }

      // Reached only when no dialog was shown. Passing false requests the keyboard with
      // SHOW_IMPLICIT rather than as an explicit user request.
      showKeyboard(false);
    }
  }

  /**
   * Rows are added in a fixed order: an upgrade row when the user is not pro, a camera row at SDK
   * level 8 or above, and then one row per built-in dictionary. DialogChoiceListener gets the same
   * two booleans to map a clicked position back. For example, a non-pro user at SDK level 10 with
   * three dictionaries gets upgrade at 0, camera at 1 and dictionaries at 2 to 4. Always returns
   * true.
   */
  private boolean showBuyDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(R.drawable.app_icon);
    builder.setTitle(R.string.buy);
    com.lannora.dictroid.manager.BuiltInDict[] products = com.lannora.dictroid.manager.BuiltInDict.defaultDicts();
    Set<com.lannora.dictroid.manager.BuiltInDict> purchasedProducts = searchContext.getSessionManager().getSettings().getPurchases();
    boolean[] purchased = new boolean[products.length];
    List<View> itemViews = new LinkedList<View>();

    final boolean showProUpgrade = !searchContext.isPro();
    if (showProUpgrade) itemViews.add(buildBuyItemView(R.drawable.app_icon,
        getString(R.string.upgrade_to_pro), null));

    final boolean showOCR = com.lannora.dictroid.util.AppUtils.getSdkLevel() >= 8;
    if (showOCR) itemViews.add(buildBuyItemView(R.drawable.ocr_app_icon,
        getString(R.string.hanping_chinese_camera), null));

    for (int i = 0; i < products.length; ++i) {
      com.lannora.dictroid.manager.BuiltInDict product = products[i];
      // A null purchase set counts every product as not purchased, and purchased[i] keeps the flag
      // for the click listener.
      purchased[i] = purchasedProducts != null && purchasedProducts.contains(product);
      itemViews.add(buildProductItemView(product, purchased[i]));
    }
    builder.setAdapter(new com.lannora.dictroid.ui.DisabledAwareAdapter(this, itemViews),
        new com.lannora.dictroid.ui.DialogChoiceListener(this, showProUpgrade, showOCR, products, purchased));
    builder.setNeutralButton(R.string.cancel, null);
    builder.create().show();
    return true;
  }

  private View buildProductItemView(com.lannora.dictroid.manager.BuiltInDict product, boolean purchased) {
    String iconStr = purchased ? getString(R.string.purchased) : null;
    return buildBuyItemView(product.getIconResId(), product.getDisplayName(),
        iconStr);
  }

  /**
   * Inflates one row without a parent. A non-null status text is shown with a trailing space, and
   * a null one hides the status view.
   */
  private View buildBuyItemView(int imageResId, String productName, String iconStr) {
    View view = getLayoutInflater().inflate(
        R.layout.buy_item_row, null);
    ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
    imageView.setImageResource(imageResId);
    TextView textView = (TextView) view.findViewById(R.id.item_name);
    textView.setText(productName);
    TextView iconTextView = (TextView) view.findViewById(R.id.item_status_text_view);
    if (iconStr == null) {
      iconTextView.setVisibility(View.GONE);
    } else {
      iconTextView.setText(iconStr + " ");
    }
    return view;
  }

  /**
   * Chooses one of three dialogs. An owned product gets an OK-only notice, a user who is not pro
   * is offered the upgrade, and a pro user gets a market button that runs SubjectRunnable for the
   * product. In the first two cases -1 is passed as the second button. Always returns true.
   */
  final boolean onProductClicked(com.lannora.dictroid.manager.BuiltInDict product, boolean purchased) {
    com.lannora.dictroid.ui.DialogHelper dialogHelper = new com.lannora.dictroid.ui.DialogHelper(this);
    CharSequence message = dialogHelper.formatText(product.getIabMessageResId());
    if (purchased) {
      dialogHelper.showTwoButtonDialog(product.getIconResId(),
          getString(R.string.already_purchased), message, R.string.ok,
          -1, null, null);
    } else if (!searchContext.getSessionManager().getAppConfig().isPro()) {
      dialogHelper.showTwoButtonDialog(product.getIconResId(), getString(R.string.pro_only),
          message, R.string.upgrade_to_pro, -1, new com.lannora.dictroid.ui.UpgradeDialogRunnable(this, dialogHelper),
          null);
    } else {
      dialogHelper.showTwoButtonDialog(product.getIconResId(),
          product.getDisplayName(), message, R.string.market, R.string.cancel,
          new com.lannora.dictroid.ui.SubjectRunnable(this, product), null);
    }
    return true;
  }

  /**
   * Does nothing before attachController. The hint is the controller's display title, which
   * changes with the current subject, so redisplayResults calls this again.
   */
  private void updateQueryHint() {
    if (queryEditText == null || searchContext == null) return;
    CharSequence queryHint = searchContext.getDisplayTitle();
    queryEditText.setHint(queryHint);
  }

  /**
   * Selects body child 1, the same pane that is shown when the query box is blank.
   */
  private void showBodyResults() {
    bodyFlipper.setDisplayedChild(1);
  }

  // Used by the listener classes of this package.
  static void lookupQueryKeyFor(SearchActivity activity, String queryKey) {
    activity.lookupQueryKey(queryKey);
  }

  /**
   * Loads a history entry by key and puts its text in the box, where the watcher submits it. A
   * null key or an unknown entry leaves the box unchanged, and the unknown entry is logged.
   */
  private void lookupQueryKey(String queryKey) {
    if (queryKey != null) {
      com.lannora.dictroid.query.TextQuery query = historyMgr.loadEntry(queryKey);
      if (query == null) Log.i(LOG_TAG, "Could not get query for key: " + queryKey);
      else {
        this.setQueryText(query.queryStr);
        hideKeyboard();
      }
    }
  }

  /**
   * Moves the cursor to the end of the new text. If that throws, the text is still set and the
   * failure is logged with the query.
   */
  private void setQueryText(CharSequence queryStr) {
    queryEditText.setText(queryStr);
    try {
      queryEditText.setSelection(queryEditText.getText().length());
    }
    catch (Exception e) {
      Map<String, String> extras = Collections.singletonMap("query", String.valueOf(queryStr));
      com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails("queryEditTextSelectionError", e, extras, this);
    }
  }

  /**
   * clearTextButton always gets the opposite of the others. With false, the input buttons are gone
   * and the clear button is visible; with true, the reverse. Null buttons are skipped.
   */
  private void setActionButtonsVisible(boolean visible) {
    if (ocrButton != null) ocrButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (handwritingButton != null)
      handwritingButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (imePickerButton != null)
      imePickerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (voiceButton != null) voiceButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (clearTextButton != null)
      clearTextButton.setVisibility(visible ? View.GONE : View.VISIBLE);
  }

  /**
   * Submits the controller's current query again through queryWith, so the keyboard is hidden once
   * non-empty results come back. With no current query, only the keyboard is hidden.
   */
  final void refreshResults() {
    com.lannora.dictroid.query.SubjectQuery query = searchContext.getCurrentQuery();
    hideKeyboard();
    if (query != null) {
      queryWith(query);
    }
  }

  /**
   * Gets the text of the query edit box, as interpreted by the search context.
   */
  private String getQueryText() {
    // Never returns null. A missing box or editable is logged and gives an empty string, so
    // callers can call equals and length on the result without checks.
    if (queryEditText == null) {
      com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails("queryEditTextNull", null, null, this);
      return "";
    }
    Editable editable = queryEditText.getEditableText();
    if (editable == null) {
      com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails("editableNull", null, null, this);
      return "";
    }
    String inputStr = editable.toString();
    if (inputStr == null) return "";

    // The controller turns the raw text into its interpreted query string. saveQueryState compares
    // this form, not the raw text, with previousQuery.
    return searchContext.lookupWord(inputStr);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Before attachController the default menu is used. After it, the menu is rebuilt on every
    // open, so the clear-history item is enabled or disabled from the history store's current
    // state.
    if (searchContext == null) return super.onPrepareOptionsMenu(menu);
    menu.clear();
    super.onPrepareOptionsMenu(menu);

    MenuItem clearHistoryMenuItem = menu.add(Menu.NONE, MENU_ITEM_CLEAR_HISTORY, 0,
        getString(R.string.clear_history_menu));
    clearHistoryMenuItem.setIcon(R.drawable.ic_menu_clear_history);
    if (historyMgr == null || historyMgr.isEmpty()) clearHistoryMenuItem.setEnabled(false);

    MenuItem settingsMenuItem = menu.add(Menu.NONE, MENU_ITEM_SETTINGS, 0,
        getString(R.string.settings_menu));
    settingsMenuItem.setIcon(android.R.drawable.ic_menu_preferences);

    MenuItem buyMenuItem = menu.add(Menu.NONE, MENU_ITEM_BUY, 0, getString(R.string.buy));
    buyMenuItem.setIcon(R.drawable.ic_menu_buy);

    MenuItem helpMenuItem = menu.add(Menu.NONE, MENU_ITEM_HELP, 0, getString(R.string.help));
    helpMenuItem.setIcon(android.R.drawable.ic_menu_help);

    MenuItem aboutMenuItem = menu.add(Menu.NONE, MENU_ITEM_ABOUT, 0,
        getString(R.string.about_menu));
    aboutMenuItem.setIcon(android.R.drawable.ic_menu_info_details);

    return true;
  }

  /**
   * Called after session changes. fromHistory runs the session's query again, otherwise the same
   * session is shown again, and a null session clears the list.
   */
  public void redisplayResults(boolean fromHistory) {
    updateQueryHint();
    com.lannora.dictroid.framework.QuerySession results = currentResults;
    if (results != null) {
      if (fromHistory) {
        queryWith(results.getQuery());
      } else if (results != null) {
        displayResults(results);
      }
    } else {
      clearResults();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Before attachController every item is reported as unhandled.
    super.onOptionsItemSelected(item);
    if (searchContext == null) return false;
    switch (item.getItemId()) {
      case MENU_ITEM_HELP:
        showDialog(HELP_DIALOG_ID);
        break;
      case MENU_ITEM_ABOUT:
        // AboutActivity gets its data through static fields, so they are set before startActivity.
        Intent intent = new Intent(this, AboutActivity.class);
        com.lannora.dictroid.manager.DictionaryManager manager = searchContext.getSessionManager().getSettings();
        AboutActivity.licenseEntries = manager.getSortedDictInfos();
        AboutActivity.purchasedProducts = manager.getPurchases();
        startActivity(intent);
        break;
      case MENU_ITEM_BUY:
        showBuyDialog();
        break;
      case MENU_ITEM_SETTINGS:
        // Settings open through the controller with ACTIVITY_REQUEST_GENERAL_SETTINGS, whose
        // result onActivityResult handles.
        searchContext.applyMode(ACTIVITY_REQUEST_GENERAL_SETTINGS);
        break;
      case MENU_ITEM_CLEAR_HISTORY:
        // History is cleared only after confirmation, in CloseRunnable.
        dialogHelper.showOkCancelDialog(getString(R.string.clear_history), R.string.ok, R.string.cancel, new com.lannora.dictroid.ui.CloseRunnable(this),
            null);
        break;
      default:
        return false;
    }
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (searchContext == null) {
      Log.i(LOG_TAG, "onActivityResult() called but searchContext null");
      return;
    }
    switch (requestCode) {
      case BROWSE_REQUEST_CODE:
        // BrowseActivity.sActive is a static flag that is used up here. If the current session
        // shows the starred list, the current query is cleared and the same query is posted to the
        // session manager's handler to run later.
        if (BrowseActivity.sActive) {
          BrowseActivity.sActive = false;
          com.lannora.dictroid.framework.QuerySession results = currentResults;
          if (results == null) break;
          com.lannora.dictroid.query.SubjectQuery query = results.getQuery();
          if (query instanceof com.lannora.dictroid.query.WordListQuery && ((com.lannora.dictroid.query.WordListQuery) query).isStarred()) {
            searchContext.setCurrentQuery(null);
            searchContext.getSessionManager().getHandler().post(new com.lannora.dictroid.ui.QueryRunnable(this,
                query));
          }
        }
        break;
      case ACTIVITY_REQUEST_GENERAL_SETTINGS:
        // Acts only when settings returned OK with somethingChanged set. Ads turned off in
        // settings hide the ad view for good; turning ads back on has no effect here.
        if (data != null && Activity.RESULT_OK == resultCode
            && data.getBooleanExtra("somethingChanged", false)) {
          if (!adsDisabled && SettingsActivity.isAdsDisabled(searchContext.getSessionManager().getAppConfig())) {
            adsDisabled = true;
            if (adView != null) adView.setVisibility(View.GONE);
          }
          searchContext.getSessionManager().refresh();
          // A theme change restarts the screen through the home intent and returns before
          // super.onActivityResult is called.
          if (data.getBooleanExtra("themeChanged", false)) {
            // restart so that the new theme is applied
            startActivity(com.lannora.dictroid.util.SubjectUriBuilder.createHomeIntent(this));
            finish();
            return;
          }
          // Handwriting mode resets the pad; otherwise the current session is shown again with the
          // refreshed settings.
          if (bodyFlipper.getDisplayedChild() == 2) handwritingView.reset(); else redisplayResults(false);
        }
        break;
      case ACTIVITY_REQUEST_VOICE_RECOG:
        if (resultCode == RESULT_OK) {
          // Voice and OCR results are read the same way: the first entry of EXTRA_RESULTS goes
          // into the box, and its watcher then searches it.
          ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          if (!matches.isEmpty()) {
            queryEditText.setText(matches.get(0));
          }
        }
        break;
      case ACTIVITY_REQUEST_OCR:
        if (resultCode == RESULT_OK) {
          ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          if (!matches.isEmpty()) {
            queryEditText.setText(matches.get(0));
          }
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Clears pendingClear, puts the app icon on both tab buttons, makes the list button unfocusable,
   * drops the session and adapter, and shows body child 1.
   */
  private void clearResults() {
    if (pendingClear) pendingClear = false;

    dictButton.setImageResource(R.drawable.app_icon);
    listButton.setFocusable(false);
    listButton.setImageResource(R.drawable.app_icon);
    setResults(null);
    showBodyResults();
  }

  /**
   * A null session clears the list. An exception from setResults is logged with the query and
   * time, and shown as an error row, and then the tab icon and header are not updated.
   */
  private void displayResults(com.lannora.dictroid.framework.QuerySession results) {
    if (results == null) {
      clearResults();
    } else {
      try {
        setResults(results);
      }
      catch (Exception e) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("query", String.valueOf(results.getQuery()));
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails("displayResultsError", e, map, this);
        showQueryError(results.getQuery(), e);
        return;
      }
      updateTabIcon(results);
      updateHeaderTitle(results);

      // Each new result set starts at the top of the list.
      resultsListView.setSelection(0);

      // The keyboard is hidden only for results requested through queryWith, and only when they
      // are not empty.
      if (showingSearchResults && !results.isEmpty()) hideKeyboard();
    }
  }

  /**
   * Update the tab icon, based on the language of the subject.
   */
  private void updateTabIcon(com.lannora.dictroid.framework.QuerySession results) {
    // Only when isNightMode() is true. The icon goes to the button of the active tab: dictButton
    // on the search tab, listButton otherwise. A null subject or an id that is not positive falls
    // back to the app icon.
    if (searchContext.getSessionManager().isNightMode()) {
      ImageButton activeTabButton;
      if (quicksView.getCurrentTab() == com.lannora.dictroid.ui.QuicksTab.SEARCH) activeTabButton = dictButton;
      else activeTabButton = listButton;
      activeTabButton.setFocusable(false);
      AbstractSubject subject = results.getResult().getResults().getSubject();
      int drawable = subject == null ? R.drawable.app_icon : com.lannora.dictroid.framework.ServiceBinder.getLangDrawable(subject.getSubjectCode());
      if (drawable <= 0) drawable = R.drawable.app_icon;
      activeTabButton.setImageResource(drawable);
    }
  }

  /**
   * The language label appears only when the session can cycle languages and its plan has a
   * language. History gets the session's text query only when the results are not empty.
   */
  private void updateHeaderTitle(com.lannora.dictroid.framework.QuerySession results) {
    if (results.canCycleLang()) {
      com.lannora.dictroid.results.SearchResultSource plan = results.getPlan();
      com.lannora.dictroid.audio.Language lang = plan == null ? null : plan.getLanguage();
      if (lang == null) {
        langTextView.setVisibility(View.GONE);
      } else {
        langTextView.setText(lang.getLowerName());
        langTextView.setVisibility(View.VISIBLE);
      }
    } else {
      langTextView.setVisibility(View.GONE);
    }

    com.lannora.dictroid.query.SubjectQuery query = results.getLang().getQuery();
    if (query instanceof com.lannora.dictroid.query.TextQuery) {
      // History is updated only for text queries whose results are not empty.
      if (!results.isEmpty()) {
        historyMgr.addEntry((com.lannora.dictroid.query.TextQuery) query, false);
      }
    }
  }

  /**
   * Only the exception is shown; the query argument is not used for the message.
   */
  private void showQueryError(com.lannora.dictroid.query.SubjectQuery query, Exception t) {
    showErrorMessage(t);
  }

  /**
   * Shows the message of the exception, or a generic text if it has none.
   */
  private void showErrorMessage(Exception t) {
    // A null exception or an empty message shows the "unknown" string, so the error row is never
    // blank.
    String errorText = t == null ? null : t.getMessage();
    if (TextUtils.isEmpty(errorText)) errorText = getString(R.string.unknown);
    showErrorText(errorText);
  }

  private void showErrorText(String errorText) {
    showHeaderMessage(getString(R.string.error_X, errorText));
  }

  /**
   * Shows the message as the only item of the results list.
   */
  private void showHeaderMessage(String message) {
    // The message row is inflated without a parent and becomes the only item of the list, which
    // also switches the body to child 0.
    TextView header = (TextView) getLayoutInflater().inflate(R.layout.results_list_header, null);
    header.setText(message);
    setResultsAdapter(null, new com.lannora.dictroid.util.SingleViewAdapter(header));
  }

  private void setResultsAdapter(com.lannora.dictroid.framework.QuerySession results, ListAdapter adapter) {
    // only show the results list pane if there is actually something to show
    if (adapter != null) bodyFlipper.setDisplayedChild(0);

    // Fast scroll is on only for more than 100 rows, so 100 rows means off and 101 means on.
    // onResultsUpdated turns it on later when a growing list passes 100. A null adapter leaves the
    // body pane as it was.
    resultsListView.setFastScrollEnabled(adapter == null || adapter.getCount() <= 100 ? false
        : true);
    resultsListView.setAdapter(adapter);
  }

  /**
   * Before attachController this only logs. After it, the session is stored and its result becomes
   * the list adapter; a null session sets a null adapter.
   */
  private void setResults(com.lannora.dictroid.framework.QuerySession results) {
    if (bodyFlipper == null) com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails(
        "setQueryResultsButNotYetInitialized", null,
        Collections.singletonMap("results", String.valueOf(results)), this);
    else {
      currentResults = results;
      if (results == null) setResultsAdapter(null, null);
      else setResultsAdapter(results, results.getResult());
    }
  }

  /**
   * Marks the results as requested here, so displayResults hides the keyboard once they are not
   * empty.
   */
  private void queryWith(com.lannora.dictroid.query.SubjectQuery query) {
    showingSearchResults = true;
    searchContext.setCurrentQuery(query);
  }

  /**
   * Submits previousQuery as a plain TextQuery. showingSearchResults is set to false so the
   * keyboard stays up while the user types. A blank previousQuery submits nothing.
   */
  private void searchTypedText() {
    if (!StringUtils.isBlank(previousQuery)) {
      showingSearchResults = false;
      com.lannora.dictroid.query.TextQuery query = new com.lannora.dictroid.query.TextQuery(previousQuery);
      searchContext.setCurrentQuery(query);
    }
  }

  static void openStarredOrListFor(SearchActivity activity, com.lannora.dictroid.query.WordListDescriptor wordList) {
    activity.openStarredOrList(wordList);
  }

  /**
   * Begin a results-list search for starred words or a word list.
   */
  private void openStarredOrList(com.lannora.dictroid.query.WordListDescriptor wordList) {
    // The quicks header is shown with a starred or lists icon drawn at three quarters of its size,
    // so a 48×48 icon is drawn at 36×36.
    if (headerFlipper.getDisplayedChild() != 1) headerFlipper.setDisplayedChild(1);
    int iconId = com.lannora.dictroid.util.FragmentType.STARRED == wordList.type ? R.drawable.ic_tab_starred_dark
        : R.drawable.ic_tab_lists_dark;
    Drawable drawable = getResources().getDrawable(iconId);
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 3 / 4,
        drawable.getIntrinsicHeight() * 3 / 4);
    quicksSearchText.setCompoundDrawables(drawable, null, null, null);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // A list without a key gets no icon padding; otherwise the padding is 5 dp, so density 1.5
    // gives (int) 7.5 = 7 px.
    if (wordList.key == null) {
      quicksSearchText.setCompoundDrawablePadding(0);
    } else quicksSearchText.setCompoundDrawablePadding((int) (metrics.density * 5.0F));

    quicksSearchText.setText(wordList.key);

    com.lannora.dictroid.query.WordListQuery query = new com.lannora.dictroid.query.WordListQuery(wordList);
    // The list is cleared and the results pane is forced before the query is sent. The current
    // query is cleared first and the word list query is then submitted through queryWith.
    clearResults();
    bodyFlipper.setDisplayedChild(0);
    searchContext.setCurrentQuery(null);
    queryWith(query);

    // Using up the browse flag here means a later browse result does not re-run the starred query
    // in onActivityResult.
    if (BrowseActivity.sActive) {
      BrowseActivity.sActive = false;
    }
  }

  static void setSearchTabFor(SearchActivity activity, com.lannora.dictroid.ui.QuicksTab tab) {
    activity.setSearchTab(tab);
  }

  /**
   * On the search tab the query header comes back and focus is posted when in touch mode. The
   * starred tab enables listButton only when isNightMode() is true and takes its icon from
   * starredMgr. The lists tab keeps listButton disabled with the zh icon. The keyboard is hidden
   * in every case.
   */
  private void setSearchTab(com.lannora.dictroid.ui.QuicksTab tab) {
    hideKeyboard();
    if (com.lannora.dictroid.ui.QuicksTab.SEARCH == tab) {
      if (quicksView.isInTouchMode()) {
        handler.post(new com.lannora.dictroid.ui.FocusRunnable(this));
      }
      headerFlipper.setDisplayedChild(0);
    } else {
      if (headerFlipper.getDisplayedChild() != 1) headerFlipper.setDisplayedChild(1);

      int titleId;
      int iconId;
      boolean enabled;
      if (com.lannora.dictroid.ui.QuicksTab.STARRED == quicksView.getCurrentTab()) {
        enabled = searchContext.getSessionManager().isNightMode();
        if (enabled) {
          com.lannora.dictroid.util.EmberPreferences prefs = getPrefs();
          // The toast that explains the language icon is shown once for this preferences store,
          // because the flag is committed before it appears.
          if (!prefs.getBoolean(PREF_STARRED_LIST_LANG_ICON_EXPLANATION_SHOWN, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_STARRED_LIST_LANG_ICON_EXPLANATION_SHOWN, true);
            editor.commit();
            searchContext.getSessionManager().getAppConfig().showToastRes(R.string.starred_list_lang_icon_explanation, new Object[0]);
          }
        }
        // If starredMgr is still null, the zh icon is used.
        iconId = starredMgr != null ? com.lannora.dictroid.framework.ServiceBinder.getLangDrawable(starredMgr.getLanguage())
            : R.drawable.lang_zh;
        titleId = R.string.starred_tags;
      } else {
        enabled = false;
        iconId = R.drawable.lang_zh;
        titleId = R.string.predefined_lists;
      }
      listButton.setFocusable(enabled);
      listButton.setImageResource(iconId);
      quicksSearchText.setText(titleId);
      quicksSearchText.setCompoundDrawables(null, null, null, null);
      quicksSearchText.setCompoundDrawablePadding(0);
    }
  }

  static void showKeyboardFor(SearchActivity activity, boolean userInitiated) {
    activity.showKeyboard(userInitiated);
  }

  /**
   * A user request passes flags 0, an explicit show; any other call passes SHOW_IMPLICIT. Nothing
   * happens without an input method service.
   */
  private void showKeyboard(boolean userInitiated) {
    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (inputManager != null) {
      queryEditText.requestFocus();
      boolean success = inputManager.showSoftInput(queryEditText,
          userInitiated ? 0 : InputMethodManager.SHOW_IMPLICIT);
      Log.d(LOG_TAG, "showSoftInput(explicit: " + userInitiated + "): " + success);
    }
  }

  /**
   * This also sets the query text to its interpreted form.
   */
  final void hideKeyboard() {
    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (inputManager != null) {
      // The text is replaced by its interpreted form, keeping the selection state, before the
      // keyboard is hidden. This runs only when an input method service exists.
      queryEditText.setTextKeepState(getQueryText());
      boolean success = inputManager.hideSoftInputFromWindow(queryEditText.getWindowToken(), 0);
      Log.d(LOG_TAG, "hideSoftInput: " + success);
    }
  }

  /**
   * If the source is still loading and has no rows, a flag is set so that onResultsUpdated
   * refreshes the tab icon and header once rows arrive or loading ends.
   */
  public void showNewResults(com.lannora.dictroid.framework.QuerySession results) {
    com.lannora.dictroid.results.ResultSource source = results.getResult().getResults();
    // nothing found yet, so refresh the icons once results arrive
    if (!source.isFinished() && source.getCount() == 0) appSubjectPromptNeeded = true;
    displayResults(results);
  }

  /**
   * The deferred refresh runs once, as soon as the source has any row or is finished. Fast scroll
   * is then turned on after the list passes 100 rows.
   */
  public void onResultsUpdated(com.lannora.dictroid.framework.QuerySession results) {
    if (appSubjectPromptNeeded) {
      com.lannora.dictroid.results.ResultSource source = results.getResult().getResults();
      if (source.getCount() > 0 || source.isFinished()) {
        appSubjectPromptNeeded = false;
        updateTabIcon(results);
        updateHeaderTitle(results);

        // Prompts only when the session can reset and its results come from a subject other than
        // the session's current subject. A text query must be longer than 4 characters, so "abcd"
        // gives no prompt and "abcde" can. The preference must not be set and the user must not
        // have been prompted before.
        if (results.canReset() && source.getSubject() != searchContext.getSessionManager().getCurrentSubject()) {
          com.lannora.dictroid.query.SubjectQuery query = results.getQuery();
          // short text queries don't trigger the prompt, and it is only shown once
          if ((!(query instanceof com.lannora.dictroid.query.TextQuery)
              || ((com.lannora.dictroid.query.TextQuery) query).queryStr.length() > 4)
              && !searchContext.prefs.contains(PREF_APP_SUBJECT_RESULTS)
              && !searchContext.prefs.getBoolean(
                  PREF_ALREADY_PROMPTED_USER_ABOUT_APP_SUBJECT_RESULTS_PREF, false)) {
            // The prompted flag is committed before the dialog is shown, so the prompt appears at
            // most once.
            SharedPreferences.Editor editor = searchContext.prefs.edit();
            editor.putBoolean(PREF_ALREADY_PROMPTED_USER_ABOUT_APP_SUBJECT_RESULTS_PREF,
                true);
            editor.commit();
            new com.lannora.dictroid.ui.DialogHelper(this).showMessageDialog(
                getString(R.string.prefer_chinese_results_prompt), null, false);
          }
        }
      }
    }

    // The list may grow after setResultsAdapter has set fast scroll, so it is turned on here once
    // the count passes 100; it is never turned off here.
    if (resultsListView != null && resultsListView.getCount() > 100
        && !resultsListView.isFastScrollEnabled()) {
      resultsListView.setFastScrollEnabled(true);
    }
  }

  /**
   * The error is always shown in the list. A SQLite corruption error for a known dictionary also
   * opens a dialog that names its data file.
   */
  public void onQueryError(com.lannora.dictroid.query.SubjectQuery query, com.lannora.dictroid.manager.DictContainer dictionary, Exception e) {
    showQueryError(query, e);
    if (com.lannora.dictroid.util.SqliteDbUtils.isCorruptionError(e) && dictionary != null) {
      File file = com.lannora.dictroid.manager.DictUtils.getDataFile(dictionary);
      dialogHelper.showDatabaseErrorDialog(e, file);
    }
  }

  /**
   * Runs on text changes. It compares the interpreted text with previousQuery, so repeated
   * notifications for the same text do nothing. Before attachController it returns at once.
   */
  final void saveQueryState() {
    if (bodyFlipper == null) return;

    String queryStr = getQueryText();
    // The first blank text is only recorded and triggers no reset. previousQuery is updated before
    // any branch, so a later notification with the same text returns early.
    if (queryStr.equals(previousQuery)) return;
    if (previousQuery == null && StringUtils.isBlank(queryStr)) {
      // ignore the initial empty query
      previousQuery = queryStr;
      return;
    }

    previousQuery = queryStr;

    // Blank interpreted text with non-blank raw text is logged and nothing else happens. A truly
    // empty box shows the input buttons while handwriting is active, and otherwise resets the
    // search with the keyboard shown.
    if (StringUtils.isBlank(queryStr)) {
      String rawString = String.valueOf(queryEditText.getText());

      if (rawString != null && !"".equals(rawString.trim())) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("rawText", rawString);
        map.put("queryStr", queryStr);
        com.lannora.dictroid.util.ErrorReporter.logEventWithContext("queryTextDiscrepency", map, this);
      } else if (bodyFlipper.getDisplayedChild() == 2)
        setActionButtonsVisible(true);
      else resetSearch(true);
    } else {
      // With text in the box, the input buttons are swapped for the clear button. Handwriting mode
      // then stops here and the pad keeps its state.
      setActionButtonsVisible(false);
      if (bodyFlipper.getDisplayedChild() == 2) // handwriting view
      return;
      // The search runs only while the dictionary settings are open; otherwise a please-wait toast
      // is shown and the text is not searched.
      if (searchContext.getSessionManager().getSettings().isOpen()) searchTypedText();
      else searchContext.getSessionManager().getAppConfig().showToastRes(R.string.please_wait, new Object[0]);
    }
  }

  /**
   * The keyboard is hidden before the pad is shown, and then body child 2 is selected.
   */
  final void prepareHandwriting() {
    hideKeyboard();
    handwritingView.show();
    bodyFlipper.setDisplayedChild(2);
  }

  final void restoreQuery() {
    handwritingView.dismiss();

    String queryText = getQueryText();
    if (StringUtils.isBlank(queryText)) bodyFlipper.setDisplayedChild(1);
    else {
      bodyFlipper.setDisplayedChild(0);
      // Setting previousQuery to "" means the following setText counts as a change, so the watcher
      // submits the text again even though it is the same.
      previousQuery = "";
      queryEditText.setText(queryText);
      queryEditText.setSelection(queryText.length());
    }
    handwritingView.reset();
  }

  /**
   * Before attachController the default handling is used. Key repeats are ignored for both search
   * and back.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (searchContext == null) return super.onKeyDown(keyCode, event);

    // The search key always brings up the keyboard as an explicit request.
    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
      if (queryEditText == null) return super.onKeyDown(keyCode, event);
      showKeyboard(true);
      return true;
    }

    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      // Back is handled in this order: close the handwriting pad, leave the quicks header, clear a
      // non-empty query, and otherwise leave it to the default handling.
      if (handwritingView != null && handwritingView.isShown()) {
        restoreQuery();
        return true;
      }

      // Inside the quicks header, a word list query is cleared and the user returns to the starred
      // or lists tab it came from; otherwise the close button is clicked.
      if (bodyFlipper != null && headerFlipper.getDisplayedChild() == 1) {
        com.lannora.dictroid.query.SubjectQuery query = searchContext.getCurrentQuery();
        if (query instanceof com.lannora.dictroid.query.WordListQuery) {
          searchContext.setCurrentQuery(null);
          clearResults();
          if (((com.lannora.dictroid.query.WordListQuery) query).wordList.type == com.lannora.dictroid.util.FragmentType.STARRED) setSearchTab(com.lannora.dictroid.ui.QuicksTab.STARRED);
          else setSearchTab(com.lannora.dictroid.ui.QuicksTab.LISTS);
        } else {
          quicksCloseButton.performClick();
        }
        return true;
      }
      // A non-empty query is saved Uri-encoded with the time, so attachController can restore it
      // within a minute. resetSearch(false) keeps that saved entry.
      if (!getQueryText().equals("")) {
        // remember the query so that it can be restored shortly afterwards
        SharedPreferences.Editor edit = searchContext.prefs.edit();
        edit.putString(PREF_ON_BACK_QUERY_STRING, Uri.encode(getQueryText()));
        edit.putLong(PREF_ON_BACK_TIME_MILLIS, System.currentTimeMillis());
        edit.commit();
        resetSearch(false);
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  static void resetSearchFor(SearchActivity activity, boolean startLoading) {
    activity.resetSearch(startLoading);
  }

  /**
   * Clears the query, results and header. startLoading true also removes the saved back-press
   * query and shows the keyboard explicitly. A back press passes false, so the saved query and the
   * hidden keyboard both stay.
   */
  private void resetSearch(boolean startLoading) {
    searchContext.setCurrentQuery(null);
    headerFlipper.setDisplayedChild(0);
    // previousQuery is set to "" before the box is cleared, so when the interpreted empty text is
    // "" the watcher's saveQueryState sees no change and does not reset again.
    previousQuery = "";
    queryEditText.setText("");
    if (startLoading) {
      // clear saved query
      SharedPreferences.Editor editor = searchContext.prefs.edit();
      editor.remove(PREF_ON_BACK_QUERY_STRING);
      editor.commit();
    }
    searchContext.setCurrentQuery(null);
    clearResults();
    langTextView.setVisibility(View.GONE);
    setActionButtonsVisible(true);

    if (startLoading) showKeyboard(startLoading);
    historyMgr.addEntry(null, true);
  }

  final void switchToSearchTab() {
    headerFlipper.setDisplayedChild(0);
    quicksView.setCurrentTab(com.lannora.dictroid.ui.QuicksTab.SEARCH);
    searchContext.setCurrentQuery(null);
    clearResults();
    showKeyboard(true);
  }

  /**
   * The web search language model is requested, and the result arrives in onActivityResult under
   * ACTIVITY_REQUEST_VOICE_RECOG.
   */
  final void startVoiceRecognition() {
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
    startActivityForResult(intent, ACTIVITY_REQUEST_VOICE_RECOG);
  }

  /**
   * Without an app that handles the image-text action, the failure is logged and nothing else
   * happens.
   */
  final void startOcrRecognition() {
    try {
      Intent intent = new Intent("android.intent.action.RECOGNIZE_IMAGE_TEXT");
      startActivityForResult(intent, ACTIVITY_REQUEST_OCR);
    }
    catch (ActivityNotFoundException e) {
      Log.e(LOG_TAG, "Could not start OCR activity", e);
    }
  }

  /**
   * Checks run in order: the sticky flag, ads disabled in settings, a network connection, the
   * one-time creation of the ad view, and the 30-second gap. The first two mark ads disabled for
   * good.
   */
  private void loadAds() {
    if (adsDisabled) return;
    if (SettingsActivity.isAdsDisabled(searchContext.getSessionManager().getAppConfig())) {
      adsDisabled = true;
      return;
    }
    if (!com.lannora.dictroid.util.AppUtils.isNetworkConnected(this)) return;
    if (adView == null) {
      // Below SDK level 9 the WebView database is probed by reflection through its
      // getCacheTotalSize method before the ad view is created. A null instance or any throwable
      // disables ads for good.
      if (com.lannora.dictroid.util.AppUtils.getSdkLevel() < 9) {
        try {
          // probe the WebView database through reflection before showing ads
          WebViewDatabase webviewdatabase = WebViewDatabase.getInstance(this);
          if (webviewdatabase == null) {
            adsDisabled = true;
            com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails("webViewDbNull", null, null, this);
            return;
          }
          Method cacheSizeMethod = WebViewDatabase.class.getDeclaredMethod("getCacheTotalSize");
          cacheSizeMethod.setAccessible(true);
          cacheSizeMethod.invoke(webviewdatabase);
        }
        catch (Throwable t) {
          adsDisabled = true;
          com.lannora.dictroid.util.ErrorReporter.logErrorWithDetails("webViewDbNPECheckError", t, null, this);
          return;
        }
      }
      ViewStub adViewStub = (ViewStub) findViewById(R.id.adViewStub);
      adView = (AdView) adViewStub.inflate();
      adView.setAdListener(new com.lannora.dictroid.ui.AdListener(this));
    }
    // at most one ad request every 30 seconds
    if ((System.currentTimeMillis() - lastAdRequestMillis) < 30 * 1000L) return;
    // Requests are at least 30 s apart: with the last one at t, a call at t+20 s is skipped and
    // one at t+31 s is sent.
    lastAdRequestMillis = System.currentTimeMillis();
    AdRequest adRequest = new AdRequest();
    adView.loadAd(adRequest);
  }

  /**
   * Uses only a non-blank TextQuery parsed from the intent's data URI. No intent, no data, another
   * query type, blank text or a parse failure returns false. Before attachController it logs and
   * returns false.
   */
  private boolean handleIntentQuery(Intent intent) {
    if (intent == null) { return false; }
    if (queryEditText == null) {
      com.lannora.dictroid.util.ErrorReporter.logError("queryEditTextNotReady", null, this);
      return false;
    }
    Uri queryUri = intent.getData();
    if (queryUri == null) { return false; }
    try {
      com.lannora.dictroid.query.SubjectQuery query = com.lannora.dictroid.util.UriParser.parseQuery(queryUri);
      if (!(query instanceof com.lannora.dictroid.query.TextQuery)) { return false; }

      com.lannora.dictroid.query.TextQuery textQuery = (com.lannora.dictroid.query.TextQuery) query;
      if (StringUtils.isBlank(textQuery.queryStr)) { return false; }
      // The box is filled first, and its watcher submits the plain text. The intent's query is
      // submitted after it, so the one that runs keeps the intent's filter and subject.
      queryEditText.setText(textQuery.queryStr);
      searchContext.setCurrentQuery(textQuery);
      // setIntent stores the intent, so getIntent returns it on later calls.
      setIntent(intent);
      Log.i(LOG_TAG, "Using query: " + query);
      return true;
    }
    catch (Exception e) {
      Log.e(LOG_TAG, "Invalid queryUri: " + queryUri);
      return false;
    }
  }

  /**
   * Checks for a downgrade. AppController also runs it, as a queued Callback, when pro is disabled.
   */
  @Override
  public void execute() {
    // Only pro builds that can open the market show the upgrade dialog; otherwise nothing happens.
    if (com.lannora.dictroid.util.AppUtils.isProBuild(this)
        && com.lannora.dictroid.util.MarketManager.getInstance(this).canOpenMarket(true)) {
      dialogHelper.showUpgradeDialog(R.string.upgrade_to_pro,
          R.string.downgraded_to_lite);
    }
  }

  /**
   * For the query box, a custom search submenu is put before the existing items, which are removed
   * and added again after it. Texts whose interpreted form is longer than 18 characters, or that
   * sanitize to blank, keep the default menu.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    if (v == queryEditText) {
      String queryStr = getQueryText();
      // don't do this for very long texts
      if (queryStr.length() > 18) return;
      String textToMatch = com.lannora.dictroid.audio.MatchMode.sanitize(queryStr);
      if (!StringUtils.isBlank(textToMatch)) {
        // the existing items are removed and added again after the custom search items
        MenuItem[] items = new MenuItem[menu.size()];
        // The items are copied into an array first, because removing them while reading by index
        // would skip entries.
        for (int i = 0; i < menu.size(); i++) {
          items[i] = menu.getItem(i);
        }
        for (MenuItem item : items)
          menu.removeItem(item.getItemId());

        // The language comes, in order, from the filter of the shown text query, then from the
        // controller's current text query, then from the text itself: hanzi means Chinese, pinyin
        // syllables mean the default language, then a dictionary found for the text, and otherwise
        // English.
        com.lannora.dictroid.audio.Language contextLang = null;
        {
          com.lannora.dictroid.framework.QuerySession results = currentResults;
          if (results != null && results.getResult().getResults() != null) {
            com.lannora.dictroid.query.SubjectQuery query = results.getQuery();
            if (query instanceof com.lannora.dictroid.query.TextQuery) {
              contextLang = ((com.lannora.dictroid.query.TextQuery) query).filter;
            }
          }
        }

        if (contextLang == null) {
          com.lannora.dictroid.query.SubjectQuery query = searchContext.getCurrentQuery();
          if (query instanceof com.lannora.dictroid.query.TextQuery) {
            contextLang = ((com.lannora.dictroid.query.TextQuery) query).filter;
          }
        }
        if (contextLang == null) {
          if (com.lannora.dictroid.audio.HanziUtil.containsHanzi(textToMatch)) contextLang = com.lannora.dictroid.audio.Languages.CHINESE;
          else if (com.lannora.dictroid.audio.PinyinUtils.hasSyllableMatch(textToMatch, true)) contextLang = com.lannora.dictroid.audio.Languages.DEFAULT_LANG;
          else {
            com.lannora.dictroid.manager.DictContainer dict = searchContext.getSessionManager()
                .getSettings().findDictByQuery(textToMatch);
            contextLang = dict == null ? null : dict.getSpec().getDatabaseHelper().getSpec();
            if (contextLang == null) contextLang = com.lannora.dictroid.audio.Languages.ENGLISH;
          }
        }

        // The submenu and all its items use CUSTOM_SEARCH_MENU_ID as their group, which is how
        // onContextItemSelected recognizes them.
        SubMenu submenu = menu.addSubMenu(0, CUSTOM_SEARCH_MENU_ID, 0,
            R.string.custom_search);
        Set<String> alreadyAdded = new HashSet<String>();

        // A plain query comes first as the sanitized text itself. The suffix, infix and spread
        // forms follow only when the language's normalized query is not blank.
        if (com.lannora.dictroid.audio.MatchMode.isPlainQuery(queryStr)) {
          alreadyAdded.add(queryStr);
          submenu.add(CUSTOM_SEARCH_MENU_ID, Menu.NONE, 0, textToMatch);
        }
        com.lannora.dictroid.audio.Query query = contextLang.createQuery(textToMatch);
        if (!"".equals(query.normalizedStr.trim())) {
          addSubMenuItem(submenu, query, com.lannora.dictroid.audio.MatchMode.SUFFIX, alreadyAdded);
          addSubMenuItem(submenu, query, com.lannora.dictroid.audio.MatchMode.INFIX, alreadyAdded);
          addSubMenuItem(submenu, query, com.lannora.dictroid.audio.MatchMode.SPREAD, alreadyAdded);
        }

        // replace the menu items that were originally there
        for (MenuItem item : items) {
          // Each original item is added again with its group, id, order and title, and given a
          // MenuItemClickListener for this activity.
          MenuItem newItem = menu.add(item.getGroupId(), item.getItemId(),
              item.getOrder(), item.getTitle());
          newItem.setOnMenuItemClickListener(new com.lannora.dictroid.ui.MenuItemClickListener(this));
        }
      }
    }
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  /**
   * Adds one match-mode form of the query. It returns false without adding anything when that
   * normalized string is already in the set, so duplicate forms appear only once.
   */
  private boolean addSubMenuItem(SubMenu submenu, com.lannora.dictroid.audio.Query query,
      com.lannora.dictroid.audio.MatchMode mode, Set<String> set) {
    String normalizedStr = query.lang.normalize(query.normalizedStr, false, mode, true);
    if (!set.contains(normalizedStr)) {
      set.add(normalizedStr);
      submenu.add(CUSTOM_SEARCH_MENU_ID, Menu.NONE, 0, normalizedStr);
      return true;
    }
    return false;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Choosing a custom search item puts its title in the box with the cursor at the end, and the
    // watcher then searches it.
    if (item.getGroupId() == CUSTOM_SEARCH_MENU_ID) {
      this.setQueryText(item.getTitle());
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Only the help dialog is built here; any other id throws IllegalStateException.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    if (dialogHelper == null)
      dialogHelper = new com.lannora.dictroid.ui.DialogHelper(this);
    switch (id) {
      case HELP_DIALOG_ID:
        return dialogHelper.createDialog(R.string.help,
            getString(R.string.help_msg), R.string.website,
            R.string.help_url);
      default:
        throw new IllegalStateException("Unknown dialogId: " + id);
    }
  }

  /**
   * Package-level entry point so listener classes can unwrap the list's adapter.
   */
  static com.lannora.dictroid.render.ResultsAdapter getResultsAdapterFor(ListAdapter adapter) {
    return findResultsListAdapter(adapter);
  }

  /**
   * Unwraps wrapper adapters until the results adapter is found.
   */
  private static com.lannora.dictroid.render.ResultsAdapter findResultsListAdapter(ListAdapter adapter) {
    // Follows CombinedListAdapter.resultsAdapter recursively. Any other adapter type, such as the
    // single-message adapter used for errors, gives null.
    if (adapter == null) return null;
    if (adapter instanceof com.lannora.dictroid.render.ResultsAdapter) {
      return (com.lannora.dictroid.render.ResultsAdapter) adapter;
    }
    if (adapter instanceof com.lannora.dictroid.util.CombinedListAdapter) {
      ListAdapter parentAdapter = ((com.lannora.dictroid.util.CombinedListAdapter) adapter).resultsAdapter;
      return findResultsListAdapter(parentAdapter);
    }
    return null;
  }

  @Override
  public boolean isTrialExpired() {
    return pendingClear;
  }

  /**
   * True if the last item of incomplete results is visible. ResultsListAdapter reads it through
   * LicenseStatus and still updates the list when it is true.
   */
  @Override
  public boolean isPurchased() {
    // Unwraps the adapter the same way as findResultsListAdapter, but in a loop. Finished results
    // give false. The count comes from the outer adapter, so wrapper rows count too: with 21 rows
    // and last visible position 20 the result is true, and at 19 it is false.
    if (resultsListView == null) return false;
    ListAdapter adapter = resultsListView.getAdapter();
    if (adapter == null) return false;
    ListAdapter current = adapter;
    while (!(current instanceof com.lannora.dictroid.render.ResultsAdapter)) {
      if (!(current instanceof com.lannora.dictroid.util.CombinedListAdapter)) return false;
      current = ((com.lannora.dictroid.util.CombinedListAdapter) current).resultsAdapter;
    }
    if (((com.lannora.dictroid.render.ResultsAdapter) current).getResults().isFinished()) return false;
    int lastVisiblePosition = resultsListView.getLastVisiblePosition();
    return adapter.getCount() - 1 <= lastVisiblePosition;
  }

  /**
   * Returns the app-wide preferences instance, which stores the one-time flags for the uninstall
   * checks and the starred icon toast.
   */
  final com.lannora.dictroid.util.EmberPreferences getPrefs() {
    return com.lannora.dictroid.util.EmberPreferences.getInstance(this);
  }

  /**
   * Written together by a back press that had text, and read in attachController when the box is
   * empty. The string is Uri-encoded, and the time sets the one-minute window.
   */
  private static final String PREF_ON_BACK_QUERY_STRING = "#onBackQueryString";

  private static final String PREF_ON_BACK_TIME_MILLIS = "#onBackTimeMillis";

  private static final String PREF_DEFAULT_STARRED_LIST_SUBJECT = "#defaultStarredListSubject";

  /**
   * Only its presence is checked, and once it is set onResultsUpdated never shows the results
   * prompt.
   */
  private static final String PREF_APP_SUBJECT_RESULTS = "prefAppSubjectResults";

  private static final String PREF_ALREADY_PROMPTED_USER_ABOUT_APP_SUBJECT_RESULTS_PREF = "alreadyPromptedUserAboutAppSubjectResultsPref";

  /**
   * Item ids for the options menu built in onPrepareOptionsMenu and handled in
   * onOptionsItemSelected.
   */
  private static final int MENU_ITEM_HELP = 2;

  private static final int MENU_ITEM_ABOUT = 3;

  private static final int MENU_ITEM_BUY = 4;

  private static final int MENU_ITEM_SETTINGS = 5;

  private static final int MENU_ITEM_CLEAR_HISTORY = 6;

  /**
   * Group id shared by the custom search submenu and its items in the query box's context menu.
   */
  private static final int CUSTOM_SEARCH_MENU_ID = 101;

  private static final int HELP_DIALOG_ID = 1;

  /**
   * Package-visible request code for the browse screen, handled in onActivityResult. It shares the
   * value 1 with HELP_DIALOG_ID, but request codes and dialog ids are kept separately.
   */
  static final int BROWSE_REQUEST_CODE = 1;

  private static final int ACTIVITY_REQUEST_GENERAL_SETTINGS = 3;

  /**
   * Request code for the {@link RecognizerIntent} activity.
   */
  private static final int ACTIVITY_REQUEST_VOICE_RECOG = 4;

  /**
   * Request code whose result is read the same way as the voice result.
   */
  private static final int ACTIVITY_REQUEST_OCR = 5;

  /**
   * Set after the first check in pro builds, whether or not the free package was found.
   */
  static final String PREF_UNINSTALL_FREE_APP_CHECKED = "#uninstallFreeAppChecked";

  /**
   * Flag value for the uninstall data package check.
   */
  static final String PREF_UNINSTALL_DATA_APP_CHECKED = "#uninstallDataAppChecked";

  /**
   * Once set, setSearchTab no longer shows the toast that explains the starred language icon.
   */
  static final String PREF_STARRED_LIST_LANG_ICON_EXPLANATION_SHOWN = "starredListLangIconExplanationShown";

}
