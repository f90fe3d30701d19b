/*
 * Chinese Language whose queries keep only the Hanzi of the input, and whose normalization applies
 * the match mode with no separator pattern.
 */
package com.lannora.dictroid.audio;

import com.lannora.dictroid.util.StringUtils;

public class ChineseLanguage extends Language {
	@Override
	public Query createQuery(String queryStr) {
		return createHanziQuery(queryStr);
	}

	ChineseLanguage() {
		super("zh", "\u6C49\u5B57", "\u6C49\u5B57", "zh");
	}

	public SimpleQuery createHanziQuery(String queryStr) {
		// Whitespace and NULs are stripped, then each non-Hanzi run becomes an ellipsis, so input
		// with no Hanzi, '#' or '*' yields null.
		queryStr = queryStr.replaceAll("(?:\\s|\0)+", "");
		String queryStrNorm = HanziUtil.replaceNonHanzi(queryStr, "\u2026");
		if (StringUtils.isBlank(queryStrNorm)) {
			return null;
		} else if (queryStrNorm.length() < 8 || !MatchMode.needsShortening(queryStrNorm)) {
			return new SimpleQuery(queryStr, queryStrNorm, this);
		}
		// Overlong queries are shortened and then rebuilt through the same steps.
		return createHanziQuery(MatchMode.shorten(queryStrNorm, "\u2026"));
	}

	@Override
	public String normalize(String string, boolean isQuery,
			MatchMode matchMode, boolean isNovice) {
		return "".equals(string) ? 
			string :
			matchMode.normalize(string, isQuery, "");
	}

	@Override
	public boolean isMultiWord(String query) {
		return query.trim().length() > 1;
	}
}
