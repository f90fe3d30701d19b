/*
 * Copies a real TrueType file into the Chinese fonts folder. It checks that the session's ZH
 * dictionary exposes a CustomFontManager that has loaded it, toasts its file name and applies its
 * typeface to views. It then unbinds, renames the file and starts a new process, expecting a new
 * manager that reports the new name. loadedFont waits on awaitLoaded before checking the manager
 * is enabled and has a typeface.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.SessionClient;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** A font file the user puts in the fonts folder is found, loaded and found again once renamed. */
@RunWith(RobolectricTestRunner.class)
public class CustomFontManagerTest {

    @Test
    public void fontInTheFontsFolderIsDetectedLoadedAndRedetectedAfterARename() throws Exception {
        AndroidHost.newProcess();
        AndroidHost host = new AndroidHost();
        TestDictionary.install();
        File fonts = AppUtils.getFontsDir(Language.ZH);
        // In a fresh process the fonts dir may not exist yet, so it is created before the copy.
        fonts.mkdirs();
        File font = new File(fonts, "kai.ttf");
        try (InputStream in = getClass().getResourceAsStream("/fonts/AndroidClock.ttf")) {
            Files.copy(in, font.toPath()); // a real font, from Robolectric's runtime
        }

        SessionClient client = SessionClient.bind(host);
        CustomFontManager manager = loadedFont(client);
        assertEquals("kai.ttf", manager.getFilename());
        // The host runs before the detection toast with the file name is read.
        host.run(2000);
        assertEquals(host.app().getString(R.string.custom_font_detected, "kai.ttf"),
                ShadowToast.getTextOfLatestToast());
        TextView view = new TextView(host.app());
        manager.applyStyle(view);
        assertNotNull(view.getTypeface());
        // The view gets the same Typeface object the manager holds.
        assertTrue(view.getTypeface() == manager.typeface);

        // Renamed while the app is not running: the next start forgets the old name.
        client.unbind();
        // The host runs after unbinding and before the rename.
        host.run(2000);
        assertTrue(font.renameTo(new File(fonts, "song.ttf")));
        AndroidHost.newProcess();
        CustomFontManager restarted = loadedFont(SessionClient.bind(host));
        assertNotSame(manager, restarted);
        assertEquals("song.ttf", restarted.getFilename());
    }

    private static CustomFontManager loadedFont(SessionClient client) {
        CustomFontManager manager = (CustomFontManager) client.service
                .getSubjectDictionary(Language.ZH).getConfigStore();
        manager.awaitLoaded();
        assertTrue(manager.isEnabled());
        assertTrue(manager.shouldUnderline()); // a typeface is loaded
        return manager;
    }
}
