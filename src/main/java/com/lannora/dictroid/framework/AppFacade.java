/*
 * Declares the app-wide entry points that screens use instead of holding the session service
 * directly. These cover a main-thread handler, factories for search and result presenters, and
 * subject dictionaries and the current subject. It also offers string lookup, activity starts and
 * dictionary-install requests, settings, search history and the controller, plus night-mode,
 * refresh and low-memory hooks. Only signatures appear here, so threading and null handling depend
 * on the implementing class.
 */
package com.lannora.dictroid.framework;

import android.app.Activity;
import android.os.Handler;

import com.lannora.dictroid.manager.DictionaryManager;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.render.ResultsAdapter;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.ui.InstallListener;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.Language;

import java.util.Collection;

public interface AppFacade {

  Handler getHandler();

  ResultsAdapter createSearchPresenter(SubjectQuery subjectQuery, ResultSource fallback,
                                       QueryRunner queryRunner, SearchActivity fullSearchActivity);

  ResultSource createPresenter(QueryProvider request);

  AbstractSubject getSubjectDictionary(Language subject);

  String lookupString(String key);

  void startActivityFor(Activity activity, int code);

  void requestInstall(boolean allowDismiss, Activity activity, InstallListener callback);

  boolean checkActivity(Activity activity);

  DictionaryManager getSettings();

  SearchHistory getPrefs();

  AbstractSubject getCurrentSubject();

  AppController getAppConfig();

  Collection<AbstractSubject> getSubjects();

  boolean isNightMode();

  void refresh();

  void onLowMemory();
}
