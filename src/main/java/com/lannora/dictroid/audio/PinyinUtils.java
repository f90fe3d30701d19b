/*
 * Parses romanized Chinese queries into syllable sequences and locates pinyin audio files.
 * normalizeQuery reduces a query to lowercase letters, tone digits 0-5 and the wildcards '*' and
 * '#'. collectMatches then walks a trie, built once from PinyinTable.syllables, to enumerate every
 * split into comma-separated syllables, which buildSyllableSets or buildSearchKeys filter and tag.
 * applyToneSandhi rewrites tones in a syllable array, and the remaining methods find audio
 * directories, info files and per-syllable audio files.
 */
package com.lannora.dictroid.audio;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.lannora.dictroid.util.AppInfo;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinyinUtils {

	private static final String tag = PinyinUtils.class.getSimpleName();

	static final PinyinRomanization romanization = new PinyinRomanization();

	/**
	 * With useSearchKeys the query is split in singular mode without the hasNonEPair filter;
	 * otherwise a match in either form set of buildSyllableSets counts.
	 */
	public static boolean hasSyllableMatch(String query, boolean useSearchKeys) {
		query = normalizeQuery(query);
		boolean hasSyllables = false;
		if (useSearchKeys)
			hasSyllables = !buildSearchKeys(query).isEmpty();
		else {
			Pair2 syllablesPair = buildSyllableSets(query);
			hasSyllables = !(((Set) syllablesPair.first).isEmpty() && ((Set) syllablesPair.second).isEmpty());
		}
		return hasSyllables;
	}

	public static String formatSyllables(String str) {
		String[] sylls = str.trim().split(" ");
		StringBuilder sb = new StringBuilder();
		for (String syll : sylls) {
			String nSyll = PinyinTable.toToneMarked(syll);
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(nSyll);
		}
		return sb.toString();
	}

	public static String toZhuyinSyllables(String str) {
		String[] sylls = str.trim().split(" ");
		StringBuilder sb = new StringBuilder();
		for (String syll : sylls) {
			String nSyll = PinyinTable.toZhuyin(syll);
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(nSyll);
		}
		return sb.toString();
	}

	private PinyinUtils() {
		throw new IllegalStateException("This class should not be instantiated");
	}

	/**
	 * Counts the syllables of a comma-, space- or tone-number-separated
	 * string; '/' separates alternatives.
	 * 
	 * @param str
	 * @return
	 */
	public static int countSyllables(String str) {
		// Each '/' joins alternatives that are counted once: "ni3/hao3" becomes "ni3 hao3", which
		// counts 2, and subtracting one slash gives 1.
		if (str.indexOf('/') >= 0) {
			int setCount = str.length() - str.replaceAll("/+", "").length();
			String normalized = str.replaceAll("/+", str.indexOf(',') >= 0 ? "," : " ");
			return countSyllables(normalized) - setCount;
		}
		int count;
		str = str.trim();
		if ("".equals(str))
			count = 0;
		else if (str.contains(","))
			count = str.length() - str.replaceAll(",", "").length() + 1;
		else if (str.contains(" "))
			count = str.length() - str.replaceAll("\\s+", "").length() + 1;
		else {
			// Tone digits separate syllables: "ni3hao3" has 2 digits, which gives 3, and one less
			// for the trailing digit gives 2; "nihao" gives 1.
			count = str.length() - str.replaceAll("\\d+", "").length() + 1;
			if (Character.isDigit(str.charAt(str.length() - 1)))
				--count;
		}
		return count;
	}

	public static final Uri rootUri = com.lannora.dictroid.util.Language.ZH.getSubject().getLibraryAudioUri();

	public static final Uri baseUri = com.lannora.dictroid.util.Language.ZH.getSubject().getLibraryAudioUri("robin", "base");

	static Pair2 buildSyllableSets(String str) {
		Set<String> forwardForms = new HashSet<String>();
		Set<String> reverseForms = new HashSet<String>();
		Pair2 forms = new Pair2(forwardForms, reverseForms);
		if ("".equals(str))
			return forms;
		Set<StringBuilder> allMatches = new HashSet<StringBuilder>();
		collectMatches(str, allMatches, null, MatchMode.isSingular(str));
		for (StringBuilder match : allMatches) {
			String unformed = match.toString();
			boolean forward;
			// The assignment inside the test leaves forward false for every match that gets past
			// it.
			if (forward = MatchMode.isExcluded(unformed))
				continue;			
			char lch = match.charAt(match.length() - 1);			
			// A match ending in a letter has an unfinished last syllable, so it gets a '#' tag and
			// stays a reverse form; one ending in a digit or wildcard becomes a forward form.
			if (Character.isLetter(lch))
				match.append('#');
			else
				forward = true;
			unformed = match.toString();			
			if (hasNonEPair(unformed))
				continue;
			if (forward)
				forwardForms.add(unformed);
			else
				reverseForms.add(unformed);
		}
		return forms;
	}

	private static boolean hasNonEPair(String str) {
		// True when two adjacent one-letter toned syllables appear, such as "a1,o2", unless both
		// letters are 'e'.
		Matcher toneMtchr = tonePattern.matcher(str);
		for (int start = 0; toneMtchr.find(start); start = toneMtchr.start(2))
			if ('e' != toneMtchr.group(1).charAt(0) || 'e' != toneMtchr.group(2).charAt(0))
				return true;
		return false;
	}

	/**
	 * Like buildSyllableSets, but always in singular mode, with one merged set and no hasNonEPair
	 * filter.
	 */
	private static Set<String> buildSearchKeys(String pinyinQ) {
		if ("".equals(pinyinQ))
			return Collections.emptySet();
		Set<StringBuilder> allMatches = new HashSet<StringBuilder>();
		collectMatches(pinyinQ, allMatches, null, true);
		Set<String> searchKeys = new HashSet<String>();
		for (StringBuilder match : allMatches) {
			if (MatchMode.isExcluded(match.toString()))
				continue;
			char lch = match.charAt(match.length() - 1);
			if (Character.isLetter(lch))
				match.append('#');
			searchKeys.add(match.toString());
		}
		return searchKeys;
	}

	/**
	 * Walks the syllable trie along the query, splitting it into every
	 * possible sequence of syllables; a null trie node means the root.
	 */
	private static void collectMatches(String pinyin, Set<StringBuilder> matches, SyllableTrie trieNode,
			boolean singular) {
		boolean usingRoot = trieNode == null;
		if (trieNode == null)
			trieNode = trie;
		// zeroValid means the letters walked since the root form a complete syllable. Each branch
		// owns its matches set, so clear() drops only that branch's splits.
		boolean zeroValid = trieNode.containsKey(null);
		if (pinyin.length() == 0) {
			// end of query
			if (singular) {
				// Singular mode needs a complete last syllable: it is closed with '0', and
				// otherwise this branch is dropped.
				if (trieNode == trie) {
					// nothing to complete at the root node
				} else if (zeroValid)
					appendDigit(0, matches);
				else
					matches.clear();
			} else if (zeroValid) {
				// Otherwise an unfinished last syllable stays open. A complete syllable that could
				// still grow is kept both open and closed with '0', so if "ni" is such a syllable,
				// {"ni"} becomes {"ni", "ni0"}. size() includes the null end marker, hence > 1.
				if (trieNode.size() > 1) {
					Set<StringBuilder> dupNeuters = new HashSet<StringBuilder>();
					for (StringBuilder match : matches)
						dupNeuters.add(new StringBuilder(match.toString()).append('0'));
					matches.addAll(dupNeuters);
				} else
					appendDigit(0, matches);
			}
		} else {
			Character c = pinyin.charAt(0);
			if (Character.isLetter(c)) {
				if (trieNode.containsKey(c)) {
					SyllableTrie nextTrieNode = trieNode.get(c);
					// The prefix is a syllable that can also grow. One set closes it with '0' and
					// restarts at the root on this same letter; the other appends the letter and
					// goes deeper. The two results are then merged.
					if (zeroValid) {
						Set<StringBuilder> dupMatches = new HashSet<StringBuilder>();
						for (StringBuilder match : matches)
							dupMatches.add(new StringBuilder(match.toString()).append(c));
						// end the current syllable here
						appendDigit(0, matches);
						collectMatches(pinyin, matches, null, singular);
						// or extend it with this letter
						collectMatches(pinyin.substring(1), dupMatches, nextTrieNode, singular);
						matches.addAll(dupMatches);
					} else {
						appendLetter(c, matches);
						collectMatches(pinyin.substring(1), matches, nextTrieNode, singular);
					}
				} else if (zeroValid) {
					// No longer syllable fits, so this one is closed with '0' and the letter
					// starts the next syllable.
					appendDigit(0, matches);
					collectMatches(pinyin, matches, null, singular);
				} else
					// no syllable can continue or end here
					matches.clear();
			} else if (Character.isDigit(c)) {
				int d = Integer.parseInt(String.valueOf(c));
				if (d > 5)
					d = 0;
				// A tone digit must close a complete syllable, so at the root or mid-syllable it
				// invalidates the branch; digits above 5 count as 0.
				if (usingRoot || !zeroValid)
					matches.clear();
				else {
					appendDigit(d, matches);
					collectMatches(pinyin.substring(1), matches, null, singular);
				}
			} else {
				// Wildcards become their own comma-separated items and matching restarts at the
				// root, so "ni0*" yields "ni0,*".
				appendLetter(c, matches);
				collectMatches(pinyin.substring(1), matches, null, singular);
			}
		}
	}

	public static String normalizeQuery(String pinyinQ) {
		if (pinyinQ == null)
			throw new NullPointerException("str is null");
		if ("".equals(pinyinQ.trim()))
			return "";
		pinyinQ = pinyinQ.toLowerCase();
		// Leading characters that cannot start a syllable are dropped.
		pinyinQ = pinyinQ.replaceAll("^[^a-z" + "\\*\\#" + "]+", "");
		// Other character runs, spaces and digits 6-9 included, become '0', a syllable break with
		// no tone. "Ni Hao3!" gives "ni0hao30", and the next step keeps only the first digit of
		// each run, giving "ni0hao3".
		pinyinQ = pinyinQ.replaceAll("[^a-z0-5" + "\\*\\#" + "]+", "0");
		pinyinQ = pinyinQ.replaceAll("(\\d)\\d+", "$1");
		pinyinQ = pinyinQ.replaceAll("[" + "\\*\\#" + "]+(?=\\d)", "");
		// A wildcard run after a letter and before a letter or the end gets a '0' in front, so
		// "ni*" becomes "ni0*".
		pinyinQ = pinyinQ.replaceAll("(?<=[a-z])[" + "\\*\\#" + "]+(?=(?:[a-z]|$))", "0$0");
		return pinyinQ;
	}

	/**
	 * Appends the character to every match, after a ',' where the match does
	 * not end with a letter; starts a new match if there is none
	 */
	private static void appendLetter(char c, Set<StringBuilder> matches) {
		if (matches.isEmpty())
			matches.add(new StringBuilder(String.valueOf(c)));
		else
			for (StringBuilder match : matches) {
				char l = match.charAt(match.length() - 1);
				if (!Character.isLetter(l))
					match.append(',');
				match.append(c);
			}
	}

	/**
	 * Appends the digit to every match
	 */
	private static void appendDigit(int digit, Set<StringBuilder> matches) {
		String str = String.valueOf(digit);
		if (matches.isEmpty())
			return;
		for (StringBuilder match : matches)
			match.append(str);

	}

	private static final SyllableTrie trie = buildTrie();

	private static final Pattern capsPattern = Pattern.compile("[A-Z]{2,}");

	private static final Pattern tonePattern = Pattern.compile("(?:,|^)([a-z])[0-5]\\,([a-z])[0-5]", Pattern.CASE_INSENSITIVE);

	/**
	 * Builds a character trie of all known syllables; a null key marks the end
	 * of a syllable
	 */
	private static SyllableTrie buildTrie() {
		SyllableTrie root = new SyllableTrie();
		for (String syllable : PinyinTable.syllables.keySet())
			insertIntoTrie(syllable, root);
		return root;
	}

	private static void insertIntoTrie(String syllable, SyllableTrie node) {
		SyllableTrie child = null;
		Character c;
		if (syllable != null && syllable.length() != 0)
			c = syllable.charAt(0);
		else
			c = null;
		if (node.containsKey(c))
			child = node.get(c);
		else {
			// The end marker is a null key mapped to null, so callers test it with containsKey; an
			// empty remainder produces it.
			if (c != null)
				child = new SyllableTrie();
			node.put(c, child);
		}
		if (c != null)
			insertIntoTrie(syllable.substring(1), child);
	}

	/**
	 * Adjusts the tones of the syllables in place for the tone sandhi of
	 * U+4E00, U+4E0D and of two consecutive 3rd tones.
	 */
	public static String[] applyToneSandhi(String hanzi, String[] syllables) {
		// Arrays shorter than two come back unchanged; longer ones need exactly one syllable per
		// code point.
		if (syllables.length >= 2) {
			if (StringUtils.codePointCount(hanzi) != syllables.length)
				throw new IllegalArgumentException("hanzi and pinyinSyllables do not match: " + hanzi + ", "
						+ Arrays.toString(syllables));
			// visits the characters from last to first
			Iterator codePoints = StringUtils.reversedCodePoints(hanzi);
			// The last character is skipped because only a following syllable triggers sandhi;
			// each later next() yields the character of syllables[i].
			codePoints.next();
			for (int i = syllables.length - 2; i >= 0; i--) {
				String syll = syllables[i];
				String nextSyll = syllables[i + 1];
				switch ((Integer) codePoints.next()) {
				case 0x4E00:
					// A tone-1 U+4E00 becomes "yi2" before a tone-4 syllable and "yi4" otherwise;
					// continue skips the third-tone rule.
					if (syll.endsWith("1")) {
						Log.i(tag, "Applying \u4e00 tone sandhi");
						if (nextSyll.endsWith("4")) {
							syllables[i] = "yi2";
							continue;
						}
						syllables[i] = "yi4";
						continue;
					}
					break;
				case 0x4E0D:
					if (syll.endsWith("4") && nextSyll.endsWith("4")) {
						Log.i(tag, "Applying \u4e0d tone sandhi");
						syllables[i] = "bu2";
						continue;
					}
					break;
				default:
					break;
				}
				// The loop goes right to left, so each change is seen by the next step. Tones
				// 3,3,3 become 3,2,3, because the middle syllable turns 2 before the first one is
				// checked.
				if (syll.endsWith("3") && nextSyll.endsWith("3")) {
					Log.i(tag, "Applying 'two 3rd tones' tone sandhi");
					syllables[i] = syll.substring(0, syll.length() - 1) + "2";
				}
			}
		}
		return syllables;
	}

	public static File getExternalAudioPackageDir() {
		File dataDir = new File(Environment.getExternalStorageDirectory(), "Android/data");
		return new File(dataDir, "com.lannora.lib.audio.pinyin");
	}

	public static File getAudioDir() {
		File dir = AppUtils.getDataDir(com.lannora.dictroid.util.Language.ZH);
		return new File(dir, "audio");
	}

	public static File[] getAudioSubDirs() {
		File dir = getAudioDir();
		return !dir.exists() ? new File[0] : AppUtils.listFiles(dir, new NonTmpDirFilter());
	}

	/**
	 * Audio files are kept in a subdirectory named after their lower-cased
	 * first letter ("other" if it is not a letter)
	 */
	public static File getAudioFile(File dir, String syllable) {
		if (syllable == null)
			throw new NullPointerException("syllable is null");
		if ("".equals(syllable.trim()))
			throw new IllegalArgumentException("Invalid filename: " + syllable);
		String ext = AppUtils.getExtension(syllable);
		// When AppUtils.getExtension gives eem or mp3, the file goes into a first-letter
		// subdirectory: "Hao3.mp3" resolves to dir/h/Hao3.mp3. Other names stay directly in dir.
		if ("eem".equals(ext) || "mp3".equals(ext)) {
			char first = syllable.charAt(0);
			String subDirName = Character.isLetter(first) ? String.valueOf(Character.toLowerCase(first)) : "other";
			dir = new File(dir, subDirName);
		}
		return new File(dir, syllable);
	}

	public static boolean hasAudio() {
		// True once any audio subdirectory lists an info name; otherwise true only if the external
		// package directory holds _README.txt.
		boolean found = true;
		for (File dir : getAudioSubDirs()) {
			if (!getInfoNames(dir).isEmpty())
				return found;
		}
		File packageDir = getExternalAudioPackageDir();
		if (!new File(packageDir, "_README.txt").exists())
			found = false;
		return found;
	}

	public static List<AppInfo> getAudioInfos() {
		List<AppInfo> infos = new LinkedList<AppInfo>();
		for (File dir : getAudioSubDirs()) {
			File[] infoFiles = AppUtils.listFiles(dir, new InfoXmlFileFilter());
			if (infoFiles == null) {
				try {
					dir.delete();
				} catch (Exception e) {
				}
			} else {
				for (File infoFile : infoFiles) {
					try {
						AppInfo info = AppInfo.parse(infoFile);
						if (info != null)
							infos.add(info);
					} catch (Exception e) {
						ErrorReporter.logErrorWithDetails("invalidInfoXml", e,
								Collections.singletonMap("infoXmlFile", String.valueOf(infoFile)), null);
					}
				}
			}
		}
		return infos;
	}

	public static List<String> getInfoNames(File dir) {
		if (!dir.exists())
			return Collections.emptyList();
		File[] infoFiles = AppUtils.listFiles(dir, new InfoXmlNameFilter());
		List<String> names = new LinkedList<String>();
		for (File infoFile : infoFiles) {
			String name = infoFile.getName();
			names.add(name.substring(0, name.lastIndexOf("_info.xml")));
		}
		return names;
	}
}
