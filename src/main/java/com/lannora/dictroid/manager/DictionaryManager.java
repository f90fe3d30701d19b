/*
 * Loads the dictionary containers found on external storage into a Uri-keyed map, filtering them
 * by a disabled list, purchase state and built-in Uri, and turns subject queries into query
 * providers across the session's subjects. A refresh starts in refresh, which either goes straight
 * to refreshAsync or first asks the billing manager for owned items through PurchaseCallback.
 * refreshAsync runs refreshInstalledDicts on a RefreshThread when it is called from the main
 * thread. The new map replaces dictsByUri in a single assignment, the subjects are refreshed, and
 * the result is posted back through the handler, where RefreshSuccessRunnable sets the opened flag
 * that getSortedDictInfos requires. Queries go through prepareQuery, which picks candidate
 * subjects with findCandidateDicts and wraps per-subject copies of the query in a SingleQuery,
 * MultiDictQuery or PlanQuery.
 */
package com.lannora.dictroid.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lannora.dictroid.billing.BillingManager;
import com.lannora.dictroid.billing.InventoryCallback;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.framework.LoadCallback;
import com.lannora.dictroid.queryplan.MultiDictQuery;
import com.lannora.dictroid.queryplan.PlanQuery;
import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.queryplan.SingleQuery;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.ui.DictionaryInstallService;
import com.lannora.dictroid.ui.InstallParams;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Pair2;
import com.lannora.hanping.app.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of the installed dictionaries and prepares queries across the
 * session's subjects.
 */
public class DictionaryManager {

    /**
     * InstallServiceConnection and PurchaseCallback also log under this tag.
     */
    public static final String LOG_TAG = DictionaryManager.class
            .getSimpleName();

    /**
     * Supplies app config, preferences and subjects; PurchaseCallback reaches the app controller
     * through it.
     */
    final AppSessionService session;

    private final Context context;

    /**
     * Created without a Looper argument, the Handler binds to the thread that constructs the
     * manager, so refresh results posted here run on that thread and not on the refresh thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set to true only by RefreshSuccessRunnable and cleared by close; a refresh run without a
     * callback never sets it.
     */
    final AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * Answers owned-item queries for refresh, loadDictsFrom and getPurchases, and launches
     * purchase flows.
     */
    private BillingManager purchaseManager;

    /**
     * A TreeMap keyed by dictionary Uri, so iteration in findDictByQuery, collectEntries and
     * getDicts follows Uri order; each refresh replaces the whole map rather than editing it.
     */
    private Map dictsByUri = new TreeMap();

    /**
     * Holds the URLs that failed to load or were dropped during the last refresh; it is replaced
     * together with dictsByUri.
     */
    private Set failedUrls = new HashSet();

    /**
     * Resolves an install descriptor for the Uri and hands it to DictionaryInstallService through
     * a binding. A failure to resolve or to bind ends in a toast naming the Uri, not an exception.
     * dictionaryName reaches startInstall as its third argument and may be null.
     */
    public static void requestInstall(final Uri dictUri,
            final String dictionaryName, final AppController app) {
        final Context appContext = app.appContext;
        Log.i(LOG_TAG, "Requesting dict installation...");
        InstallParams installDescriptor = null;
        // A resolver exception is logged and leaves the descriptor null, which falls through to
        // the toast below.
        try {
            installDescriptor =
                    DictionaryInstallService.resolveDescriptor(dictUri, app);
        } catch (Exception e) {
            ErrorReporter.logErrorWithDetails("createInstallDescriptorError",
                    e, null, app.appContext);
        }

        boolean success = false;
        if (installDescriptor == null) {
            Log.i(LOG_TAG, "installDescriptor is null");
        } else {

            final Intent intent =
                    new Intent(appContext, DictionaryInstallService.class);
            // The service is started first because bindService below passes flags 0, without
            // BIND_AUTO_CREATE, and such a binding only connects to a service that is already
            // running.
            appContext.startService(intent);

            final ServiceConnection connection =
                    new InstallServiceConnection(installDescriptor,
                            dictionaryName);
            // This is false when the system refuses the binding; the install itself begins later,
            // in InstallServiceConnection.onServiceConnected.
            success =
                    appContext.bindService(intent, connection, 0);
        }
        if (!success) {
            app.showToast("Unable to trigger dict download for: " + dictUri);
        }
    }

    /**
     * BillingManager is given the same app-config preferences from which refreshInstalledDicts
     * reads disabledDictUrls.
     */
    public DictionaryManager(final AppSessionService session) {
        final Context appContext = session.getAppConfig().appContext;
        BuiltInDict.CCCEDICT.toString();
        this.context = appContext;
        this.session = session;
        this.purchaseManager = new BillingManager(new ManagerListener(this),
                session.getAppConfig().prefs);
    }

    /**
     * When the CCCEDICT data file is absent, the purchase query is skipped and the dictionaries
     * reload at once. Otherwise PurchaseCallback receives the owned items, may request one
     * install, and then calls refreshAsync with the same callback.
     */
    public void refresh(final LoadCallback lc) {
        if (!BuiltInDict.CCCEDICT.getDataFile().exists()) {
            refreshAsync(lc);
            return;
        }
        InventoryCallback ic = new PurchaseCallback(this, lc);
        purchaseManager.queryOwnedItems(ic);
    }

    /**
     * Builds the product id as "dict." plus the lowercased enum name, so CCCEDICT gives
     * "dict.cccedict", and a payload of version code and device id joined by "|", which for
     * version 42 is "42|" followed by the id. Returns whatever launchPurchase reports.
     */
    public boolean checkPurchase(BuiltInDict bid, Activity activity) {
        String prodId = "dict." + bid.name().toLowerCase();
        String deviceId = AppUtils.getDeviceId(context);
        String developerPayload =
                String.valueOf(AppUtils.getVersionCode(context)) + "|"
                        + deviceId;
        return purchaseManager.launchPurchase(prodId, developerPayload,
                activity);
    }

    /**
     * Valid only after a refresh has succeeded. Collects the database helper of every binding of
     * every subject; because the TreeSet compares by dictUri, a dictionary bound to two subjects
     * appears once.
     */
    public SortedSet getSortedDictInfos() {
        if (!isOpen()) {
            throw new IllegalStateException("manager is not open");
        }
        SortedSet dicts = new TreeSet(new DictInfoComparator(this));
        for (Iterator iterator = this.session.getSubjects().iterator(); iterator.hasNext();) {
            AbstractSubject subject = (AbstractSubject) iterator.next();
            for (DictContainer dictRef : (SortedSet<DictContainer>) subject.getSortedBindings()) {
                dicts.add(dictRef.getSpec().getDatabaseHelper());
            }
        }
        return dicts;
    }

    public boolean isOpen() {
        return this.opened.get();
    }

    /**
     * Only clears the flag. Loaded dictionaries stay in dictsByUri, so findDict and getDicts still
     * answer afterwards.
     */
    public void close() {
        if (!this.opened.get()) {
            Log.d(LOG_TAG, "not open");
            return;
        }
        opened.set(false);
    }

    /**
     * Looks first for the exact preferredDict Uri, then takes the first sorted binding of the
     * language's subject. Returns null when the language's subject has no bindings or when neither
     * argument leads to a loaded dictionary.
     */
    public DictContainer findDict(final Uri preferredDict, final Language l) {
        // An empty map returns null even when a language is given, so nothing is found before the
        // first refresh fills the map.
        if (this.dictsByUri.isEmpty()) {
            return null;
        }

        if (preferredDict != null) {
            final DictContainer ref = (DictContainer) this.dictsByUri
                    .get(preferredDict);
            if (ref != null) {
                return ref;
            }
        }

        if (l != null) {
            final Collection dicts = this.session.getSubjectDictionary(l).getSortedBindings();
            if (dicts.isEmpty()) {
                return null;
            }
            return (DictContainer) dicts.iterator().next();
        }

        return null;
    }

    /**
     * Returns the first container in Uri order whose spec reports any names for the query; returns
     * null when none does or nothing is loaded.
     */
    public DictContainer findDictByQuery(String query) {
        for (Iterator iterator = this.dictsByUri.values().iterator(); iterator
                .hasNext();) {
            DictContainer dictRef = (DictContainer) iterator.next();
            ContainerSpec dict = dictRef.getSpec();
            Set names = dict.getNames(query);
            if (!names.isEmpty()) {
                return dictRef;
            }
        }
        return null;
    }

    /**
     * Merges the items of every loaded container in Uri order. The LinkedHashSet keeps the first
     * occurrence of an item that several containers share, and each getItems call receives limit
     * unchanged.
     */
    public LinkedHashSet collectEntries(boolean limit) {
        LinkedHashSet entries = new LinkedHashSet();
        for (Iterator iterator = this.dictsByUri.values().iterator(); iterator
                .hasNext();) {
            DictContainer dictRef = (DictContainer) iterator.next();
            ContainerSpec dict = dictRef.getSpec();
            entries.addAll(dict.getItems(limit));
        }
        return entries;
    }

    /**
     * Lists the .dsd files in the language's dictionary directory as file URLs, after applying
     * pending updates. Throws IllegalStateException when external storage cannot be read, and
     * returns an empty list, after logging an event, when the directory does not exist.
     */
    public static LinkedList listDictUrls(Language sl,
            AppController appController) {

        if (!Environment.getExternalStorageDirectory().canRead()) {
            throw new IllegalStateException(
                    "External storage is not readable so cannot refresh dicts");
        }

        final File dictDir = AppUtils
                .getDictsDir(sl);

        if (!dictDir.exists()) {
            ErrorReporter.logEventWithContext("dictsDirNotExists",
                    Collections.singletonMap("dictDir", String.valueOf(dictDir)),
                    appController.appContext);
            return new LinkedList();
        }

        // Pending ".update" files replace the dictionaries they were downloaded for
        for (File file : AppUtils.listFilesSafe(dictDir, new UpdateFileFilter())) {
            String fileName = file.getName();
            // For example "a.dsd.update" loses its seven-character suffix and becomes "a.dsd"; the
            // old file is deleted first so that the rename target is free.
            final String origFileName = fileName.substring(0, fileName.length()
                    - UpdateFileFilter.UPDATE_EXT.length());
            File origFile = new File(file.getParentFile(), origFileName);
            origFile.delete();
            file.renameTo(origFile);
            appController.showToastRes(R.string.updated_dictionary);
        }

        // The listing runs after the rename loop, so freshly applied updates appear under their
        // .dsd names.
        final File[] files = AppUtils.listFilesSafe(dictDir, new DsdFileFilter());

        final LinkedList result = new LinkedList();
        for (final File file : files) {
            final URL url;
            try {
                url = file.toURL();
            } catch (MalformedURLException e) {
                // The exception is rethrown unchecked; refreshInstalledDicts catches it like any
                // other failure.
                throw new IllegalStateException(e);
            }
            result.add(url);
        }
        return result;
    }

    /**
     * On the main thread the work moves to a RefreshThread and this method returns at once. On any
     * other thread it runs synchronously, so the caller blocks until loading and callback posting
     * are done.
     */
    void refreshAsync(final LoadCallback lc) {
        final Thread refreshThread;
        if (AppUtils.isMainThread()) {
            refreshThread = new RefreshThread(this, "refreshInstalledDicts", lc);
            refreshThread.start();
        } else
            refreshInstalledDicts(lc);
    }

    /**
     * Rebuilds the dictionary state from scratch: it parses the disabled URLs, loads each language
     * directory into a local map, swaps that map in, refreshes the subjects and posts success. Any
     * exception goes to the callback through the handler, or to the error reporter when lc is
     * null.
     */
    void refreshInstalledDicts(final LoadCallback lc) {
        try {
            String dnl = session.getAppConfig().prefs
                    .getString("disabledDictUrls", "");
            // The preference holds comma-separated URL strings. An empty string splits into no
            // entries, so nothing is disabled by default.
            String[] dnla = TextUtils.split(dnl, ",");
            Set disabledUrls = new HashSet();
            for (int x = 0;
                    x < dnla.length;
                    x++) {
                URL dsdUrl;
                try {
                    dsdUrl = new URL(dnla[x]);
                } catch (MalformedURLException e) {
                    // A malformed entry is logged and skipped instead of aborting the refresh.
                    ErrorReporter.logErrorWithDetails("malformedDataUrl", e, null, this.context);
                    continue;
                }
                disabledUrls.add(dsdUrl);
            }
            // Fresh collections are filled first, so an exception while loading leaves the fields
            // and the previous dictionaries untouched.
            Map dictsByUri = new TreeMap();
            Set failedUrls = new HashSet();

            for (File intermediateDir : AppUtils.listExternalDictroidEntries()) {
                // Each entry is named by a language code; a name that Language.fromCode does not
                // recognise is skipped.
                final Language sl = Language.fromCode(intermediateDir.getName());
                if (sl != null) {
                    loadDictsFrom(sl, dictsByUri, failedUrls, disabledUrls);
                }
            }
            // Swap in the newly loaded state
            this.dictsByUri = dictsByUri;
            this.failedUrls = failedUrls;

            // Refresh all subjects
            for (AbstractSubject subject : this.session.getSubjects()) {
                // This runs only after the swap, so each subject is refreshed once the new
                // dictsByUri is already in place.
                subject.refresh();
            }

            if (lc != null) {
                // With a null lc nothing is posted, so opened stays false after this refresh.
                handler.post(new RefreshSuccessRunnable(this, lc));
            }
        } catch (Exception e) {
            // Without a callback there is nowhere to post the error, so it is reported directly.
            if (lc == null) {
                ErrorReporter.logErrorAndReport("refreshInstalledDictsError", e, null, this.context);
            } else {
                handler.post(new RefreshErrorRunnable(this, lc, e));
            }
        }
    }

    /**
     * Loads every enabled URL for one language into the given map and records rejected ones in
     * failedUrls. Returns true if at least one dictionary was put into the map.
     */
    private boolean loadDictsFrom(final Language sl, Map dictsByUri,
            Set failedUrls, Set disabledUrls) {
        LinkedList dsdUrls = listDictUrls(sl, this.session.getAppConfig());
        boolean result = false;
        for (Iterator it = dsdUrls.iterator(); it.hasNext();) {
            URL dsdUrl = (URL) it.next();
            // Disabled URLs are skipped silently and are not counted as failures.
            if (disabledUrls.contains(dsdUrl)) {
                continue;
            }
            DictContainer ref = loadDict(dsdUrl);
            if (ref == null) {
                final String msg = "Unable to open dict: " + dsdUrl;
                Log.w(LOG_TAG, msg);
                failedUrls.add(dsdUrl);
                continue;
            } else if (ref.getSpec().isReady()) {
                BuiltInDict bid = BuiltInDict
                        .fromUri(ref.getSpec().getDatabaseHelper().dictUri);
                Set purchases = purchaseManager.getPurchasedSkus();
                if (purchases == null || !purchases.contains(bid)) {
                    // drop dicts that have not been purchased
                    ErrorReporter.logEventWithDeviceInfo("disableIabDict",
                            Collections.singletonMap("dict", String.valueOf(bid)),
                            this.session.getApplicationContext());
                    failedUrls.add(dsdUrl);
                    continue;
                }
            }

            final Uri dictUri = ref.getSpec().getDatabaseHelper().dictUri;

            // drop dicts whose uri is not a built-in one, except for cccedict
            if (BuiltInDict.fromUri(dictUri) == null) {
                // Only a URL ending in "cccedict.zhs" survives with a non-built-in Uri; it is
                // logged and still stored under that Uri.
                if (!dsdUrl.toString().endsWith("cccedict.zhs")) {
                    ErrorReporter.logEventNoContext("diUriError",
                            Collections.singletonMap("dictUri", String.valueOf(dictUri)));
                    failedUrls.add(dsdUrl);
                    continue;
                } else {
                    ErrorReporter.logEventNoContext("cccedictUriError",
                            Collections.singletonMap("dictUri", String.valueOf(dictUri)));
                    final BuiltInDict bid = BuiltInDict.CCCEDICT;
                }
            }
            // The key is the container's own Uri, not the file URL, so two files that declare the
            // same Uri leave only the later one in the map.
            dictsByUri.put(dictUri, ref);
            result = true;
        }
        return result;
    }

    /**
     * Returns null for a URL containing "_raw", when the factory returns null or throws, and when
     * the status is anything but VALID. Factory exceptions are reported only on pro builds, while
     * an invalid status is always reported.
     */
    private DictContainer loadDict(final URL dsdUrl) {
        if (dsdUrl.toString().contains("_raw")) {
            Log.i(LOG_TAG, "Ignoring raw dict: " + dsdUrl);
            return null;
        }

        ContainerSpec dict;
        try {
            dict =
                    ContainerFactory
                            .getContainer(dsdUrl, this.session);
            if (dict == null) {
                return null;
            }
        } catch (Exception e) {
            if (AppUtils.isProBuild(context)) {
                ErrorReporter.logErrorWithDetails(
                        "readDictContainerError",
                        e,
                        Collections.singletonMap("dataUrl", String.valueOf(dsdUrl)),
                        this.session.getApplicationContext());
            }
            return null;
        }
        final ContainerStatus status = dict.getStatus();
        if (ContainerStatus.VALID != status) {
            ErrorReporter.logErrorWithDetails("readDictValidityError",
                    null, Collections.singletonMap("dataUrl", String.valueOf(dsdUrl)),
                    this.session.getApplicationContext());
            return null;
        }
        final DictContainer ref = dict.getDictContainer();
        return ref;
    }

    public Set getPurchases() {
        return purchaseManager.getPurchasedSkus();
    }

    /**
     * A TextQuery gets a per-language plan; every other SubjectQuery gets a flat multi-dictionary
     * query.
     */
    public QueryProvider prepareQuery(final SubjectQuery query) {
        if (query instanceof TextQuery) {
            return prepareIndexedQuery((TextQuery) query);
        } else {
            return prepareSimpleQuery(query);
        }
    }

    /**
     * Groups candidate subjects by each target language that their collectMatches returns, then
     * builds one MultiDictQuery per language with a filtered copy of the query for each subject.
     * For example, if subject A matches language x and B matches x and y, the map becomes x to [A,
     * B] and y to [B], giving a PlanQuery with two MultiDictQuery entries.
     */
    private QueryProvider prepareIndexedQuery(final TextQuery query) {
        final Map filterLangToSubjects =
                new HashMap();
        for (AbstractSubject subject : (Collection<AbstractSubject>) findCandidateDicts(query)) {
            final Set targetLangs = subject.collectMatches(query);
            for (Iterator iterator2 = targetLangs.iterator(); iterator2
                    .hasNext();) {
                final com.lannora.dictroid.audio.Language targetLang = (com.lannora.dictroid.audio.Language) iterator2.next();

                // add dict to sorted dicts
                final List subjects =
                        (List) filterLangToSubjects.get(targetLang);
                // A new list starts with one subject and needs no ordering. orderSubjects runs
                // only when a second or later subject joins, and a subject already present is not
                // added twice.
                if (subjects == null) {
                    final List newSubjects = new LinkedList();
                    newSubjects.add(subject);
                    filterLangToSubjects.put(targetLang, newSubjects);
                } else if (!subjects.contains(subject)) {
                    subjects.add(subject);
                    session.orderSubjects(subjects, targetLang);
                }
            }
        }

        // Throws when no candidate subject matched any target language, which includes the case
        // where there are no candidates at all.
        if (filterLangToSubjects.isEmpty()) {
            throw new IllegalStateException(
                    "Could not compile query: empty prepared query");
        }
        // now prepare multi queries based on the query and what dicts
        // satisfied it
        final List planQueries = new ArrayList();
        for (Iterator iterator = filterLangToSubjects.entrySet().iterator(); iterator
                .hasNext();) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            final com.lannora.dictroid.audio.Language filter = (com.lannora.dictroid.audio.Language) entry.getKey();
            final List subjects = (List) entry.getValue();
            if (subjects.isEmpty()) {
                throw new IllegalStateException("Empty dicts!");
            }
            // The filter is applied once per language; each subject then gets its own copy
            // carrying its subject code.
            TextQuery filterQuery = query.withFilter(filter);
            final List queries = new LinkedList();
            for (Iterator iter2 = subjects.iterator(); iter2
                    .hasNext();) {
                final AbstractSubject dictInfo = (AbstractSubject) iter2
                        .next();
                final TextQuery queryFromInfo = filterQuery
                        .copyWithSubjectCode(dictInfo.getSubjectCode());
                queries.add(new Pair2(dictInfo, queryFromInfo));
            }
            if (!queries.isEmpty()) {
                planQueries.add(new MultiDictQuery(filterQuery,
                        queries));
            }
        }
        if (planQueries.isEmpty()) {
            return new SingleQuery(query);
        }
        return new PlanQuery(query, planQueries);
    }

    /**
     * Unlike the indexed path, every candidate is rechecked with handlesQuery. The preferred
     * subject, which findCandidateDicts adds without that check, is therefore dropped here if it
     * cannot handle the query.
     */
    private QueryProvider prepareSimpleQuery(final SubjectQuery query) {
        // Collect matches to decide which dicts are candidates
        final Collection dicts = findCandidateDicts(query);

        // Prepare queries for dicts determined to be candidates
        final List queries = new LinkedList();
        for (Iterator iter2 = dicts.iterator(); iter2
                .hasNext();) {
            final AbstractSubject dictInfo = (AbstractSubject) iter2
                    .next();
            if (!dictInfo.handlesQuery(query)) {
                continue;
            }
            final SubjectQuery queryFromDict = query
                    .switchSubjectCode(dictInfo.getSubjectCode());
            queries.add(new Pair2(dictInfo, queryFromDict));
        }
        if (queries.isEmpty()) {
            // When no subject is left, the unchanged query is wrapped alone in a SingleQuery.
            return new SingleQuery(query);
        } else {
            return new MultiDictQuery(query, queries);
        }
    }

    /**
     * Returns a fresh comparator on each call, ordering containers by their database helper's
     * dictUri.
     */
    public static Comparator getDictComparator() {
        return new DictUriComparator();
    }

    /**
     * The preferred subject comes first and is added unchecked; others are added only if handlesQuery
     * matches. Identity comparison keeps the preferred subject from appearing twice.
     */
    private Collection findCandidateDicts(SubjectQuery query) {
        // The subject for the query's own code, if any, comes first,
        // followed by every other subject that matches the query
        AbstractSubject preferredSubject;
        if (query.subjectCode() != null) {
            preferredSubject = this.session.getSubjectDictionary(query.subjectCode());
        } else {
            preferredSubject = null;
        }

        // The LinkedHashSet keeps insertion order and ignores a subject that is added a second
        // time.
        final Collection result =
                new LinkedHashSet();
        if (null != preferredSubject) {
            result.add(preferredSubject);
        }

        for (Iterator iter = (this.session.getSubjects()).iterator(); iter
                .hasNext();) {
            final AbstractSubject subj = (AbstractSubject) iter.next();
            if (subj != preferredSubject) {
                if (subj.handlesQuery(query)) {
                    result.add(subj);
                }
            }
        }
        return result;
    }

    /**
     * Returns the values view of the current map. After a refresh replaces dictsByUri, a view
     * obtained earlier keeps showing the old map.
     */
    public Collection getDicts() {
        return this.dictsByUri.values();
    }
}
