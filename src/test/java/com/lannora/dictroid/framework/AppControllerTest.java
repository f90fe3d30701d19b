/*
 * Exercises AppController, reached through a bound session or getInstance. It covers toasts and
 * their cancelling across threads, clipboard text that survives a new process, and the user's
 * theme. setUp gives every test a fresh process and the test dictionary before any controller is
 * made. A toast asked for on the main thread shows at once. One from another thread appears only
 * after the main looper idles, and the test uses that to tell the two apart.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.SessionClient;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app controller's toasts, clipboard memory and theme. */
@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        host = new AndroidHost();
        TestDictionary.install();
    }

    @Test
    public void toastsShowNowOnTheMainThreadAndPostedFromOthers() throws Exception {
        AppController controller = SessionClient.bind(host).service.getAppConfig();
        controller.showToastRes(R.string.no_matches);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("No matches", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        controller.showToastRes(R.string.exported_to_X, "/card/starred_zh.tsv");
        assertEquals(host.app().getString(R.string.exported_to_X, "/card/starred_zh.tsv"),
                ShadowToast.getTextOfLatestToast());
        // The first Toast object is reused for the second message, and a text over 20 characters
        // makes it LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, toast.getDuration()); // over 20 characters

        Thread worker = new Thread(() -> controller.showToastRes(R.string.please_wait));
        worker.start();
        worker.join();
        // Until the main looper runs, the latest text is still the exported message, so the
        // worker's toast was posted rather than shown.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exported"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.app().getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        // Null hides the current toast: the reused Toast is cancelled.
        controller.showToast(null);
        assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void copiedTextReachesTheClipboardAndIsRememberedAcrossRestarts() {
        AppController controller = SessionClient.bind(host).service.getAppConfig();
        // Non-ASCII, comma, percent, ampersand and hash characters show that the text is copied
        // unchanged.
        String text = "你好, 100% & #more";
        controller.copyToClipboard(text);
        ClipboardManager clipboard =
                (ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getText().toString());
        assertEquals(text, controller.getLastClipboard());

        AndroidHost.newProcess();
        AppController restarted = AppController.getInstance(host.app());
        // After a new process the controller is a different instance, yet it returns the same last
        // clipboard text from stored state.
        assertNotSame(controller, restarted);
        assertEquals(text, restarted.getLastClipboard());
    }

    @Test
    public void nightThemeSetByTheUserAppliesToTheScreens() {
        AppController controller = AppController.getInstance(host.app());
        assertEquals(ThemeMode.DEFAULT, controller.getUserTheme());
        // The theme is set before launch, so the search screen is created with it.
        controller.setUserTheme(ThemeMode.NIGHT);
        host.launch();
        Activity search = host.run(60000);
        assertEquals(R.style.Theme_Night, (int) shadowOf(search).callGetThemeResId());
        TypedValue background = new TypedValue();
        search.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // The night theme resolves the window background to opaque black.
        assertEquals(0xff000000, background.data);

        // An unknown name written straight into the prefs under userTheme makes getUserTheme fall
        // back to DEFAULT.
        controller.prefs.edit().putString("userTheme", "sepia").commit();
        assertEquals(ThemeMode.DEFAULT, controller.getUserTheme()); // unknown name
    }
}
