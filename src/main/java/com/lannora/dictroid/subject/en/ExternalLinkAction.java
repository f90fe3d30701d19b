/*
 * Wraps one external link for one English query as a launchable item. Building its intent first
 * asks the provider to move that link to the front, so the saved order follows the last link
 * launched.
 */
package com.lannora.dictroid.subject.en;

import android.content.Intent;

import com.lannora.dictroid.framework.LaunchableItem;
import com.lannora.dictroid.subject.en.model.EnglishQuery;

class ExternalLinkAction implements LaunchableItem {

    final ExternalLinksProvider links;
    private final ExternalLink link;
    private final EnglishQuery query;

    ExternalLinkAction(ExternalLinksProvider links, ExternalLink link, EnglishQuery query) {
        this.links = links;
        this.link = link;
        this.query = query;
    }

    @Override
    public CharSequence getLabel() {
        int labelId = link.getLabelId();
        return links.app.getResourceText(labelId);
    }

    @Override
    public Intent getIntent() {
        links.moveToFront(link);
        return link.createIntent(query, links.hanziPrefs, links.app);
    }
}
