/*
 * A dictionary container base that routes each filter request by query language. Chinese text is
 * normalized and matched through matchesText. Default-language queries, which must be
 * PinyinIndexEntry instances, are matched form-set by form-set through matchesSet. Any other
 * language goes to matchesOther. Subclasses supply the matching methods; applyFilter is final, and
 * any false from a matcher is returned as is.
 */
package com.lannora.dictroid.subject.zh;

import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.audio.PinyinIndexEntry;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.manager.BaseDictContainer;
import com.lannora.dictroid.manager.ContainerSpec;
import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.util.StringUtils;

import java.util.Set;

public abstract class PinyinSearchMatcher extends BaseDictContainer {

    @Override
    public final boolean applyFilter(Query query, MatchMode searchMode, EntryAppendable results) {
        Language lang = query.lang;
        if (Languages.CHINESE == lang) {
            return matchesString(query.normalizedStr, searchMode, results);
        } else if (Languages.DEFAULT_LANG == lang) {
            if (!(query instanceof PinyinIndexEntry)) {
                // A default-language query is expected to carry its pinyin index form, and any
                // other type is rejected with IllegalStateException.
                throw new IllegalStateException("normalized form of pinyin is incorrect type");
            }
            return matchesNormalized((PinyinIndexEntry) query, searchMode, results);
        } else {
            return matchesOther(query, searchMode, results);
        }
    }

    private boolean matchesString(String queryStrNorm, MatchMode searchMode, EntryAppendable results) {
        if (searchMode == null) throw new NullPointerException("pattern null");
        if (MatchMode.SPREAD == searchMode) {
            // A SPREAD search with fewer than two code points after trimming returns true without
            // matching anything.
            if (StringUtils.codePointCount(queryStrNorm.trim()) < 2) {
                return true;
            }
        }
        // NONE skips Chinese normalization and matches the query string as given.
        if (searchMode != null && searchMode != MatchMode.NONE) {
            queryStrNorm = Languages.CHINESE.normalize(
                    queryStrNorm, true, searchMode, false);
        }
        // For a wildcard query, the stripped base is matched first; if that returns false the full
        // pattern is never tried, otherwise both calls add to results.
        if (MatchMode.containsWildcard(queryStrNorm)) {
            String base = MatchMode.stripWildcards(queryStrNorm);
            if (!matchesText(base, results)) {
                return false;
            }
        }

        return matchesText(queryStrNorm, results);
    }

    private boolean matchesNormalized(PinyinIndexEntry entry, MatchMode searchMode, EntryAppendable results) {
        // Queries with no syllables pass without matching.
        if (entry.hasNoSyllables()) {
            return true;
        }
        if (MatchMode.SPREAD == searchMode) {
            // A SPREAD query with no reverse forms passes without matching.
            if (entry.reverseForms.isEmpty()) {
                return true;
            }
        }
        Set<String> forms = entry.getForms(true, true, searchMode);
        if (!matchesSet(forms, results)) {
            return false;
        }
        // PREFIX mode runs a second set match, with the first getForms flag false; either pass
        // returning false ends with false.
        if (MatchMode.PREFIX == searchMode) {
            forms = entry.getForms(false, true, searchMode);
            if (!matchesSet(forms, results)) {
                return false;
            }
        }
        return true;
    }

    public abstract boolean matchesText(String query, EntryAppendable results);

    public abstract boolean matchesSet(Set<String> queryForms, EntryAppendable results);

    public abstract boolean matchesOther(Query fullQuery, MatchMode mode, EntryAppendable results);

    public abstract boolean matchesPlainText(String query, EntryAppendable results);

    protected PinyinSearchMatcher(ContainerSpec spec) {
        super(spec);
    }

}
