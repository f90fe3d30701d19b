/*
 * Adds no members of its own; implementers need only satisfy SupportCheck.
 */
package com.lannora.dictroid.manager;

import com.lannora.dictroid.util.SupportCheck;

public interface DictionaryCallback extends
        SupportCheck {
}
