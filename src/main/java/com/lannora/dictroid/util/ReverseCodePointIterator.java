/*
 * Yields a string's code points from last to first: index starts at the length, and each step
 * moves back one or two chars, so a surrogate pair comes out as one code point.
 */
package com.lannora.dictroid.util;

import java.util.Iterator;

class ReverseCodePointIterator implements Iterator<Integer> {

    private final String text;

    int index;

    ReverseCodePointIterator(String text) {
        this.text = text;
        this.index = text.length();
    }

    @Override
    public Integer next() {
        return previousCodePoint();
    }

    @Override
    public boolean hasNext() {
        return index > 0;
    }

    public Integer previousCodePoint() {
        int prev = text.codePointBefore(index);
        index -= Character.charCount(prev);
        return prev;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
