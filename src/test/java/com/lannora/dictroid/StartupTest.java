/*
 * Launches the app as a fresh process and checks that, after host.run(60000), it is on
 * DictionaryInstallActivity with a dialog whose text includes the install_dictionary string.
 */
package com.lannora.dictroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.ui.DictionaryInstallActivity;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void freshDeviceComesUpToTheInstallPrompt() {
        AndroidHost.newProcess();
        AndroidHost host = new AndroidHost();
        host.launch();
        host.run(60000);
        assertEquals(DictionaryInstallActivity.class, host.top().getClass());
        assertNotNull(host.dialog());
        // The screen text is the failure message, so a failed check shows what was on screen.
        assertTrue(host.screenText(), host.screenText().contains(
                host.app().getString(R.string.install_dictionary)));
    }
}
