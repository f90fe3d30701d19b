/*
 * Trie node keyed by next letter; a null key ends a syllable.
 */
package com.lannora.dictroid.audio;

import java.util.HashMap;

public class SyllableTrie extends HashMap<Character, SyllableTrie> {

}
