/*
 * Declares a single no-argument action, `execute`, that callers can run.
 */
package com.lannora.dictroid.util;

public interface Callback {
    void execute();
}
