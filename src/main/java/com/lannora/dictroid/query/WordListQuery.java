/*
 * Query for the contents of one word list, with its subject code derived from the descriptor's uri
 * at construction. Equality and hash depend only on the wrapped descriptor, which compares by uri.
 */
package com.lannora.dictroid.query;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FragmentType;
import com.lannora.dictroid.util.Language;

public class WordListQuery extends SubjectQuery {
    
    public WordListQuery(WordListDescriptor wordListDesc) {
        super();
        if (wordListDesc == null) throw new NullPointerException("Passed null wordListDesc");
        this.wordList = wordListDesc;
        // Language.fromUri may return null, and nothing here checks that, so subjectCode can be
        // null.
        subjectCode = Language.fromUri(wordListDesc.uri);
    }

    public boolean isStarred() {
        return FragmentType.STARRED == wordList.type;
    }

    @Override
    public Language subjectCode() {
        return subjectCode;
    }

    /**
     * Gives 17·37 + wordList.hashCode(), where the descriptor hash is its uri's hash.
     */
    @Override
    public int hashCode() {
        int hashCode = super.hashCode();
        hashCode = (hashCode * 37) + wordList.hashCode();
        return hashCode;
    }

    /**
     * The base equals accepts any SubjectQuery, so after the type check, only the descriptor uri
     * decides equality.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof WordListQuery)) return false;
        if (!super.equals(o)) return false;
        WordListQuery other = (WordListQuery) o;
        if (!AppUtils.equalsSafe(wordList, other.wordList)) return false;
        return true;
    }

    @Override
    public String toString() {
        String str = getClass().getSimpleName() + ": ";
        str += wordList.toString();
        return str;
    }


    final public WordListDescriptor wordList;
    final public Language subjectCode;
}
