/*
 * Keeps an ordering of external link targets for English queries and offers the applicable ones as
 * launch actions. The constructor restores the order saved as comma-separated names in
 * preferences, then appends every link that was not saved. provideSet walks that list in order.
 * moveToFront, called when an action builds its intent, reorders the list and writes it back.
 */
package com.lannora.dictroid.subject.en;

import android.content.SharedPreferences;
import android.util.Log;

import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.ItemSetProvider;
import com.lannora.dictroid.framework.LaunchableItem;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.subject.en.model.EnglishQuery;
import com.lannora.dictroid.subject.zh.ChineseSubject;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

class ExternalLinksProvider implements ItemSetProvider<EnglishQuery> {


    private static final String TAG = ExternalLinksProvider.class.getSimpleName();

    /**
     * Preference key holding the saved link order as comma-separated names.
     */
    private static final String PREFS_KEY = "externalLinkList_" + Language.EN;

    /**
     * Chinese display settings passed to each link's applicability check and intent builder.
     */
    final HanziPrefs hanziPrefs;

    protected final AppController app;
    /**
     * The list of links, first is preferred.
     */
    private final List<ExternalLink> links;


    ExternalLinksProvider(AbstractSubject englishSubject) {
        // the application instance
        this.app = englishSubject.getSession().getAppConfig();
        // the config defining how chinese entries will be displayed (i.e. which dict and what options)
        this.hanziPrefs = ((ChineseSubject) englishSubject.getSession().getSubjectDictionary(Language.ZH)).getHanziPrefs();

        links = new ArrayList<ExternalLink>();
        String linksStr = app.prefs.getString(PREFS_KEY, "");
        if (!StringUtils.isBlank(linksStr)) {
            for (String linkName : linksStr.split(",")) {
                if (!StringUtils.isBlank(linkName)) {
                    try {
                        // Upper-casing first makes saved names match the enum constants regardless
                        // of case.
                        ExternalLink link = ExternalLink.valueOf(linkName.toUpperCase());
                        if (link != null) {
                            links.add(link);
                        }
                    } catch (Exception e) {
                        // valueOf throws for unknown names
                        Log.w(TAG, "Unidentified link in prefs: " + linkName);
                    }
                }
            }
        }
        // Appends missing links in declaration order. Example: saved "b,c" with links A, B and C
        // gives [B, C, A].
        for (ExternalLink link : ExternalLink.values()) {
            if (!links.contains(link)) {
                // add links not found in saved links
                links.add(link);
            }
        }
    }


    @Override
    public LinkedHashSet<LaunchableItem> provideSet(EnglishQuery englishQuery) {
        LinkedHashSet<LaunchableItem> result = new LinkedHashSet<LaunchableItem>();
        // A blank headword gives an empty set; the LinkedHashSet keeps the preferred order of the
        // links.
        if (!StringUtils.isBlank(englishQuery.getPrimaryKey())) {
            for (ExternalLink link : links) {
                if (link.isApplicable(englishQuery, hanziPrefs, app)) {
                    result.add(createAction(link, englishQuery));
                }
            }
        }
        return result;
    }


    private LaunchableItem createAction(ExternalLink link, EnglishQuery query) {
        return new ExternalLinkAction(this, link, query);
    }

    void moveToFront(ExternalLink link) {
        // Nothing is written when the link is already first. Otherwise it moves to index 0 and the
        // whole list is saved with a synchronous commit. Example: [B, C, A] with A launched
        // becomes [A, B, C].
        if (links.get(0) != link) {
            links.remove(link);
            links.add(0, link);
            Log.d(TAG, "Updating prefs with new ordering of external links...");
            SharedPreferences.Editor prefsEditor = app.prefs.edit();
            String linkListStr = AppUtils.joinWithCommas(links);
            prefsEditor.putString(PREFS_KEY, linkListStr);
            prefsEditor.commit();
        }
    }
}
