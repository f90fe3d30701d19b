package com.lannora.dictroid.subject.en;

import android.app.SearchManager;
import android.content.Intent;

import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.subject.en.model.EnglishQuery;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;

/**
 * The external links offered for an English headword, in their default order. The names are
 * stored in preferences by ExternalLinksProvider, so a constant keeps its name once released.
 */
enum ExternalLink {

    /** A web search for the headword. */
    WEB_SEARCH(R.string.external_link_web_search) {
        @Override
        Intent createIntent(EnglishQuery query, HanziPrefs hanziPrefs, AppController app) {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, query.getPrimaryKey().trim());
            return intent;
        }
    },

    /** Sends the headword as plain text to another app. */
    SEND_TEXT(R.string.external_link_send_text) {
        @Override
        Intent createIntent(EnglishQuery query, HanziPrefs hanziPrefs, AppController app) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, query.getPrimaryKey().trim());
            return intent;
        }
    };

    private final int labelId;

    ExternalLink(int labelId) {
        this.labelId = labelId;
    }

    int getLabelId() {
        return labelId;
    }

    /**
     * @return true if the link can be offered for the query: it needs a headword
     */
    boolean isApplicable(EnglishQuery query, HanziPrefs hanziPrefs, AppController app) {
        return !StringUtils.isBlank(query.getPrimaryKey());
    }

    /**
     * @return the intent that opens the link for the query
     */
    abstract Intent createIntent(EnglishQuery query, HanziPrefs hanziPrefs, AppController app);
}
