/*
 * Describes one Chinese dictionary database to the dictionary manager. It keeps the database file,
 * the ZH subject from the app and a DictionaryInfo loaded from the database at construction, and
 * answers status, language and query-support questions from that info. getItems lazily builds two
 * cached language sets from the info's language codes; getNames walks the larger set to decide
 * which languages a query string fits, getLanguagesFor wraps that, and supports relies on it for
 * text queries. openDictionary, also reached through getDictContainer, creates and opens a new
 * ZhsDictionary for this spec on each call and returns null on failure.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.manager.BuiltInDict;
import com.lannora.dictroid.manager.ContainerSpec;
import com.lannora.dictroid.manager.ContainerStatus;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.query.WordListQuery;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.subject.zh.ChineseSubject;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryInfo;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class DictContainerImpl implements ContainerSpec {

	private static final String TAG = DictContainerImpl.class.getSimpleName();

	private final File databaseFile;

	private final DictionaryInfo info;

	private final ChineseSubject subject;

	/**
	 * Languages mapped from the key and description language codes, in code order; built together
	 * with allLanguages on the first getItems call.
	 */
	private LinkedHashSet dictLanguages;

	/**
	 * dictLanguages plus the first description language, in insertion order; null until first
	 * built.
	 */
	private LinkedHashSet allLanguages;

	private boolean initialized = true;

	/**
	 * The subject is fetched before info because its subject code is passed to
	 * DictionaryInfo.load; only the database path is kept, not the open database.
	 */
	public DictContainerImpl(SQLiteDatabase db, AppFacade app) {
		this.databaseFile = new File(db.getPath());
		this.subject = (ChineseSubject) app
				.getSubjectDictionary(Language.ZH);
		this.info = DictionaryInfo.load(db, null,
				BuiltInDict.CCCEDICT.getIconResId(),
				subject.getSubjectCode(), app.getAppConfig().appContext);
	}

	public File getDatabaseFile() {
		return databaseFile;
	}

	public ChineseSubject getChineseSubject() {
		return subject;
	}

	/**
	 * Opens dictionary to point to the same database as this spec
	 * 
	 * @return null if the dictionary could not be created or opened
	 */
	public ZhsDictionary openDictionary() {
		// There are two catch levels: an exception from open() is logged with the dictionary URL,
		// while anything thrown by the constructor, or an Error from open(), reaches the outer
		// catch and is reported; both paths return null.
		ZhsDictionary dict = null;
		try {
			dict = new ZhsDictionary(this);
			try {
				dict.open();
			} catch (Exception e) {
				ErrorReporter
						.logErrorWithDetails(
								"dictOpenError",
								e,
								Collections.singletonMap("dictUrl",
										String.valueOf(getDatabaseHelper().dbUrl)),
								subject.getContext());
				dict = null;
			}
		} catch (Throwable t) {
			ErrorReporter.logErrorAndReport("dictInstantiationError", t, null,
					subject.getContext());
			dict = null;
		}
		return dict;
	}

	@Override
	public DictionaryInfo getDatabaseHelper() {
		return info;
	}

	@Override
	public ContainerStatus getStatus() {
		final DictionaryInfo info = getDatabaseHelper();
		final ContainerStatus retval;
		// The minimum-version check comes first, so an info with specMinVersionCode 4 and
		// specVersionCode 0 gets APP_UPDATE_REQUIRED; a minimum of at most 3 with a version of at
		// least 1 gives VALID.
		if (info.specMinVersionCode > 3) {
			Log.i(TAG, "dict requires a more recent app");
			retval = ContainerStatus.APP_UPDATE_REQUIRED;
		} else if (info.specVersionCode < 1) {
			Log.i(TAG, "app requires a more recent dict");
			retval = ContainerStatus.DICT_UPDATE_REQUIRED;
		} else {
			retval = ContainerStatus.VALID;
		}
		return retval;
	}

	@Override
	public LinkedHashSet getItems(boolean dictLangsOnly) {
		// Both sets are built once, guarded by allLanguages alone, and returned as they are on
		// every later call.
		if (allLanguages == null) {
			allLanguages = new LinkedHashSet();
			dictLanguages = new LinkedHashSet();
			for (String code : getLanguageCodes(false)) {
				// The pinyin code must be tested before plain zh because it also starts with zh:
				// zh-Latn-pinyin maps to DEFAULT_LANG, zh-Hans to CHINESE, and en goes through
				// Languages.forCode.
				if (code.startsWith("zh-Latn-pinyin")) {
					dictLanguages.add(Languages.DEFAULT_LANG);
				} else if (code.startsWith("zh")) {
					dictLanguages.add(Languages.CHINESE);
				} else {
					dictLanguages.add(Languages.forCode(code));
				}
			}
			allLanguages.addAll(dictLanguages);
			final List<String> descLangCodes = getDescriptionLanguages();
			final Iterator<String> it = descLangCodes.iterator();
			if (it.hasNext()) {
				// only use first available description
				allLanguages.add(Languages.forCode(it.next()));

				if (descLangCodes.size() > 1) {
					Log.i(TAG,
							"Ignoring other description langs: "
									+ descLangCodes.subList(1,
											descLangCodes.size()));
				}
			}
		}
		return dictLangsOnly ? dictLanguages
				: allLanguages;
	}

	private List<String> getLanguageCodes(boolean excludeDescription) {
		final List<String> result = new LinkedList();
		if (info.key1Lang != null) {
			result.add(info.key1Lang);
		}
		if (info.key2Lang != null) {
			result.add(info.key2Lang);
		}
		if (info.key3Lang != null) {
			result.add(info.key3Lang);
		}
		if (!excludeDescription && info.descriptionLang != null) {
			result.add(info.descriptionLang);
		}
		return result;
	}

	private List<String> getDescriptionLanguages() {
		final List<String> result = new LinkedList();
		if (info.descriptionLang != null) {
			result.add(info.descriptionLang);
		}
		return result;
	}

	/**
	 * Get languages relevant to searching for 'query'
	 * 
	 * @param query
	 *            text query
	 * @return languages
	 */
	public LinkedHashSet getLanguagesFor(TextQuery query) {
		final LinkedHashSet base;
		// With a filter, the result holds just that filter; otherwise it is a fresh copy of
		// getNames, which may hand back one of ChineseSubject's shared sets.
		if (query.filter != null) {
			base = new LinkedHashSet(Collections.singletonList(query.filter));
		} else {
			final LinkedHashSet candidates = getNames(query.queryStr);
			base = query.filter != null ? AppUtils.orderStartingWith(
					candidates, query.filter) : new LinkedHashSet(candidates);
		}
		return base;

	}

	@Override
	public LinkedHashSet getNames(String query) {
		LinkedHashSet names = new LinkedHashSet();
		// Walks allLanguages in order. A valid Chinese word replaces everything gathered so far
		// with ChineseSubject.primaryDicts and stops. For DEFAULT_LANG, a cached hit without
		// digits adds that language, while one with digits, such as ni3, switches to
		// secondaryDicts and stops. Any other language is always added. For items CHINESE and
		// English with query hello, CHINESE adds nothing unless hello is a valid word, giving just
		// English.
		for (com.lannora.dictroid.audio.Language item : (LinkedHashSet<com.lannora.dictroid.audio.Language>) getItems(false)) {
			if (Languages.CHINESE == item) {
				if (ChineseSubject.isValidWord(query)) {
					names = ChineseSubject.primaryDicts;
					break;
				}
			} else if (Languages.DEFAULT_LANG == item) {
				if(ChineseSubject.lookupCached(query, false)) {
				if(!StringUtils.containsDigit(query)) {
					names.add(item);	
				} else {
				names = ChineseSubject.secondaryDicts;
				break;
				}
				}
			} else {
				names.add(item);
			}
		}
		return names;
	}

	@Override
	public boolean supports(SubjectQuery query) {
		// Word-list and typed lookups are always accepted, a text query only if at least one
		// language applies to it, and any other query type is refused.
		if (query == null) {
			throw new NullPointerException("query null");
		} else if (query instanceof WordListQuery) {
			return true;
		} else if (query instanceof TypedLookup) {
			return true;
		} else if (query instanceof TextQuery) {
			final TextQuery textQuery = (TextQuery) query;
			return !getLanguagesFor(textQuery).isEmpty();
		}
		return false;
	}

	@Override
	public AbstractSubject getSubject() {
		return getChineseSubject();
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public DictContainer getDictContainer() {
		return openDictionary();
	}

	public String toString() {
		return  info == null ? "<dict info unavailable>" : info.name;
	}

}
