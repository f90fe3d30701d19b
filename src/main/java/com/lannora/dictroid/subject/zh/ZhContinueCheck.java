/*
 * Turns an EntryAppendable into a Readiness. Appending null asks the results whether to go on, and
 * isReady returns true once they answer false, meaning stop.
 */
package com.lannora.dictroid.subject.zh;

import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.util.Readiness;

class ZhContinueCheck implements Readiness {

    final ChineseSubject subject;
    private final EntryAppendable checker;

    ZhContinueCheck(ChineseSubject subject, EntryAppendable checker) {
        this.subject = subject;
        this.checker = checker;
    }

    @Override
    public boolean isReady() {
        return !checker.appendEntry(null);
    }
}
