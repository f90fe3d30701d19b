/*
 * Cycles the starred list to the next subject in the given list and saves the choice. It acts only
 * when no search results are shown and the quicks view is on the STARRED tab. It then updates the
 * activity's starredMgr, the quicks view, the list button icon and currentSubject, and stores the
 * subject code under "#defaultStarredListSubject".
 */
package com.lannora.dictroid.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.lannora.dictroid.framework.ServiceBinder;
import com.lannora.dictroid.subject.AbstractSubject;

import java.util.List;

class StarredSubjectClickListener implements View.OnClickListener {

    final SearchActivity activity;

    private final List/*<AbstractSubject>*/subjects;

    private final SearchController searchController;

    StarredSubjectClickListener(SearchActivity activity, List/*<AbstractSubject>*/subjects, SearchController searchController) {
        this.activity = activity;
        this.subjects = subjects;
        this.searchController = searchController;
    }

    @Override
    public void onClick(View ignored) {
        if (activity.currentResults != null || !QuicksTab.STARRED.equals(activity.quicksView.getCurrentTab())) {
            return;
        }
        // Example: with three subjects and the current one at index 2, the next index wraps to 0,
        // and a current subject missing from the list also starts at 0. The list must not be
        // empty, because index 0 is read.
        int ix = subjects.indexOf(activity.currentSubject);
        if (ix < 0) {
            ix = 0;
        } else {
            ix = (ix + 1) % (subjects.size());
        }
        final AbstractSubject subject = (AbstractSubject) subjects.get(ix);
        final com.lannora.dictroid.framework.StarredDatabase starredMgr = subject.getManager();
        // A subject without a manager leaves everything unchanged, including currentSubject, so
        // the next click computes the same index again.
        if (starredMgr == null) {
            return;
        }
        Log.i(SearchActivity.LOG_TAG,
                "Switching to StarredMgr: " + subject.getSubjectCode());
        activity.starredMgr = starredMgr;
        activity.quicksView.setStarredMgr(starredMgr);
        activity.listButton.setImageResource(ServiceBinder.getLangDrawable(subject.getSubjectCode()));
        activity.currentSubject = subject;
        final SharedPreferences.Editor editor =
                this.searchController.prefs.edit();
        editor.putString("#defaultStarredListSubject",
                activity.currentSubject.getSubjectCode().getCode());
        editor.commit();
    }

}
