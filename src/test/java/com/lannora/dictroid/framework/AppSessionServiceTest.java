/*
 * Follows AppSessionService through its states as clients and screens see them. With a dictionary
 * installed, a bound session reaches ALIVE. It reports a restart to status listeners as TEAR_DOWN,
 * DORMANT, SET_UP and ALIVE, and stops once unbound. Without a dictionary it opens
 * DictionaryInstallActivity, whose intent carries the listener the service waits on. A reported
 * error leads to a Retry dialog, and a user cancel ends the app. With unmounted storage it stays
 * in REQUEST_FOR_ACTIVITY, tells binding clients of the request and asks again on each retry until
 * the card is back.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.SessionClient;
import com.lannora.dictroid.host.HostServices;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.ui.DictionaryInstallActivity;
import com.lannora.dictroid.ui.InstallError;
import com.lannora.dictroid.ui.InstallListener;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.hanping.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The session service: coming up, telling its listeners, asking for the install or for storage. */
@RunWith(RobolectricTestRunner.class)
public class AppSessionServiceTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        host = new AndroidHost();
    }

    @Test
    public void boundSessionComesAliveTellsListenersOfARestartAndEndsWhenUnbound() {
        TestDictionary.install();
        SessionClient client = SessionClient.bind(host);
        AppSessionService service = client.service;
        // The bound service is the one HostServices records as running, and the one installed
        // dictionary shows in its settings.
        assertSame(HostServices.running(AppSessionService.class), service);
        assertEquals(SessionState.ALIVE, service.state);
        assertEquals(1, service.getSettings().getDicts().size());

        List<SessionState> seen = new CopyOnWriteArrayList<>();
        StatusListener listener = (state, message) -> seen.add(state);
        service.addStatusListener(listener);
        // Adding a listener reports the current state first, so the wait ends with ALIVE already
        // in the list.
        assertTrue(host.runUntil(() -> !seen.isEmpty(), 5000));
        service.restart(); // as after a dictionary install
        // Five states in all: the ALIVE from registration plus the four of the restart.
        assertTrue(String.valueOf(seen), host.runUntil(() -> seen.size() == 5, 30000));
        assertEquals(Arrays.asList(SessionState.ALIVE, SessionState.TEAR_DOWN,
                SessionState.DORMANT, SessionState.SET_UP, SessionState.ALIVE), seen);
        // The client's alive callback ran once, at bind, and the restart does not call it again.
        assertEquals(1, client.aliveCalls);

        service.removeStatusListener(listener);
        client.unbind();
        host.run(3000);
        // With the listener removed before unbinding, the service leaves HostServices and is
        // DORMANT, and no further state reaches the list.
        assertNull(HostServices.running(AppSessionService.class));
        assertEquals(SessionState.DORMANT, service.state);
        assertEquals(5, seen.size());
    }

    @Test
    public void withoutDictionaryTheSessionAsksForTheInstallAndOffersRetryWhenItFails() {
        // No dictionary is installed here, so launch lands on the install screen while the session
        // itself is ALIVE.
        host.launch();
        Activity install = host.run(60000);
        assertEquals(DictionaryInstallActivity.class, install.getClass());
        assertEquals(SessionState.ALIVE, HostServices.running(AppSessionService.class).state);
        Intent intent = install.getIntent();
        // The first install intent asks for the prompt and carries a completion URI with the
        // dictroid scheme.
        assertTrue(intent.getBooleanExtra("showPrompt", false));
        assertTrue(intent.getStringExtra("completionUri"),
                intent.getStringExtra("completionUri").startsWith("dictroid:"));

        // The install screen reports a failure to the listener the intent hands it.
        installListener(install).onDictionaryError(InstallError.ERROR,
                new IllegalStateException("Unable to bind DictionaryInstallService"));
        // Once the error is reported and the install screen closes, the search screen shows the
        // install-dictionary text with a Retry dialog.
        install.finish();
        host.run(20000);
        assertTrue(host.top() instanceof SearchActivity);
        assertTrue(host.screenText(), host.screenText().contains(
                host.app().getString(R.string.install_dictionary)));
        retry();
        Activity again = host.top();
        assertEquals(DictionaryInstallActivity.class, again.getClass());
        // The intent opened by a retry does not ask for the prompt again.
        assertFalse(again.getIntent().getBooleanExtra("showPrompt", true));

        // USER_CANCELLED is reported with a null exception.
        installListener(again).onDictionaryError(InstallError.USER_CANCELLED, null);
        again.finish();
        host.run(20000);
        assertNull(host.top()); // cancelling ends the app
    }

    private static InstallListener installListener(Activity install) {
        // The listener travels in the intent under callback and is read back with getWeakRefExtra.
        return (InstallListener) AppController.getWeakRefExtra(install.getIntent(), "callback");
    }

    @Test
    public void unmountedStorageAsksToRetryUntilTheCardIsBack() {
        // An unmounted card: its mount point is gone, so nothing can be written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        File card = Environment.getExternalStorageDirectory();
        AppUtils.deleteRecursively(card, 10);
        host.launch();
        host.run(60000);
        AppSessionService service = HostServices.running(AppSessionService.class);
        // The session stops in REQUEST_FOR_ACTIVITY, and the screen shows the card-not-ready
        // message.
        assertEquals(SessionState.REQUEST_FOR_ACTIVITY, service.state);
        String notReady = host.app().getString(R.string.sd_card_not_ready);
        assertTrue(host.screenText(), host.screenText().contains(notReady));
        // A client binding now is told of the request, and is let go.
        SessionClient client = new SessionClient();
        // A client bound this way receives the request, whose text is that same message.
        ServiceBinder.bindSession(client, host.app());
        assertTrue(host.runUntil(() -> client.request != null, 10000));
        assertEquals(notReady, client.request.toString());

        retry(); // still unmounted: asked again
        assertEquals(SessionState.REQUEST_FOR_ACTIVITY, service.state);
        assertTrue(host.screenText(), host.screenText().contains(notReady));

        // With the card mounted, its directory recreated and the dictionary installed, one more
        // retry brings the session to ALIVE and the search screen with its query field.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        card.mkdirs();
        TestDictionary.install();
        retry();
        assertEquals(SessionState.ALIVE, service.state);
        assertTrue(host.top() instanceof SearchActivity);
        assertNotNull(host.top().findViewById(R.id.query_edit_text));
        assertFalse(host.screenText(), host.screenText().contains(notReady));
        assertEquals(0, client.aliveCalls); // a request ended its status handling
    }

    private void retry() {
        AlertDialog dialog = (AlertDialog) host.dialog();
        // The positive button must read Retry before it is clicked. The host then runs so the next
        // state settles.
        assertEquals(host.app().getString(R.string.retry),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(60000);
    }
}
