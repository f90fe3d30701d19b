/*
 * Holds one process-wide controller that getInstance builds lazily from an application context and
 * then shares with every caller. Creation first migrates preferences from a legacy package file or
 * from the lite app. It then sets up billing and licence state, starts the catalogue load and
 * checks the version name against the debuggable flag, and only then constructs the controller.
 * Each catalogue load reaches onAppCatLoaded, which can switch pro off and run the Callback
 * contexts queued while the licence was unverified. Static helpers pass objects through int keys
 * mapped to weak references, and toasts go through showToastNow, directly or via the handler.
 */
package com.lannora.dictroid.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lannora.dictroid.billing.BillingManager;
import com.lannora.dictroid.audio.EnglishConstants;
import com.lannora.dictroid.audio.EnglishSpec;
import com.lannora.dictroid.audio.ChineseSpec;
import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.ui.StartupDialogs;
import com.lannora.dictroid.util.AppCat;
import com.lannora.dictroid.util.AppCatListener;
import com.lannora.dictroid.util.AppCatLoader;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Callback;
import com.lannora.dictroid.util.DataSource;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.LicenseState;
import com.lannora.dictroid.util.MarketManager;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppController implements AppCatListener {
    /**
     * Set once, under the class lock, by getInstance; while it is still null, showGlobalToast and
     * makeToast fall back to a fresh toast made from the caller's context.
     */
    private static AppController instance = null;
    /**
     * Callback contexts registered by getInstance while pro is on and the licence is not yet
     * verified; disablePro runs each one and then empties the list.
     */
    private static List pendingListeners = new ArrayList();

    private static final String LOG_TAG = AppController.class.getSimpleName();
    public final Context appContext;
    public final MarketManager licenseManager;
    public final EmberPreferences prefs;
    public final LicenseState prefsManager;

    /**
     * Becomes true only when a loaded catalogue reports expiry, so each load re-checks expiry
     * until then and none does afterwards.
     */
    private boolean checked = false;

    /**
     * A Handler built without a Looper argument binds to the thread that constructs the
     * controller; postOrShowToast posts toasts from other threads to it.
     */
    public final Handler handler = new Handler();

    /**
     * Starts at 1, so issued keys are positive and never equal the -1 that getWeakRefExtra reads
     * as a missing extra.
     */
    private static int nextKey = 1;

    /**
     * Weakly held objects keyed by int, so they can be handed over via Intent
     * extras.
     */
    private static final Map weakRefs = new HashMap();

    /**
     * True when the version name ends with "dev", as worked out in create.
     */
    private final boolean devBuild;
    private AppCatLoader appCatalog;
    private boolean proEnabled;

    /**
     * One toast reused for every message from this controller; each show sets new text and
     * duration on this same object.
     */
    private final Toast toast;

    /**
     * Computed once in the constructor; false when no installed activity handles the speech
     * recognition intent.
     */
    public final boolean hasSpeechRecognizer;

    public final boolean hasImageRecognizer;

    private AppController(Context appContext, EmberPreferences prefs,
            MarketManager licenseManager, LicenseState prefsManager,
            boolean proEnabled, boolean devBuild) {
        super();
        this.appContext = appContext;
        this.licenseManager = licenseManager;
        this.prefsManager = prefsManager;
        prefsManager.addListener(new ResetCallback(this));
        this.prefs = prefs;
        this.proEnabled = proEnabled;
        this.devBuild = devBuild;
        this.toast = Toast.makeText(appContext, "", Toast.LENGTH_LONG);
        // This loader is separate from the one built in create(), which loads the shared
        // catalogue first; both report to onAppCatLoaded.
        this.appCatalog = new AppCatLoader(R.xml.appcat_030030000, appContext);
        this.appCatalog.addListener(this);
        hasSpeechRecognizer = isSpeechRecognizerAvailable();
        hasImageRecognizer = isImageRecognizerAvailable();
    }

    /**
     * True when the package manager resolves at least one activity for the speech recognition
     * action.
     */
    private boolean isSpeechRecognizerAvailable() {
        return appContext.getPackageManager()
                .queryIntentActivities(
                        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                        0).size() != 0;
    }

    /**
     * Same check for an image text recognition action, given as a plain action string.
     */
    private boolean isImageRecognizerAvailable() {
        return appContext.getPackageManager()
                .queryIntentActivities(
                        new Intent("android.intent.action.RECOGNIZE_IMAGE_TEXT"), 0)
                .size() != 0;
    }

    /**
     * ErrorReporter.startReporting runs on every call, before the null check. The outer check
     * skips the lock once the controller exists; the inner one, inside the lock, stops two threads
     * that both saw null from building two controllers.
     */
    public static AppController getInstance(Context context) {
        ErrorReporter.startReporting(context);
        if (instance == null) {
            synchronized (AppController.class) {
                final Context appContext = AppUtils
                        .getSafeApplicationContext(context);
                // If another thread built the controller first with a different application
                // context, the mismatch is only logged and the existing controller is kept.
                if (instance == null)
                    instance = create(appContext);
                else if (instance.appContext != appContext)
                    ErrorReporter.logEvent(
                            "appContextApplicationContextDifferent",
                            Collections.singletonMap(
                                    String.valueOf(instance.appContext),
                                    String.valueOf(appContext)));
            }
        }
        // A Callback context is queued only while pro is on and the licence is unverified, so that
        // disablePro can notify it; otherwise it is not tracked.
        if (context instanceof Callback) {
            if (instance.isPro()
                    && !instance.licenseManager
                            .getLicenseManager(instance.prefs).isVerified())
                pendingListeners.add((Callback) context);
        }
        return instance;
    }

    /**
     * Must finish before the controller exists, since the constructor takes the prefs, licence
     * manager and licence state built here. At most one migration branch runs: a legacy package
     * prefs file comes first, and the lite import runs only when that file is absent, on a pro
     * build, before historyCsv has ever been stored.
     */
    private static AppController create(Context context) {
        final EmberPreferences prefs = EmberPreferences
                .getInstance(context);
        final File packagePrefsFile = AppUtils.getPackagePrefsFile(context);
        // The finally block renames the file to ".old" whether or not reading succeeded, so after
        // a successful rename this branch is not taken again; an exception from reading still
        // propagates out of create after the rename.
        if (packagePrefsFile != null && packagePrefsFile.exists())
            try {
                final ExternalPrefs legacyPrefs = ExternalPrefs
                        .getInstance(context);
                if (legacyPrefs != null) {
                    final String str = legacyPrefs.getIabKey(context);
                    if (str != null)
                        prefs.storeIab(str);
                }
            } finally {
                try {
                    packagePrefsFile.renameTo(new File(packagePrefsFile
                            .getAbsolutePath() + ".old"));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unable to rename legacy prefs file: "
                            + packagePrefsFile, e);
                }
            }
        else if (AppUtils.isProBuild(context) && !prefs.contains("historyCsv")) {
            File file = AppUtils
                    .getNamedPreferencesFile("com.lannora.hanping.app");
            try {
                if (file != null && file.exists()) {
                    Log.i(LOG_TAG, "Importing lite prefs: " + file);
                    final String str = "importLite";
                    // The backup is restored into a scratch preferences file that is cleared
                    // first, so values left from an earlier attempt cannot be copied.
                    SharedPreferences importPrefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
                    SharedPreferences.Editor importEditor = importPrefs.edit();
                    importEditor.clear();
                    EmberPreferences.restoreFromFile(file, importEditor);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only these five keys are copied, the boolean prefAppSubjectResults as a
                    // boolean (the backup holds it as text) and the rest as strings. Absent keys
                    // leave existing values untouched.
                    copyPref("historyCsv", importPrefs, editor);
                    copyPref("hanziCharType", importPrefs, editor);
                    copyPref("phoneticSystem", importPrefs, editor);
                    if (importPrefs.contains("prefAppSubjectResults"))
                        editor.putBoolean("prefAppSubjectResults", Boolean.parseBoolean(String
                                .valueOf(importPrefs.getAll().get("prefAppSubjectResults"))));
                    copyPref("userTheme", importPrefs, editor);
                    editor.commit();
                    Log.i(LOG_TAG, "...successfully imported lite prefs");
                }
            } catch (Exception e) {
                // Any failure, including a ClassCastException when copyPref meets a non-string
                // value, is reported with the file path and does not stop creation.
                Map errorDetailsMap = Collections.singletonMap("file",
                        String.valueOf(file));
                ErrorReporter
                        .logErrorWithDetails("importLitePrefsError", e,
                                errorDetailsMap, context);
            }
        }

        boolean pro = AppUtils.isProBuild(context);
        // Billing is set up only when no in-app purchase is stored yet and the device supports
        // billing.
        if (!prefs.hasIabPurchase()
                && BillingManager.isSupported(context))
            BillingManager.initialize(prefs);

        final MarketManager licenseManager = MarketManager
                .getInstance(context);

        LicenseState prefsManager = new LicenseState(prefs, licenseManager,
                context);

        AppCatLoader appCatalog = new AppCatLoader(R.xml.appcat_030030000,
                context);
        // LicenseState is registered before getAppCat is called on the next line.
        appCatalog.addListener(prefsManager);

        appCatalog.getAppCat(false);
        final PackageInfo packageInfo = AppUtils.getOwnPackageInfo(context);
        final boolean devBuild = packageInfo.versionName.endsWith("dev");
        // Example: "3.1dev" gives devBuild true; version names containing "b" skip the check.
        // Otherwise a debuggable flag that disagrees with devBuild shows the inconsistency toast,
        // a debuggable dev build shows the analytics toast, and "3.1" on a non-debuggable build
        // shows nothing. Because instance is still null here, showGlobalToast shows these at once
        // with a fresh toast.
        if (!packageInfo.versionName.contains("b")) {
            if (AppUtils.isDebuggable(context) != devBuild)
                showGlobalToast(context,
                        R.string.system_debug_flag_version_name_inconsistent,
                        devBuild, packageInfo.versionName);
            else if (devBuild)
                showGlobalToast(context,
                        R.string.system_analytics_debug_flag_version_name_inconsistent,
                        false, packageInfo.versionName);
        }
        // reading these fields makes their classes initialize up front
        ChineseSpec chineseSpec = HanziUtil.chineseSpec;
        EnglishSpec englishSpec = EnglishConstants.englishSpec;
        final AppController controller = new AppController(context, prefs, licenseManager,
                prefsManager, pro, devBuild);
        // The catalogue is shared by all loaders and this one loads it first, so the controller
        // is told of that load here.
        appCatalog.addListener(controller);
        return controller;
    }

    /**
     * Copies one value as a string. An absent key leaves the destination untouched, and a stored
     * non-string value makes getString throw, which the caller's catch reports.
     */
    private static void copyPref(String key, SharedPreferences src,
            SharedPreferences.Editor dest) {
        if (src.contains(key))
            dest.putString(key, src.getString(key, null));
    }

    /**
     * Post-increment returns the current value and then advances it: the first call gives 1, the
     * next 2.
     */
    public static int nextKey() {
        return nextKey++;
    }

    /**
     * Stores the object under a fresh key and returns that key, ready to put in an Intent extra
     * and read back with getWeakRefExtra.
     */
    public static int storeWeakRef(Object object) {
        int key = nextKey();
        putWeakRef(key, object);
        return key;
    }

    /**
     * Any earlier reference under the same key is removed and cleared before the new one is
     * stored. The map holds only weak references, so once the object is collected getWeakRef
     * returns null even though the entry remains.
     */
    public static void putWeakRef(int key, Object object) {
        final WeakReference previous = (WeakReference) weakRefs.remove(Integer.valueOf(key));
        if (previous != null)
            previous.clear();
        weakRefs.put(Integer.valueOf(key), new WeakReference(object));
    }

    /**
     * A missing extra reads as -1 and gives null without looking in the map.
     */
    public static Object getWeakRefExtra(Intent intent, String extra) {
        int key = intent.getIntExtra(extra, -1);
        return key < 0 ? null : getWeakRef(key);
    }

    public static Object getWeakRef(int key) {
        WeakReference reference = (WeakReference) weakRefs.get(Integer
                .valueOf(key));
        return reference == null ? null : reference.get();
    }

    public boolean isPro() {
        return proEnabled;
    }

    /**
     * Callbacks run synchronously on the calling thread in the order they were queued; the list is
     * cleared afterwards, so each runs once per call.
     */
    public void disablePro() {
        this.proEnabled = false;
        for (Object pendingListener : this.pendingListeners) {
            Callback callback = (Callback) pendingListener;
            callback.execute();
        }
        this.pendingListeners.clear();
    }

    /**
     * Environment details from ErrorReporter, with the current pro flag added under "pro".
     */
    public Map getStatusMap() {
        Map map = ErrorReporter.collectEnvironmentInfo(this.appContext);
        map.put("pro", String.valueOf(this.proEnabled));
        return map;
    }

    /**
     * The context is added as a listener on this controller's own loader before getCatalog(false)
     * is called.
     */
    public static AppController getInstanceWithListener(Context context) {
        AppController controller = getInstance(context);
        if (context instanceof AppCatListener)
            controller.appCatalog.addListener((AppCatListener) context);
        controller.getCatalog(false);
        return controller;
    }

    @Override // com.lannora.dictroid.util.AppCatListener
    public void onAppCatLoaded(AppCat appCat, DataSource dataSource) {
        int versionCode = AppUtils.getVersionCode(this.appContext);
        if (!this.checked && this.proEnabled) {
            this.checked = appCat.isExpired(this.appContext);
            if (this.checked)
                disablePro();
        }
        if (appCat.isUpdateAvailable(versionCode))
            StartupDialogs.showUpdateNotification(versionCode,
                    appCat.latestStableVersionCode, this.prefs,
                    this.licenseManager);
    }

    public AppCat getCatalog(boolean noForeground) {
        return this.appCatalog.getAppCat(noForeground);
    }

    /**
     * A null argument throws before anything changes. The text is also stored URI-encoded under
     * "#lastClipboard" even when no clipboard service is available; for example "a b" is stored as
     * "a%20b".
     */
    public void copyToClipboard(String clipboardStr) {
        if (clipboardStr == null)
            throw new NullPointerException("clipboardStr null");
        ClipboardManager clipboard = (ClipboardManager) appContext
                .getSystemService("clipboard");
        if (clipboard != null)
            clipboard.setText(clipboardStr);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("#lastClipboard", Uri.encode(clipboardStr));
        editor.commit();
    }

    /**
     * Returns null when nothing is stored, when the stored value is blank, or when decoding fails;
     * failures are logged, not thrown.
     */
    public String getLastClipboard() {
        String clipboardStr = null;
        try {
            String clipboardEnc = this.prefs.getString("#lastClipboard", null);
            if (!StringUtils.isBlank(clipboardEnc))
                clipboardStr = Uri.decode(clipboardEnc);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get clipboardStr", e);
        }
        return clipboardStr;
    }

    /**
     * Reads the manifest meta-data "com.lannora.subject"; a code that Language.fromCode maps to
     * null throws IllegalStateException instead of being returned.
     */
    public Language getSubjectCode() {
        final String str = AppUtils
                .getMetaData(this.appContext, "com.lannora.subject");
        Language language = Language.fromCode(str);
        if (language == null)
            throw new IllegalStateException("No subjectCode");
        return language;
    }

    public static void resetAnalytics(Context appContext) {
        ErrorReporter.endReporting(appContext);
    }

    public CharSequence getResourceText(int resId, Object... objs) {
        return getResourceTextSafe(this.appContext, resId, objs);
    }

    /**
     * With no arguments, getText keeps any styling in the resource; with arguments, getString
     * formats them into a plain string. Any failure is reported and a placeholder is returned
     * instead of throwing, for example "ResError: 42 [x]" for id 42 and argument "x".
     */
    private static CharSequence getResourceTextSafe(Context context, int resId,
            Object... objs) {
        CharSequence charSequence;
        try {
            if (objs == null || objs.length == 0)
                charSequence = context.getText(resId);
            else
                charSequence = context.getString(resId, objs);
        } catch (Exception e2) {
            Map errorDetailsMap = new HashMap();
            errorDetailsMap.put("resId", String.valueOf(resId));
            errorDetailsMap.put("args", String.valueOf(objs));
            ErrorReporter.logErrorAndReport("resStringError", e2,
                    errorDetailsMap, context);
            charSequence = "ResError: " + resId + " " + Arrays.toString(objs);
        }
        return charSequence;
    }

    /**
     * Trims the status map to at most 10 entries by repeatedly removing whatever entry iteration
     * yields first, so which keys survive, "pro" included, depends on the map's iteration order;
     * 13 entries lose three.
     */
    public void logAnalytics(String string) {
        Map statusMap = getStatusMap();
        while (statusMap.size() > 10) {
            Iterator iterator = statusMap.entrySet().iterator();
            iterator.next();
            iterator.remove();
        }
        ErrorReporter.logEvent(string, statusMap);
    }

    public void showToastRes(int errorResource, Object... args) {
        CharSequence text = getResourceText(errorResource, args);
        postToast(text, toast, handler);
    }

    /**
     * A duration of -1 lets showToastNow choose the length from the text.
     */
    public void showToastResGravity(int gravity, int errorResource,
            Object... args) {
        CharSequence text = getResourceText(errorResource, args);
        postOrShowToast(text, -1, gravity, toast, handler);
    }

    public void showToast(CharSequence errorStr) {
        postToast(errorStr, toast, handler);
    }

    /**
     * Before the controller exists, the text is resolved against the given context and shown at
     * once on the calling thread; afterwards the controller's shared toast is used, posted when
     * called off the main thread.
     */
    public static void showGlobalToast(Context context, int errorResource,
            Object... args) {
        if (instance == null) {
            CharSequence text = getResourceTextSafe(context, errorResource,
                    args);
            showToastNow(text, -1, Gravity.BOTTOM, makeToast(context));
        } else {
            instance.showToastRes(errorResource, args);
        }
    }

    /**
     * When instance is set, its shared toast is returned; otherwise a new short toast is made on
     * the safe application context.
     */
    private static Toast makeToast(Context context) {
        Toast toast;
        if (instance == null)
            toast = Toast.makeText(
                    AppUtils.getSafeApplicationContext(context), "",
                    Toast.LENGTH_SHORT);
        else
            toast = instance.toast;
        return toast;
    }

    private static void postToast(CharSequence str, Toast toast, Handler handler) {
        postOrShowToast(str, -1, Gravity.BOTTOM, toast, handler);
    }

    /**
     * Shows the toast directly on the main thread, otherwise posts it to the
     * handler.
     */
    private static void postOrShowToast(CharSequence str, int duration,
            int gravity, Toast toast, Handler handler) {
        if (AppUtils.isMainThread())
            showToastNow(str, duration, gravity, toast);
        else
            handler.post(new ToastUpdateRunnable(str, duration, gravity, toast));
    }

    /**
     * A null text cancels the toast; a negative duration is chosen from the
     * text length.
     */
    static void showToastNow(CharSequence str, int duration,
            int gravity, Toast toast) {
        if (str == null) {
            AppUtils.cancelToastIfShown(toast);
        } else {
            if (toast == null)
                throw new NullPointerException("toast null");
            // Locking on the toast keeps one caller's duration, gravity, text and show together
            // when several threads share it.
            synchronized (toast) {
                if (duration < 0) {
                    // Only lengths above 20 count as long: 25 characters give LENGTH_LONG, exactly
                    // 20 give LENGTH_SHORT.
                    if (str.length() > 20)
                        toast.setDuration(Toast.LENGTH_LONG);
                    else
                        toast.setDuration(Toast.LENGTH_SHORT);
                } else {
                    toast.setDuration(duration);
                }
                // Only gravity changes; the current offsets are passed back unchanged.
                toast.setGravity(gravity, toast.getXOffset(),
                        toast.getYOffset());
                toast.setText(str);
                toast.show();
            }
        }
    }

    public ThemeMode getUserTheme() {
        return getThemeFromPrefs(this.prefs);
    }

    /**
     * setUserTheme stores the name lowercased, so it is uppercased with Locale.ROOT to match the
     * enum constant; a missing or unknown name falls back to DEFAULT instead of failing.
     */
    public static ThemeMode getThemeFromPrefs(EmberPreferences prefs) {
        ThemeMode theme = null;
        final String themeName = prefs.getString("userTheme", null);
        if (themeName != null) {
            try {
                theme = ThemeMode.valueOf(themeName.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
            }
        }
        if (theme == null)
            theme = ThemeMode.DEFAULT;
        return theme;
    }

    /**
     * Reads prefs directly, so it works before any controller exists; setTheme affects views
     * inflated after it, so it belongs before the activity sets its content.
     */
    public static ThemeMode applyTheme(Activity activity) {
        EmberPreferences prefs = EmberPreferences.getInstance(activity);
        ThemeMode theme = getThemeFromPrefs(prefs);
        activity.setTheme(theme.themeRes);
        return theme;
    }

    /**
     * Stores the lowercase constant name, the form getThemeFromPrefs expects.
     */
    public void setUserTheme(ThemeMode mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userTheme", mode.name().toLowerCase());
        editor.commit();
    }
}
