/*
 * Turns a raw romanized query into pinyin index lookups. parseEntry normalizes the query through
 * PinyinUtils and splits it into forward forms, which end in a tone digit or wildcard, and reverse
 * forms, whose unfinished last syllable is tagged '#'. It keys the entry on the form with the
 * fewest syllables. A query with no letter or no valid split gets the shared EMPTY entry. getForms
 * later turns each comma-separated form into a space-separated wildcard pattern for a MatchMode.
 */
package com.lannora.dictroid.audio;

import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.StringUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PinyinIndexEntry extends Query {

	/**
	 * Shared entry for queries without syllables
	 */
	private static final PinyinIndexEntry EMPTY = createEmpty();

	private boolean noSyllables;

	private Boolean cachedHasTones;

	public final Set<String> forwardForms, reverseForms;

	private PinyinIndexEntry(String rawQuery, String idxStr, Set<String> forwardForms, Set<String> reverseForms) {
		super(rawQuery, idxStr, Languages.DEFAULT_LANG);
		if (idxStr.contains(" "))
			throw new IllegalArgumentException("idxStr contains a space: " + idxStr);
		this.forwardForms = forwardForms;
		this.reverseForms = reverseForms;
		// Only EMPTY ends up with both sets empty, because parseEntry returns EMPTY before it
		// would build such an entry.
		noSyllables = this.forwardForms.isEmpty() && this.reverseForms.isEmpty();
	}

	public boolean hasNoSyllables() {
		return noSyllables;
	}

	public static PinyinIndexEntry parseEntry(String rawQuery) {
		if (!StringUtils.containsLetter(rawQuery))
			return EMPTY;
		String syllables = PinyinUtils.normalizeQuery(rawQuery);
		Pair2 formPair = PinyinUtils.buildSyllableSets(syllables);
		if (((Set) formPair.first).isEmpty() && ((Set) formPair.second).isEmpty()) {
			return EMPTY;
		}
		// Uses the forward forms unless there are none, so pickShortest never receives an empty
		// set here.
		String idxStr = pickShortest(((Set) formPair.first).isEmpty() ? (Set) formPair.second : (Set) formPair.first);
		return new PinyinIndexEntry(rawQuery, idxStr, (Set) formPair.first, (Set) formPair.second);
	}

	private static PinyinIndexEntry createEmpty() {
		Set<String> emptyForms = Collections.emptySet();
		return new PinyinIndexEntry("", "", emptyForms, emptyForms);
	}

	@Override
	public boolean isMultiWord() {
		if (cachedHasTones == null)
			cachedHasTones = hasMultiSyllable();
		return cachedHasTones;
	}

	private boolean hasMultiSyllable() {
		// lang is the Languages.DEFAULT_LANG passed to Query, so it must be a PinyinRomanization
		// or this cast fails.
		for (String formStr : forwardForms)
			if (((PinyinRomanization) lang).isMultiWord(formStr))
				return true;
		for (String formStr : reverseForms)
			if (((PinyinRomanization) lang).isMultiWord(formStr))
				return true;
		return false;
	}

	/**
	 * Returns the forward or the reverse forms, each formatted for the match
	 * mode unless it is null.
	 * 
	 * @param forward
	 * @param hasMidName
	 * @param matchMode
	 * @return
	 */
	public Set<String> getForms(boolean forward, boolean hasMidName, MatchMode matchMode) {
		Set<String> formSet = forward ? forwardForms : reverseForms;
		if (matchMode == null)
			return formSet;
		// LinkedHashSet keeps the source order and merges forms that format to the same pattern.
		Set<String> forms = new LinkedHashSet<String>();
		for (String formStr : formSet)
			forms.add(formatForm(formStr, hasMidName, matchMode));
		return forms;
	}

	private static String formatForm(String formStr, boolean hasMidName, MatchMode matchMode) {
		boolean fullSpread = MatchMode.isFullSpread(formStr);
		// A '#' right after a letter becomes "##*", so "hao#" turns into "hao##*"; the next step
		// turns every '0' into '#'.
		formStr = formStr.replaceAll("[a-z][\\#]", "$0#*");
		formStr = formStr.replaceAll("0", String.valueOf('#'));
		StringBuilder sb = new StringBuilder();
		// SPREAD puts '*' at both ends and after each syllable: "ni3,hao3" gives "* ni3* hao3 *".
		if (MatchMode.SPREAD == matchMode) {
			sb.append('*').append(" ").append(formStr.replaceAll("\\,", "* ")).append(" ").append('*');
			return sb.toString();
		}
		if (MatchMode.SUFFIX == matchMode || MatchMode.INFIX == matchMode) {
			sb.append('*').append(" ");
			if (hasMidName)
				sb.append('*').append(" ");
		} else if (!formStr.startsWith(String.valueOf('*')))
			sb.append(' ');
		// A '#' that opens the form or a syllable also gains "#*", and then commas become spaces.
		sb.append(formStr.replaceAll("(?:\\,|^)[\\#]", "$0#*").replaceAll("\\,", " "));
		// PREFIX example, without a mid name and not full spread: "ni3,hao3" gives " ni3 hao3 *".
		if (MatchMode.PREFIX == matchMode) {
			if (!fullSpread) {
				sb.append(" ").append('*');
				if (hasMidName)
					sb.append(" ");
			}
		} else if (MatchMode.INFIX == matchMode) {
			sb.append(" ").append('*');
			if (hasMidName)
				sb.append(" ").append('*');
		} else if (!formStr.endsWith(String.valueOf('*')))
			sb.append(' ');
		return sb.toString();
	}

	

	/**
	 * The form with the fewest comma-separated syllables is picked; ties keep the first in the
	 * set's iteration order.
	 */
	private static String pickShortest(Set<String> forms) {
		String bestForm = null;
		int charCount = -1;
		for (String form : forms) {
			int mySpaceLen = (form.trim().replaceAll("[^,]", "").length() + 1);
			// mySpaceLen is the comma count plus one, so "ni3,hao3" gives 2; a charCount of -1
			// marks that nothing has been picked yet.
			if (charCount == -1 || mySpaceLen < charCount) {
				bestForm = form;
				charCount = mySpaceLen;
			}
		}
		return bestForm;
	}

}
