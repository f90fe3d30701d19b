/*
 * Routes incoming intents to another screen and then closes itself. Shared text and flashcard
 * requests open the word screen of the subject from Language.fromPackageName. Otherwise the
 * section of the data URI picks BrowseActivity or SearchActivity, and the original intent's
 * contents are carried over. Unknown URIs are logged and dropped.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.UriSection;
import com.lannora.dictroid.util.UriSubsection;

/** Used for incoming ACTION_SEND and org.openintents.indiclash.CREATE_FLASHCARD
 * intents and data URIs, redirects to the matching activity. */
public class RedirectActivity extends Activity {
    
    private static final String TAG = RedirectActivity.class.getSimpleName();

    /**
     * Shared text goes to the word screen; otherwise the URI section picks the target. Every path
     * calls finish().
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) return;
        Uri uri = intent.getData();
        boolean doText = false;
        String text = null;
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            doText = true;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The extra is read first as a CharSequence and flattened with String.valueOf; the
                // plain string extra is the second try.
                CharSequence extra = extras.getCharSequence(
                        android.content.Intent.EXTRA_TEXT);
                if (extra != null) text = String.valueOf(extra);
                else text = intent.getStringExtra(
                        android.content.Intent.EXTRA_TEXT);
            }
        } else if ("org.openintents.indiclash.CREATE_FLASHCARD".equals(action)) {
            doText = true;
            text = intent.getStringExtra("SOURCE_TEXT");
        }
        if (doText) {
            if (StringUtils.isBlank(text)) {
                Log.i(TAG, "No text specified in intent");
                // Blank text still opens the word screen, with an empty query.
                text = "";
            } else {
                text = MatchMode.normalize(text);
                // Only text that contains Hanzi is rewritten. Other characters are replaced with
                // an ellipsis marker, then one leading and one trailing marker are cut, so a
                // result of "…你好…" ends as "你好".
                if (HanziUtil.containsHanzi(text)) {
                    text = HanziUtil.replaceNonHanzi(text,
                            "\u2026");
                    if (text.startsWith("\u2026"))
                        text = text.substring(1);
                    if (text.endsWith("\u2026"))
                        text = text.substring(0, text.length() - 1);
                }
                Log.i(TAG, "Using text from intent: " + text);
            }
            Language.fromPackageName(this).getSubject().startWordActivity(this, null, text);
            finish();
            return;
        }
        
        Class<? extends Activity> redirectClass;
        // Without a data URI the search screen opens.
        if (uri == null) {
            redirectClass = SearchActivity.class;
        } else {
            UriSection section = UriSection.parseSection(uri);
            if (section == null) {
                Log.w(TAG, "Ignoring intentUri because don't know how " +
                        "to handle it: " + uri);
                finish();
                return;
            } else switch (section) {
            case APP:
                UriSubsection subsection = UriSubsection.parseSubsection(uri);
                // In the APP section only the STREAM subsection browses; any other subsection, or
                // none, goes to search.
                if (subsection == UriSubsection.STREAM)
                    redirectClass = BrowseActivity.class;
                else
                    redirectClass = SearchActivity.class;
                break;
            case DICT:
            case LIST:
            case WORD:
                redirectClass = BrowseActivity.class;
                break;
            default:
                Log.w(TAG, "Nothing to do for intent: " + uri);
                finish();
                return;
            }
        }
        Intent redirect = new Intent();
        // fillIn with no flags copies the incoming action, data, extras and other fields into the
        // empty redirect, but not the component, so setClass alone decides the target.
        redirect.fillIn(intent, 0);
        redirect.setClass(this, redirectClass);
        startActivity(redirect);
        finish();
    }
    
}
