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
 * The app's services are created when the app binds them (robolectric.bindRealServices, set in
 * pom.xml). The looper and the app's own background threads run until the screen settles.
 */
public class AndroidHost {

    /** Free space reported for external storage, in 4 KiB blocks (1 GiB). */
    private static final int FREE_BLOCKS = 262144;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Live activities, oldest first, each with the request code it was started for (-1: none). */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private final List<Integer> requestCodes = new ArrayList<>();

    /** A device with its card mounted and space free on it. */
    public AndroidHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = Environment.getExternalStorageDirectory();
        external.mkdirs();
        ShadowStatFs.registerStats(external, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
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
        activities.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
        return controller.get();
    }

    /**
     * Runs the main looper and lets the app's threads work until the screen settles (nothing
     * changes for two seconds) or the time is up: activities the app starts are launched,
     * finished ones are destroyed and their results handed back. Returns the front activity.
     */
    public Activity run(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        String shown = null;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            step();
            shadowOf(Looper.getMainLooper()).idle();
            String now = top() + "|" + dialog() + "|" + screenText();
            if (!now.equals(shown)) {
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
            shadowOf(Looper.getMainLooper()).idle();
            step();
            shadowOf(Looper.getMainLooper()).idle();
            if (check.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            sleep(20);
        }
    }

    private void step() {
        ShadowActivity.IntentForResult forResult = null;
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            // startActivityForResult records its intent twice: take its request code with it.
            ShadowActivity.IntentForResult pending =
                    shadowOf(top()).peekNextStartedActivityForResult();
            if (pending != null && pending.intent == started) {
                forResult = shadowOf(top()).getNextStartedActivityForResult();
            }
            if (resolves(started)) start(started, forResult == null ? -1 : forResult.requestCode);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) continue;
            int requestCode = requestCodes.get(i);
            activities.get(i).pause().stop().destroy();
            activities.remove(i);
            requestCodes.remove(i);
            if (requestCode >= 0 && i > 0) {
                ShadowActivity finished = shadowOf(activity);
                shadowOf(activities.get(i - 1).get()).receiveResult(
                        new Intent(), finished.getResultCode(), finished.getResultIntent());
                ActivityController<? extends Activity> caller = activities.get(i - 1);
                caller.get().getIntent();
            }
        }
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text the screen shows: the front activity's visible text, then its dialog's. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        if (top() != null) collectText(top().getWindow().getDecorView(), text);
        if (dialog() != null) collectText(dialog().getWindow().getDecorView(), text);
        return text.toString().trim();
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
