package com.lannora.dictroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannora.dictroid.manager.BuiltInDict;
import com.lannora.dictroid.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host that Robolectric plays for the dictionary app, shared by the start command and
 * the tests. It does only what the device would: storage mounted, the launcher activity started,
 * activities the app starts launched with their intents, and results handed back to their callers.
 * The app's services are created when the app starts or binds them (HostServices). The looper
 * and the app's own background threads run until the screen settles; newProcess() starts the
 * app's process anew.
 */
public class AndroidHost {

    /** Free space reported for external storage, in 4 KiB blocks (1 GiB). */
    private static final int FREE_BLOCKS = 262144;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Live activities, oldest first, each with the request code it was started for (-1: none). */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private final List<Integer> requestCodes = new ArrayList<>();

    /** Activities behind the front one: paused, and stopped once the front one shows. */
    private final java.util.Set<ActivityController<? extends Activity>> paused = new java.util.HashSet<>();

    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();

    /** Results waiting for their caller to come to the front. */
    private final java.util.Map<ActivityController<? extends Activity>, List<Runnable>> results =
            new java.util.HashMap<>();

    /** A device with its card mounted and space free on it. */
    public AndroidHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = Environment.getExternalStorageDirectory();
        external.mkdirs();
        ShadowStatFs.registerStats(external, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
    }

    /**
     * The app's per-process state, as a new process starts with it: Robolectric keeps static
     * fields for the whole test run, so singletons and once-per-run flags would carry over from
     * earlier tests or launches. Each entry: class, field, initial value.
     */
    private static final Object[][] PROCESS_STATE = {
            {"framework.AppController", "instance", null},
            {"util.EmberPreferences", "instance", null},
            {"util.MarketManager", "instance", null},
            {"util.MarketManager", "playRegionCache", null},
            {"util.MarketManager", "marketAppCache", null},
            {"ui.StartupDialogs", "startupChecked", false},
            {"ui.SearchActivity", "liteNotificationShown", false},
            {"ui.SearchController", "envReported", false},
            {"ui.SearchController", "firstQueryReported", false},
            {"ui.BrowseActivity", "sActive", false},
            {"util.AppCatLoader", "appCat", null},
            {"manager.DictUtils", "currentDict", null},
            {"ui.TtsManager", "instance", null},
            {"ui.TtsManager", "pendingInit", null},
            {"ui.TtsManager", "ttsDisabled", false},
            {"ui.BrowseController", "lowVolumeWarned", false},
    };

    /** Resets the app's per-process state, as when its process is started anew. */
    public static void newProcess() {
        // no service of the app runs in a new process (Robolectric calls no custom @Resetter)
        HostServices.reset();
        for (Object[] state : PROCESS_STATE) {
            try {
                java.lang.reflect.Field field = Class.forName(
                        "com.lannora.dictroid." + state[0]).getDeclaredField((String) state[1]);
                field.setAccessible(true);
                field.set(null, state[2]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // BuiltInDict's constants hold their file's URL on this test's storage, as built anew
        try {
            java.lang.reflect.Field url = BuiltInDict.class.getDeclaredField("dataUrl");
            url.setAccessible(true);
            for (BuiltInDict dict : BuiltInDict.values()) {
                url.set(dict, AppUtils.getDictFile(dict.getLanguage(),
                        dict.name().toLowerCase()).toURL());
            }
        } catch (ReflectiveOperationException | java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Application app() {
        return app;
    }

    /** Starts the activity the manifest names for MAIN/LAUNCHER, as the launcher does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("No launcher activity in the manifest");
        main.setClassName(app, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(main, -1);
    }

    /** Starts an activity with the given intent, as another app or the system would. */
    public Activity start(Intent intent, int requestCode) {
        Class<? extends Activity> cls = activityClass(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        ActivityController<? extends Activity> front = front();
        if (front != null && paused.add(front)) front.pause();
        activities.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
        return controller.get();
    }

    /**
     * Runs the main looper and lets the app's threads work until the screen settles (nothing
     * changes and none of the app's threads runs for two seconds) or the time is up: activities
     * the app starts are launched, finished ones are destroyed and their results handed back.
     * Returns the front activity.
     */
    public Activity run(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        String shown = null;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            pump();
            String now = top() + "|" + dialog() + "|" + screenText();
            if (!now.equals(shown) || appThreadRunning()) {
                shown = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 2000) {
                break;
            }
            sleep(20);
        }
        return top();
    }

    /** Runs until the check holds or the time is up; returns whether it held. */
    public boolean runUntil(java.util.function.BooleanSupplier check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (check.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            sleep(20);
        }
    }

    /**
     * Lets the main looper's clock keep pace with real time and runs what is due, launching and
     * finishing activities on the way.
     */
    private void pump() {
        long now = System.currentTimeMillis();
        long elapsed = lastPump == 0 ? 0 : Math.max(0, now - lastPump);
        lastPump = now;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(elapsed));
        step();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long lastPump;

    /** Whether a thread of the app (one running the app's code) is busy rather than waiting. */
    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t
                : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()
                    || t.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.lannora.dictroid.")) return true;
            }
        }
        return false;
    }

    private void step() {
        Intent started;
        // every activity started so far, before those that finished hand back their results
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = null;
            // startActivityForResult records its intent twice: take its request code with it.
            // (an activity that finished with the others, e.g. a redirect, leaves no top)
            ShadowActivity.IntentForResult pending = top() == null ? null
                    : shadowOf(top()).peekNextStartedActivityForResult();
            if (pending != null && pending.intent == started) {
                forResult = shadowOf(top()).getNextStartedActivityForResult();
            }
            if (resolves(started)) start(started, forResult == null ? -1 : forResult.requestCode);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) continue;
            int requestCode = requestCodes.get(i);
            ActivityController<? extends Activity> done = activities.get(i);
            if (paused.add(done)) done.pause();
            if (stopped.add(done)) done.stop();
            done.destroy();
            paused.remove(done);
            stopped.remove(done);
            activities.remove(i);
            requestCodes.remove(i);
            results.remove(done);
            if (requestCode >= 0 && i > 0) {
                // Android hands the result over when its caller comes to the front again
                ShadowActivity finished = shadowOf(activity);
                Activity caller = activities.get(i - 1).get();
                int resultCode = finished.getResultCode();
                Intent data = finished.getResultIntent();
                results.computeIfAbsent(activities.get(i - 1), c -> new ArrayList<>()).add(() ->
                        shadowOf(caller).receiveResult(activity.getIntent(), resultCode, data));
            }
        }
        // As on Android, only the front activity is resumed; those behind it are stopped.
        ActivityController<? extends Activity> front = front();
        for (ActivityController<? extends Activity> c : activities) {
            if (c == front || c.get().isFinishing()) continue;
            if (paused.add(c)) c.pause();
            if (stopped.add(c)) c.stop();
        }
        if (front != null && stopped.remove(front)) front.restart();
        if (front != null && results.containsKey(front)) results.remove(front).forEach(Runnable::run);
        if (front != null && paused.remove(front)) front.resume();
    }

    /** The front activity that is not finishing, if any. */
    private ActivityController<? extends Activity> front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) return activities.get(i);
        }
        return null;
    }

    private boolean resolves(Intent intent) {
        if (intent.getComponent() != null) {
            return app.getPackageName().equals(intent.getComponent().getPackageName());
        }
        return !app.getPackageManager().queryIntentActivities(intent, 0).isEmpty()
                && app.getPackageName().equals(app.getPackageManager()
                        .queryIntentActivities(intent, 0).get(0).activityInfo.packageName);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The dialog in front, if one is showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The text the screen shows: the front activity's visible text, then its dialog's. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        if (top() != null) collectText(top().getWindow().getDecorView(), text);
        if (dialog() != null) collectText(dialog().getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    /** The rows a list shows, each as the texts of its views joined by spaces. */
    public static String rows(android.widget.ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectText(list.getChildAt(i), row);
            rows.add(row.toString().replaceAll("\\s+", " ").trim());
        }
        return String.join(" | ", rows);
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }

    /** Draws the front activity, with its dialog over it, into a PNG file. */
    public File screenshot(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog() != null) {
            View dialogView = dialog().getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f,
                    (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
