/*
 * Supplies the external link actions for a Chinese term in an order kept in shared preferences as
 * a comma-joined list of ExternalLink names. The constructor restores the saved order and appends
 * any constant not yet listed. getLinks filters that list with appliesTo and wraps each match in
 * an ExternalLinkAction. Launching an action calls moveLinkToFront, which puts that link first and
 * rewrites the preference, so the most recently launched link leads next time.
 */
package com.lannora.dictroid.subject.zh;

import android.content.SharedPreferences;
import android.util.Log;

import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.ItemSetProvider;
import com.lannora.dictroid.framework.LaunchableItem;
import com.lannora.dictroid.subject.zh.model.ChineseTerm;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

class ExternalLinkManager implements ItemSetProvider {

    private static final String TAG = ExternalLinkManager.class.getSimpleName();
    /**
     * The key carries the language suffix, keeping this ordering separate per language.
     */
    private static final String PREFS_KEY = "externalLinkList_" + Language.ZH;

    protected final AppController app;

    protected final HanziPrefs normalizer;


    @Override
    public LinkedHashSet<? extends LaunchableItem> provideSet(EntryKey entryKey) {
        // The key is cast without a check, so a non-Chinese key throws ClassCastException.
        return getLinks((ChineseTerm) entryKey);
    }

    private final List<ExternalLink> linkOrder;

    ExternalLinkManager(HanziPrefs prefs, AppController controller) {
        this.app = controller;
        this.normalizer = prefs;

        this.linkOrder = new ArrayList<ExternalLink>();
        String linkList = app.prefs.getString(PREFS_KEY, "");
        if (!StringUtils.isBlank(linkList)) {
            // Blank items are skipped and names are upper-cased before valueOf. An unknown name
            // throws IllegalArgumentException, which is caught and logged, so a stale entry only
            // drops out.
            String[] items = linkList.split(",");
            for (String itemStr : items) {
                if (StringUtils.isBlank(itemStr)) continue;
                try {
                    ExternalLink link = ExternalLink.valueOf(itemStr.toUpperCase());
                    if (link != null) {
                        linkOrder.add(link);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unidentified link in prefs: " + itemStr);
                }
            }
        }
        // Appends every constant not restored, in declaration order, so each link appears at least
        // once even when the preference is empty.
        for (ExternalLink link : ExternalLink.values()) {
            if (!linkOrder.contains(link)) {
                linkOrder.add(link);
            }
        }
    }

    public LinkedHashSet<? extends LaunchableItem> getLinks(ChineseTerm chineseTerm) {
        // The parameter is already a ChineseTerm, so this test fails only for null, which yields
        // the shared empty set.
        if (!(chineseTerm instanceof ChineseTerm))
            return AppUtils.getEmptySet();
        LinkedHashSet<LaunchableItem> links = new LinkedHashSet<LaunchableItem>();
        String term = formatTerm(chineseTerm, normalizer);
        // A term that formats to blank gets an empty set before any link is checked.
        if (StringUtils.isBlank(term)) return links;
        for (ExternalLink link : linkOrder) {
            if (link.appliesTo(chineseTerm, normalizer, this.app)) {
                // LinkedHashSet keeps the linkOrder sequence, so the menu follows the saved
                // ordering.
                links.add(createLink(link, chineseTerm));
            }
        }
        return links;
    }

    private LaunchableItem createLink(final ExternalLink link, ChineseTerm chineseTerm) {
        return new ExternalLinkAction(this, link, chineseTerm);
    }

    void moveLinkToFront(final ExternalLink link) {
        // Reads index 0, so linkOrder must not be empty; the early return avoids a preference
        // write when nothing changes.
        if (linkOrder.get(0) == link) {
            // if it is at the front, no need to save it again
            return;
        }
        // Removes the first occurrence and reinserts it at the front: [A, B, C] with C launched
        // becomes [C, A, B]. The list is joined with commas and committed synchronously.
        linkOrder.remove(link);
        linkOrder.add(0, link);
        // save ordering on to the shared preferences
        Log.d(TAG, "Updating prefs with new ordering of external links...");
        SharedPreferences.Editor editor = app.prefs.edit();
        String dstLinkOrder = AppUtils.joinWithCommas(linkOrder);
        editor.putString(PREFS_KEY, dstLinkOrder);
        editor.commit();
    }

    static String formatTerm(ChineseTerm chineseTerm, HanziPrefs normalizer) {
        // Uses the current character-type preference with foreign text included; getLinks treats a
        // blank result as having no links.
        return chineseTerm.format(normalizer.getCharType(), true);
    }
}
