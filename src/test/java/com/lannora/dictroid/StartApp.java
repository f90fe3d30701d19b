package com.lannora.dictroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.AppCat;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.hanping.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command (see README): launches the app on a fresh device as its user does, lets it
 * run its own start-up, prints what the screen then shows and saves a screenshot. Given
 * -Dserver=HOST:PORT, that server's catalogue goes on the card as appcat.xml first and the
 * install prompt is answered with OK; given -Dquery=TEXT, TEXT is then typed into the query box
 * and the rows of the results list are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server");
        String query = System.getProperty("query");
        AndroidHost.newProcess();
        AndroidHost host = new AndroidHost();
        if (server != null) {
            // the file a user copies to the card's root
            URL appcat = new URL(AppCat.buildUrl(server, host.app().getPackageName(), "appcat.xml"));
            try (InputStream in = appcat.openStream()) {
                Files.copy(in, new File(Environment.getExternalStorageDirectory(), "appcat.xml")
                        .toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Activity launched = host.launch();
        host.run(60000);
        if (server != null && host.dialog() instanceof AlertDialog) {
            pressOk(host); // the install prompt
            // the install ends with the app come up anew on its search screen
            host.runUntil(() -> AppUtils.getDictFile(Language.ZH, "cccedict").exists()
                    && host.top() instanceof SearchActivity && host.top() != launched, 300000);
            host.run(20000);
        }
        if (query != null && host.top() instanceof SearchActivity) {
            if (host.dialog() instanceof AlertDialog) pressOk(host); // the first-run welcome
            EditText box = host.top().findViewById(R.id.query_edit_text);
            box.setText(query);
            ListView results = host.top().findViewById(R.id.ResultsListView);
            host.runUntil(() -> results.getChildCount() > 0, 20000);
            host.run(20000);
            System.out.println("=== Results for " + query + " ===");
            System.out.println(AndroidHost.rows(results).replace(" | ", "\n"));
        }
        System.out.println("=== Screen: " + host.top().getClass().getSimpleName() + " ===");
        System.out.println(host.screenText());
        File png = host.screenshot(new File("target/screenshot.png"));
        System.out.println("=== Screenshot: " + png.getAbsolutePath() + " ===");
    }

    /** Presses OK on the dialog in front, as its user does. */
    private static void pressOk(AndroidHost host) {
        System.out.println("=== OK on: " + host.screenText().replace('\n', ' ') + " ===");
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
