package com.lannora.dictroid.subject.en.model;

import com.lannora.dictroid.entry.Entry;

/**
 * Entry of the english subject.
 */
public interface EnglishEntry extends Entry {
}
