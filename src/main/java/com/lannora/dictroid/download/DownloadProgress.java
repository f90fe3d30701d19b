/*
 * Holds a done/total pair and reports it as a percentage.
 */
package com.lannora.dictroid.download;

public class DownloadProgress {
    public final int done, total;

    public DownloadProgress(int done, int total) {
        // Negative done becomes 0, and a zero or negative total becomes 1.
        this.done = done >= 0 ? done : 0;
        this.total = total > 0 ? total : 1;
    }

    public int percent() {
        // Integer percent: done 3 of total 8 gives 300/8 = 37, and done at or above total gives
        // 100.
        return done > 0 && total > 0 ? (done < total ? ((done * 100) / total)
                : 100) : 0;
    }
}
