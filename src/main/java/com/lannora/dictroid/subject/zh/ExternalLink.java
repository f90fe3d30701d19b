package com.lannora.dictroid.subject.zh;

import android.app.SearchManager;
import android.content.Intent;

import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.subject.zh.model.ChineseTerm;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;

/**
 * The external links offered for a Chinese term, in their default order. The names are stored in
 * preferences by ExternalLinkManager, so a constant keeps its name once released.
 */
enum ExternalLink {

    /** A web search for the hanzi of the term, in the forms the user displays. */
    WEB_SEARCH(R.string.external_link_web_search) {
        @Override
        boolean appliesTo(ChineseTerm term, HanziPrefs prefs, AppController app) {
            return HanziUtil.containsHanzi(ExternalLinkManager.formatTerm(term, prefs));
        }

        @Override
        Intent buildIntent(ChineseTerm term, HanziPrefs prefs, AppController app) {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, ExternalLinkManager.formatTerm(term, prefs));
            return intent;
        }
    },

    /** Sends the hanzi of the term, with its pinyin when known, as plain text to another app. */
    SEND_TEXT(R.string.external_link_send_text) {
        @Override
        boolean appliesTo(ChineseTerm term, HanziPrefs prefs, AppController app) {
            return !StringUtils.isBlank(ExternalLinkManager.formatTerm(term, prefs));
        }

        @Override
        Intent buildIntent(ChineseTerm term, HanziPrefs prefs, AppController app) {
            String text = ExternalLinkManager.formatTerm(term, prefs);
            if (!StringUtils.isBlank(term.getTertiaryKey())) {
                text += " " + term.getTertiaryKey().trim();
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return intent;
        }
    };

    private final int labelResId;

    ExternalLink(int labelResId) {
        this.labelResId = labelResId;
    }

    int getLabelResId() {
        return labelResId;
    }

    /**
     * @return true if the link can be offered for the term
     */
    abstract boolean appliesTo(ChineseTerm term, HanziPrefs prefs, AppController app);

    /**
     * @return the intent that opens the link for the term
     */
    abstract Intent buildIntent(ChineseTerm term, HanziPrefs prefs, AppController app);
}
