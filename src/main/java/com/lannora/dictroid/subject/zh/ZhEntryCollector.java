/*
 * Collects the longest-matching entries reported for one start position during decomposition. It
 * writes the best score, the advance length and the match list into holders the caller owns, and
 * the caller reads them after every dictionary has reported.
 */
package com.lannora.dictroid.subject.zh;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.subject.zh.model.ChineseEntryHolder;
import com.lannora.dictroid.subject.zh.model.ChineseTerm;
import com.lannora.dictroid.util.Readiness;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ZhEntryCollector implements EntryAppendable {

    final ChineseSubject subject;
    private final AtomicInteger bestScore;
    private final AtomicInteger bestEnd;
    private final List matches;
    private final Readiness cancelCheck;

    ZhEntryCollector(ChineseSubject subject, final AtomicInteger bestScore, final AtomicInteger bestEnd, final List matches, final Readiness cancelCheck) {
        this.subject = subject;
        this.bestScore = bestScore;
        this.bestEnd = bestEnd;
        this.matches = matches;
        this.cancelCheck = cancelCheck;
    }

    @Override
    public boolean appendEntry(final Entry entry) {
        // A null entry also fails this test and throws.
        if ((entry instanceof ChineseEntryHolder) == false) {
            throw new IllegalArgumentException(
                    "entry is not ZH: " + entry);
        }
        final ChineseTerm brief = ((ChineseEntryHolder) entry).getTerm();
        final int matchLength = brief.getLength(false);
        final int matchLen = bestScore.get();
        // Scores start at -1, so the first entry is always kept. A longer match clears the list
        // and an equal one joins it; for scores 2, 3, 3 only the two 3s remain, and a shorter
        // match is dropped.
        if (matchLength > matchLen) {
            bestScore.set(matchLength);
            bestEnd.set(brief.getLength(true));
            matches.clear();
        }
        if (matchLength >= matchLen) {
            matches.add(entry);
        }
        // Returning false once the cancel check is ready tells the reporting dictionary to stop.
        return !cancelCheck.isReady();
    }

    @Override
    public boolean appendEntries(final Collection entries) {
        if (entries == null) {
            throw new NullPointerException("entries null");
        }
        for (final Object o : entries) {
            if (!appendEntry((Entry) o)) return false;
        }
        return true;
    }
}
