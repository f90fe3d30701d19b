/*
 * A launchable item tying one ExternalLink to one Chinese term. The label is the link's resource
 * text looked up through the manager's app. Requesting the intent reorders the manager's saved
 * link list and then has the link build the intent.
 */
package com.lannora.dictroid.subject.zh;

import android.content.Intent;

import com.lannora.dictroid.framework.LaunchableItem;
import com.lannora.dictroid.subject.zh.model.ChineseTerm;

class ExternalLinkAction implements LaunchableItem {

    final ExternalLinkManager manager;
    private final ExternalLink link;
    private final ChineseTerm entry;

    ExternalLinkAction(ExternalLinkManager manager, final ExternalLink link,
                       ChineseTerm chineseTerm) {
        this.manager = manager;
        this.link = link;
        this.entry = chineseTerm;
    }

    @Override
    public CharSequence getLabel() {
        int resId = this.link.getLabelResId();
        return manager.app.getResourceText(resId);
    }

    @Override
    public Intent getIntent() {
        // send the link to the front of the list for next time
        this.manager.moveLinkToFront(this.link);
        return this.link.buildIntent(this.entry, this.manager.normalizer, this.manager.app);
    }

}
