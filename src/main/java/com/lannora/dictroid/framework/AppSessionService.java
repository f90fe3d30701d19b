/*
 * An Android service that holds one dictionary session: a lifecycle state machine guarded by
 * stateLock, the subjects (one per language), and an in-memory SQLite database with dictionary and
 * word-list files attached to it. Binding calls startSetup, which moves the state to SET_UP and
 * opens the dictionary manager on a background thread; onDestroy calls tearDown, which releases
 * subjects, detaches databases and returns the state to DORMANT. Every state change goes through
 * transition, which updates statusMessage and synchronously notifies the weakly held
 * StatusListeners. Activities get query result sources and list adapters from createPresenter and
 * createSearchPresenter.
 */
package com.lannora.dictroid.framework;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.manager.DictionaryManager;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.query.WordListQuery;
import com.lannora.dictroid.queryplan.PlanQuery;
import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.queryplan.SingleQuery;
import com.lannora.dictroid.render.HighlightingAdapter;
import com.lannora.dictroid.render.ResultsAdapter;
import com.lannora.dictroid.render.ResultsListAdapter;
import com.lannora.dictroid.render.WrappedResultsAdapter;
import com.lannora.dictroid.results.EmptyResultSource;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.results.SearchResultSource;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.subject.SubjectHelper;
import com.lannora.dictroid.subject.en.EnglishSubject;
import com.lannora.dictroid.subject.zh.ChineseSubject;
import com.lannora.dictroid.ui.DialogHelper;
import com.lannora.dictroid.ui.DictionaryInstallActivity;
import com.lannora.dictroid.ui.InstallListener;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.ui.SettingsActivity;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.ListTable;
import com.lannora.dictroid.util.SingleViewAdapter;
import com.lannora.dictroid.util.SqliteDbUtils;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.SubjectUriBuilder;
import com.lannora.hanping.app.R;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppSessionService extends Service implements
    AppFacade
{
    
  private static final String                               LOG_TAG        = AppSessionService.class
                                                                               .getSimpleName();
  
  /**
   * Starts DORMANT and is only changed by transition while stateLock is held.
   */
  SessionState                                              state          = SessionState.DORMANT;
  final Object                                              stateLock      = new Object();
  /**
   * Message from the latest transition; checkActivity shows it in the retry dialog.
   */
  CharSequence                                              statusMessage  = "";
  /**
   * Weak keys let a listener that nothing else references be collected without
   * removeStatusListener being called; the values are always null.
   */
  private Map<StatusListener, Object>                       listeners      = Collections
                                                                               .synchronizedMap(new WeakHashMap<StatusListener, Object>());
  /**
   * Created when the service is constructed, so it posts to that thread's looper;
   * addStatusListener uses it to deliver the initial state asynchronously.
   */
  private final Handler                                     handler        = new Handler();
  /**
   * Insertion-ordered strings, guarded by their own monitor, drained by reportNotInDict during
   * tearDown.
   */
  final LinkedHashSet<String>                                   notInDict      = new LinkedHashSet<String>();
  
  private void reportNotInDict()
  {
    // Each string is logged under its length, so a 3-character entry goes under the key "hanzi
    // len:3". The set is then cleared so a later teardown does not report the same strings again.
    synchronized (notInDict)
    {
      if (!notInDict.isEmpty())
      {
        for (String hz : notInDict)
        {
          ErrorReporter.logEvent("notInDict", Collections.singletonMap("hanzi len:" + hz.length(), hz));
        }
        notInDict.clear();
      }
    }
  }

  
  /*
   * Services
   */
  AppController                                             appController;
  /**
   * Current subject code from AppController; getCurrentSubject and orderSubjects read it.
   */
  Language                                                  language;
  DictionaryManager                                      dictManager;
  protected final LocalBinder                                   binder         = new LocalBinder(
                                                                                   this);
  /**
   * In-memory database from SQLiteDatabase.create(null); files are attached to it by name rather
   * than opened separately.
   */
  private SQLiteDatabase                                    db;
  private SearchHistory                                     searchHistory;
  /**
   * Cached list table, re-read only when loadWordList actually attaches a file.
   */
  private List                                          wordLists;
  /**
   * Set by refresh; decides which language orderSubjects puts first.
   */
  private boolean                                           appSubjectResults;
  public final StringCallback                               historyCallback = new SearchHistoryListener(this);

  
  /**
   * appController must be set first because language and prefs come from it. getSubjectDictionary
   * throws if the configured language is neither EN nor ZH.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    this.appController = AppController.getInstance(this);
    language = appController.getSubjectCode();
    getSubjectDictionary(language);
    refresh();
    db = SQLiteDatabase.create(null);
    dictManager = new DictionaryManager(this);
  }
  
  /* Load dictionaries, etc */
  final void startSetup()
  {
    // The checks and the move to SET_UP happen under one lock, so repeated or concurrent binds
    // start at most one setup thread. If external storage is not writable, the state becomes
    // REQUEST_FOR_ACTIVITY with the SD-card message, no thread starts, and checkActivity can then
    // offer a retry.
    synchronized (stateLock)
    {
      if (SessionState.ALIVE == state)
      {
        return;
      }
      if (SessionState.SET_UP == state)
      {
        return;
      }
      transition(null, SessionState.SET_UP);
      File sdcard = Environment.getExternalStorageDirectory();
      if (!sdcard.canWrite())
      {
        transition(null, SessionState.REQUEST_FOR_ACTIVITY,
            getString(R.string.sd_card_not_ready));
        return;
      }
    }

    // open the dictionary manager asynchronously
    new ServiceSetupThread(this, "openDictMgr").start();
  }

  @Override
  public void requestInstall(boolean showPrompt, Activity caller,
      InstallListener listener)
  {
    // The caller's listener is wrapped in InstallRetryListener before the install screen is
    // launched.
    launchInstall(showPrompt, caller, new InstallRetryListener(this, listener, caller));
  }

  /**
   * Intent extras cannot carry objects, so the callback travels as the integer index returned by
   * AppController.storeWeakRef. The completion URI is the search URI for an empty query, and the
   * result comes back with request code 2.
   */
  private void launchInstall(boolean showPrompt, Activity caller,
      InstallListener listener)
  {
    Uri completionUri = SubjectUriBuilder.getSearchUri("", caller);
    int storeIdx = AppController
        .storeWeakRef(new DictInstallListener(this, completionUri, caller, listener));
    Intent downloadIntent = new Intent(caller, DictionaryInstallActivity.class);
    downloadIntent.putExtra("callback", storeIdx);
    downloadIntent.putExtra("showPrompt", showPrompt);
    downloadIntent.putExtra("completionUri", String.valueOf(completionUri));
    caller.startActivityForResult(downloadIntent, 2);
  }

  

  public SQLiteDatabase getDb()
  {
    return db;
  }

  /**
   * Returns true only when it attached the file. If the same file is already attached under dbName
   * and overwrite is false, nothing changes and false is returned; a different file, or overwrite,
   * detaches the old one first.
   */
  public synchronized boolean attachDatabase(String dbName, File dbFile, boolean overwrite)
  {
    final File attachedDbPath = SqliteDbUtils.getAttachedDbPath(dbName, db);
    if (attachedDbPath != null) {
      if (overwrite || !attachedDbPath.equals(dbFile)) {
        detachDatabase(dbName);
      } else {
        Log.i(LOG_TAG, "dbFile already attached: " + dbFile + " (" + dbName + ")");
        return false;
      }
    }
    SqliteDbUtils.attachDatabase(dbName, dbFile, db);
    return true;
  }

  public synchronized void detachDatabase(String dbName) {
    SqliteDbUtils.detachDatabase(dbName, db);
  }

  /**
   * The file is chosen by descriptor type: STARRED through StarredDatabase.ensureDbFile, STATIC
   * through ListTable.getListFile, and any other type returns null. A missing file throws. The
   * file is attached as "wordlistdb" without overwrite, so reloading the same file returns the
   * previously cached wordLists.
   */
  public List loadWordList(WordListDescriptor descriptor)
  {
    File wordListFile = null;
    Language lang = Language.fromUri(descriptor.uri);
    switch (descriptor.type)
    {
    case STARRED:
      wordListFile = StarredDatabase.ensureDbFile(lang, appController.prefs);
      break;
    case STATIC:
      wordListFile = ListTable.getListFile(lang, descriptor.key);
      break;
    default:
      return null;
    }
    if (wordListFile == null || !wordListFile.exists())
    {
      throw new IllegalStateException("wordListFile does not exist: " + wordListFile);
    }
    if (attachDatabase("wordlistdb", wordListFile, false)) {
      wordLists = ListTable.getAll(db);
    }
    return wordLists;
  }

  @Override
  public void startActivityFor(Activity caller, int requestId)
  {
    caller.startActivityForResult(new Intent(caller, SettingsActivity.class),
        requestId);
  }

  @Override
  public AppController getAppConfig()
  {
    return appController;
  }

  /** @see Service#onLowMemory() */
  @Override
  public void onLowMemory()
  {
  }

  @Override
  public String lookupString(String lookupStringOrig)
  {
    // Blank input yields "". Otherwise runs of two or more whitespace characters collapse to one
    // space, the text is lowercased and cut to 1000 characters; "Big\tCat  Nap" becomes "big\tcat
    // nap", because a single tab is not a run.
    if (StringUtils.isBlank(lookupStringOrig))
    {
      return "";
    }
    String lookupString = lookupStringOrig.replaceAll("[\\s]{2,}", " ").toLowerCase();
    if (lookupString.length() > 1000)
    {
      lookupString = lookupString.substring(0, 1000);
    }
    return lookupString;
  }

  @Override
  public DictionaryManager getSettings()
  {
    return this.dictManager;
  }

  @Override
  public SearchHistory getPrefs()
  {
    // Created on first use from appController.prefs; not synchronized.
    if (searchHistory == null) {
      searchHistory = new SearchHistory(appController.prefs);
    }
    return this.searchHistory;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    Log.d(LOG_TAG, "onBind()");
    // Called on every bind; startSetup ignores calls while SET_UP or ALIVE.
    startSetup();
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    Log.d(LOG_TAG, "onUnbind()");
    return super.onUnbind(intent);
  }

  /**
   * Does nothing when already TEAR_DOWN or DORMANT. Each subject's release failure is logged
   * separately so the remaining subjects still get released. Any other cleanup exception is
   * logged, and the method still ends with TEAR_DOWN to DORMANT. That last transition fails and is
   * logged if the state changed during cleanup, because cleanup runs outside stateLock.
   */
  final void tearDown()
  {
    synchronized (stateLock)
    {
      if (SessionState.TEAR_DOWN == state)
      {
        return;
      }
      if (SessionState.DORMANT == state)
      {
        return;
      }
      if (!transition(null, SessionState.TEAR_DOWN))
      {
        return;
      }
    }

    try
    {
      synchronized (this)
      {
        // Iterated while holding the service monitor, the same lock used by getSubjectDictionary
        // when it creates and stores a subject.
        for (AbstractSubject subject : getSubjects())
        {
          try
          {
            subject.release();
          }
          catch (Exception e)
          {
            ErrorReporter.logErrorWithDetails("starredMgrCloseError", e,
                Collections.singletonMap("subjectCode",
                    String.valueOf(subject.getSubjectCode())),
                this.appController.appContext);
          }
        }
      }
      if (dictManager != null) dictManager.close();
      SqliteDbUtils.detachAllDatabases(db);
      reportNotInDict();
    }
    catch (Exception e)
    {
      ErrorReporter.logErrorWithDetails("tearDownError", e, null, this);
    }

    synchronized (stateLock)
    {
      transition(SessionState.TEAR_DOWN, SessionState.DORMANT);
    }
  }

  @Override
  public void onDestroy()
  {
    // Teardown runs before analytics reset and super.onDestroy.
    tearDown();
    AppController.resetAnalytics(this);
    super.onDestroy();
  }

  public void removeStatusListener(StatusListener listener)
  {
    synchronized (stateLock)
    {
      listeners.remove(listener);
    }
  }

  public void addStatusListener(StatusListener listener)
  {
    synchronized (stateLock)
    {
      listeners.put(listener, null);
      // Posts the state read under the lock, so a new listener receives the current state
      // asynchronously even if no transition follows.
      handler.post(new StateNotifyRunnable(this, state, listener));
    }
  }

  /* State transitions */

  boolean reportException(Exception e)
  {
    // Moves to REQUEST_FOR_ACTIVITY with the exception text, or "Unknown" for a null exception, so
    // a later checkActivity call can offer a retry.
    ErrorReporter.logError("appSessionServiceError", e, this);
    return transition(null, SessionState.REQUEST_FOR_ACTIVITY,
        (e == null) ? "Unknown" : e.getMessage());
  }

  boolean transition(SessionState currentState,
      SessionState nextState)
  {
    // Without a message, statusMessage becomes the R.string.unknown text.
    return transition(currentState, nextState, null);
  }

  /**
   * 
   * @param currentState
   *          the state you believe you are currently in, used for validation,
   *          can use null to skip check
   * @param nextState
   *          the state you're trying to transition to
   * @param message
   *          this may be a string or a charSequence (with markup)
   * @return true if transition succeeds
   */
  private boolean transition(SessionState currentState,
      SessionState nextState, CharSequence message)
  {
    synchronized (stateLock)
    {
      // Re-entering the same state returns true without notifying, except for
      // REQUEST_FOR_ACTIVITY, which is re-entered so a new message and notification go out. With
      // an expected state that does not match, for example tearDown expecting TEAR_DOWN while the
      // state is SET_UP, the details are logged, the state is left unchanged and false is
      // returned.
      if (state == nextState && SessionState.REQUEST_FOR_ACTIVITY != nextState)
      {
        return true;
      }
      if (currentState != null && state != currentState)
      {
        HashMap<String, String> errorDetails = new HashMap<String, String>();
        errorDetails.put("old", String.valueOf(currentState));
        errorDetails.put("current", String.valueOf(state));
        errorDetails.put("new", String.valueOf(nextState));
        ErrorReporter.logErrorWithDetails("updateStatusError", null, errorDetails, this);
        return false;
      }
      Log.i(LOG_TAG, "New status: " + nextState + " for: "
          + this.toString());
      this.state = nextState;
      statusMessage = (message == null) ? getString(R.string.unknown) : message;
      notifyListeners();
      return true;
    }
  }

  /**
   * Runs on the caller's thread, not through handler. The keys are copied first because a listener
   * may call removeStatusListener during its callback: stateLock is reentrant, and removing from
   * the live key set while iterating it would fail. One listener's exception is logged and the
   * remaining listeners are still notified.
   */
  private void notifyListeners()
  {
    Log.i(LOG_TAG, "Informing " + listeners.size()
        + " listeners of statusChange: " + state + " ("
        + System.identityHashCode(this) + ")");
    synchronized (stateLock)
    {
      for (StatusListener listener : new HashSet<StatusListener>(listeners.keySet()))
      {
        try
        {
          listener.onStatusChanged(state, statusMessage);
        }
        catch (Exception e)
        {
          ErrorReporter.logErrorAndReport("onStatusChangedError", e, null, this);
        }
      }
    }
  }

  @Override
  public String toString()
  {
    // Used in transition's log line.
    return AppSessionService.class.getSimpleName();
  }

  
  /**
   * Holds stateLock across tearDown and startSetup, which re-acquire it reentrantly, so no other
   * transition can slip in between them.
   */
  public void restart()
  {
    synchronized (stateLock)
    {

      if (SessionState.TEAR_DOWN == state)
      {
        Log.i(LOG_TAG, "Already tearing down");
        return;
      }
      tearDown();
      startSetup();
    }
  }
  
  @Override
  public boolean checkActivity(Activity callerActivity)
  {
    // Acts only in REQUEST_FOR_ACTIVITY. retryPending ensures one dialog at a time and is reset
    // only if showing the dialog throws. Returns true when the dialog was shown.
    synchronized (stateLock)
    {
      if (SessionState.REQUEST_FOR_ACTIVITY != state)
      {
        return false;
      }
      synchronized (retryPending)
      {
        if (retryPending.get())
        {
          return false;
        }
        retryPending.set(true);
      }
      DialogHelper dialogHelper = new DialogHelper(callerActivity);
      try
      {
        dialogHelper.showOkCancelDialog(statusMessage,
            R.string.retry, R.string.finish, new SessionReadyRunnable(this), new SessionRetryRunnable(this));
      }
      catch (Exception e)
      {
        retryPending.set(false);
        return false;
      }
      return true;
    }
  }

  /**
   * Guarded by its own monitor inside checkActivity.
   */
  final AtomicBoolean retryPending = new AtomicBoolean(false);

  /* Subject API */

  private final SortedMap<Language, AbstractSubject> subjects = new TreeMap<Language, AbstractSubject>(
      new SubjectComparator(this));

  /**
   * The checks run in order: any SingleQuery plan yields an empty source whatever its query type.
   * WordListQuery and TypedLookup queries use the first dictionary binding for the query's subject
   * code and throw if there is none. TextQuery needs a PlanQuery, and any other query type throws.
   * A null plan throws NullPointerException.
   */
  @Override
  public ResultSource createPresenter(
      QueryProvider queryPlan)
  {

    if (queryPlan == null)
    {
      throw new NullPointerException("queryPlan null");
    }
    SubjectQuery query = queryPlan.getQuery();
    ResultSource resultSource = null;
    if (queryPlan instanceof SingleQuery)
    {
      resultSource = new EmptyResultSource(this);
    }
    else if (query instanceof WordListQuery)
    {
      DictContainer dictBinding = SubjectHelper.firstBindingFor(
          query.subjectCode(), this);
      if (dictBinding != null)
      {
        resultSource = dictBinding.findSearchResult(query);
      }
      else
      {
        throw new IllegalStateException(
            "Cannot get dictionary for query: " + query);
      }
    }
    else if (query instanceof TypedLookup)
    {
      DictContainer dictBinding = SubjectHelper.firstBindingFor(
          query.subjectCode(), this);
      if (dictBinding != null)
      {
        resultSource = dictBinding.findSearchResult(query);
      }
      else
      {
        throw new IllegalStateException(
            "Cannot get default dictionary for query: " + query);
      }
    }
    else if (query instanceof TextQuery)
    {
      if (queryPlan instanceof PlanQuery)
      {
        final PlanQuery textQueryPlan = (PlanQuery)queryPlan;
        resultSource = new SearchResultSource(textQueryPlan, this);
      }
      else
      {
        throw new IllegalArgumentException("textual query plan is not by lang");
      }
    }
    else
    {
      throw new UnsupportedOperationException(
          "non textual queries not yet supported");
    }
    return resultSource;
  }

  /**
   * A finished source gets a HighlightingAdapter, wrapped behind a disabled "no items" header when
   * its count is 0. An unfinished source gets a ResultsListAdapter, which also receives the
   * queryRunner; searchActivity fills two of its parameters.
   */
  @Override
  public ResultsAdapter createSearchPresenter(SubjectQuery queryPlan,
      ResultSource resultSource, QueryRunner queryRunner, SearchActivity searchActivity)
  {
    ResultsAdapter resultsAdapter = null;
    
    if (resultSource.isFinished())
    {
      HighlightingAdapter highlightingAdapter = new HighlightingAdapter(
          queryPlan, resultSource, 0, searchActivity);

      if (resultSource.getCount() == 0)
      {
        TextView view = (TextView)LayoutInflater.from(searchActivity).inflate(
            R.layout.results_list_header, null);
        view.setText(R.string.no_items);
        SingleViewAdapter emptyHeader = new SingleViewAdapter(view);
        emptyHeader.setEnabled(false);
        resultsAdapter = new WrappedResultsAdapter(emptyHeader, highlightingAdapter,
            searchActivity);
      }
      else
      {
        resultsAdapter = highlightingAdapter;
      }
    }
    else
    {
      resultsAdapter = new ResultsListAdapter(queryPlan,
          resultSource, queryRunner, searchActivity, searchActivity);
    }

    return resultsAdapter;
  }

  @Override
  public Handler getHandler() {
    return handler;
  }

  /**
   * A null subject returns null. A missing EN or ZH subject is created and stored under the
   * service monitor, and any other language throws IllegalArgumentException.
   */
  @Override
  public AbstractSubject getSubjectDictionary(Language subject)
  {
    AbstractSubject dictionary = null;
    if (subject != null) {
      dictionary = subjects.get(subject);
      if (dictionary == null) {
        synchronized (this) {
          if (Language.EN.equals(subject)) {
            dictionary = new EnglishSubject(this);
          } else if (Language.ZH.equals(subject)) {
            dictionary = new ChineseSubject(this);
          } else {
            throw new IllegalArgumentException("Unknown subject: " + subject);
          }
          subjects.put(subject, dictionary);
          Log.i(LOG_TAG, "Created subject: " + subject);
        }
      }
    }
    return dictionary;
  }

  @Override
  public AbstractSubject getCurrentSubject()
  {
    return getSubjectDictionary(language);
  }

  @Override
  public Collection<AbstractSubject> getSubjects()
  {
    // Live view of the map values in SubjectComparator order.
    return subjects.values();
  }

  @Override
  public boolean isNightMode()
  {
    // Derived only from the subject count: true once two or more subjects have been created.
    return subjects.size() > 1;
  }

  /**
   * Lists with fewer than two entries are left alone. The priority is the current language when
   * appSubjectResults is set, otherwise the default's SDK language. If the list does not start
   * with it, the priority subject is moved to the front, so [EN, ZH] with priority ZH becomes [ZH,
   * EN]; a subject absent from the list leaves the list unchanged.
   */
  public void orderSubjects(List subjects, com.lannora.dictroid.audio.Language defaultSubject)
  {
    if (subjects.size() < 2) return;
    final Language priority = appSubjectResults ? language : defaultSubject.getSdkLanguage();
    if (((AbstractSubject) subjects.iterator().next()).getSubjectCode() != priority) {
      Language pSubj = priority;
      AbstractSubject pSubject = getSubjectDictionary(pSubj);
      if (subjects.remove(pSubject)) {
        subjects.add(0, pSubject);
      }
    }
  }

  @Override
  public void refresh() {
    // Defaults to false when the preference is unset; onCreate calls this once.
    appSubjectResults = appController.prefs.getBoolean(
        "prefAppSubjectResults", false);
  }
  
}
