/*
 * Provides the Chinese subject: it checks whether a query holds hanzi, formats terms with the
 * chosen character type, builds wildcard match patterns, turns a term's pinyin into audio files
 * for playback, and splits a query that is not a dictionary word into the longest dictionary
 * matches. applyCommand drives decompose, which walks the query from left to right. At each hanzi,
 * every PinyinSearchMatcher dictionary reports entries for the rest of the text into one
 * ZhEntryCollector. The best matches are then joined through appendPart into a combined
 * ChineseEntry. findAudioFile sets the shared hasCustomAudio flag, which buildAudioPlayer later
 * reads to choose the player's fallback sound.
 */
package com.lannora.dictroid.subject.zh;

import android.util.Log;

import com.lannora.dictroid.audio.AudioPlayer;
import com.lannora.dictroid.audio.ChineseSpec;
import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.audio.PhoneticSystemPrefs;
import com.lannora.dictroid.audio.PinyinUtils;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.subject.zh.model.AbstractChineseEntry;
import com.lannora.dictroid.subject.zh.model.ChineseEntry;
import com.lannora.dictroid.subject.zh.model.ChineseEntryHolder;
import com.lannora.dictroid.subject.zh.model.ChineseTerm;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.PlaySyllableException;
import com.lannora.dictroid.util.Readiness;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.SyllablePlayer;
import com.lannora.hanping.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseSubject extends AbstractSubject {

    private static final String logTag = ChineseSubject.class.getSimpleName();

    public static final LinkedHashSet primaryDicts = AppUtils.newSetOf(Languages.CHINESE);
    public static final LinkedHashSet secondaryDicts = AppUtils.newSetOf(Languages.DEFAULT_LANG);
    /**
     * LRU map capped at 100 queries and shared by all instances. Its key is the query alone, so
     * whichever allowPartial value first computes a query's result decides what is returned for
     * both values afterwards.
     */
    private static final LinkedHashMap booleanCache = AppUtils.newLruMap(100);
    /**
     * Matches one or more trailing question marks, spaces, ideographic full stops, commas or
     * exclamation marks.
     */
    private static final Pattern trailingPunctuation = Pattern.compile("[? \u3002,!]+$");

    private final HanziPrefs hanziPrefs;
    private final PhoneticSystemPrefs phoneticPrefs;
    private final ZhEntryFormatter entryFormatter;
    private ExternalLinkManager externalLinks;
    private AudioInstallManager audioInstaller;

    /**
     * Set to true by findAudioFile as soon as any .eem file is found, and nothing here sets it
     * back. While it is false, buildAudioPlayer passes the blank100 raw resource as the fallback;
     * once it is true, the fallback is 0.
     */
    private boolean hasCustomAudio = false;

    public ChineseSubject(final AppSessionService activity) {
        super(Language.ZH, activity);
        final EmberPreferences prefs = activity.getAppConfig().prefs;
        this.hanziPrefs = HanziPrefs.get(prefs);
        this.phoneticPrefs = PhoneticSystemPrefs.getInstance(prefs);
        this.entryFormatter = new ZhEntryFormatter(hanziPrefs, phoneticPrefs, getConfigStore());
    }

    public HanziPrefs getHanziPrefs() {
        return hanziPrefs;
    }

    public PhoneticSystemPrefs getPhoneticSystemPrefs() {
        return phoneticPrefs;
    }

    @Override
    public ExternalLinkManager getExternalLinks() {
        // Created on the first call and reused after that; the audio installer below follows the
        // same pattern.
        if (externalLinks == null) {
            this.externalLinks = new ExternalLinkManager(hanziPrefs, session.getAppConfig());
        }
        return externalLinks;
    }

    @Override
    public AudioInstallManager getLoader() {
        if (audioInstaller == null) {
            this.audioInstaller = new AudioInstallManager(this);
        }
        return audioInstaller;
    }

    private String formatEntry(ChineseTerm entry) {
        return entry.format(hanziPrefs.getCharType(), true);
    }

    @Override
    public boolean isSupported(final String query) {
        // The limit counts UTF-16 units, and at least one hanzi must be present.
        return query.length() <= 70 && HanziUtil.containsHanzi(query);
    }

    @Override
    public String formatWord(final Entry entry) {
        return formatEntry(((ChineseEntryHolder) entry).getTerm());
    }

    @Override
    public EntryRenderer getRenderer(Entry entry) {
        // A chained entry is drawn by its own dictionary's renderer; every other entry uses the
        // shared ZhEntryFormatter.
        return (entry instanceof ChainedEntry) ? ((ChainedEntry)entry)
                .getDictionary().getRenderer() : entryFormatter;
    }

    /**
     * @param query the query entered by the user
     */
    public static boolean isValidWord(final String query) {
        return HanziUtil.containsHanzi(query);
    }

    /**
     * Caches the syllable match result per query.
     */
    public static boolean lookupCached(final String query, final boolean allowPartial) {
        // A cached false is a non-null Boolean, so negative results are also served from the
        // cache.
        Boolean match = (Boolean) booleanCache.get(query);
        if (match == null) {
            match = PinyinUtils.hasSyllableMatch(query, allowPartial);
            booleanCache.put(query, match);
        }
        return match;
    }

    /**
     * @return wildcard patterns built from the formatted key of the entry
     * @param entry
     */
    @Override
    public List listMatches(Entry entry) {
        // For a key formatted as 你好吗 the patterns come out in this order: *你好吗*, 你好吗#*, 你好吗*,
        // 你好#*, 你好*, *#你好吗, *你好吗, *#好吗, *好吗. A one-character key yields only the five patterns
        // that do not need truncation.
        final String query = ((ChineseTerm) entry.getKey()).format(hanziPrefs.getCharType(), true);
        final List<String> matches = new LinkedList<String>();
        matches.add("*" + query + "*");
        matches.add(query + "#*");
        matches.add(query + "*");
        if (query.length() > 1) {
            final String truncatedQuery = query.substring(0, query.length() - 1);
            matches.add(truncatedQuery + "#*");
            matches.add(truncatedQuery + "*");
        }
        matches.add("*#" + query);
        matches.add("*" + query);
        if (query.length() > 1) {
            final String shortenedQuery = query.substring(1);
            matches.add("*#" + shortenedQuery);
            matches.add("*" + shortenedQuery);
        }
        return matches;
    }

    @Override
    public SyllablePlayer readEntry(final EntryKey key) throws PlaySyllableException {
        return resolveAudio((ChineseTerm) key);
    }

    public SyllablePlayer resolveAudio(final ChineseTerm entry) throws PlaySyllableException {
        // The tertiary key holds the pinyin. Blank pinyin returns null rather than throwing, and
        // square brackets are stripped from the formatted hanzi before the player is built.
        final String pinyin = entry.getTertiaryKey();
        return StringUtils.isBlank(pinyin) ? null : buildAudioPlayer(
                formatEntry(entry).replaceAll("[\\[\\]]", ""), pinyin);
    }

    private AudioPlayer buildAudioPlayer(String hanzi, final String pinyin)
            throws PlaySyllableException {
        final List<File> files = new LinkedList<File>();

        // Trimming trailing punctuation lets the hanzi code-point count line up with the syllable
        // count. For example, 你好? with "ni3 hao3" becomes 你好, two code points against two
        // syllables, so tone sandhi can be applied.
        final Matcher matcher = trailingPunctuation.matcher(hanzi);
        if (matcher.find()) {
            Log.d(logTag, "Removing punctuation from end of hanzi: " + hanzi);
            final int punctLen = matcher.group().length();
            hanzi = hanzi.substring(0, hanzi.length() - punctLen);
        }
        String[] syllables = pinyin.trim().toLowerCase().split(" ");
        // Tone sandhi is applied only when the counts are equal. Otherwise the mismatch is
        // reported as an event and the syllables are used unchanged.
        if (StringUtils.codePointCount(hanzi) == syllables.length) {
            syllables = PinyinUtils.applyToneSandhi(hanzi, syllables);
        } else {
            final Map<String, String> details = new HashMap<String, String>();
            details.put("hanzi", hanzi);
            details.put("pinyin", pinyin);
            ErrorReporter.logEventNoContext("hanziPinyinUnequal", details);
        }
        // Each syllable is tried in order as an erhua pair, then as a neutral tone after a third
        // tone, then on its own. A syllable with no file is skipped without error.
        for (int i = 0; i < syllables.length; i++) {
            final String syllable = syllables[i];
            if (i < syllables.length - 1) {
                final String nextSyllable = syllables[i + 1];
                // For hua4 followed by r5, the file hua4r5 is looked for first. If it exists, ++i
                // consumes both syllables. If not, a toast is shown, hua4 falls through to the
                // ordinary lookup, and r5 is looked up by itself on the next pass.
                if ("r5".equals(nextSyllable)) {
                    final String formatted = syllable + nextSyllable;
                    final File f = findAudioFile(formatted);
                    if (f != null) {
                        Log.d(logTag, "erhua variant available: " + formatted);
                        ++i;
                        files.add(f);
                        continue;
                    } else {
                        session.getAppConfig().showToastRes(R.string
                                .audio_of_erhua_variant_not_supported);
                    }
                }
            }
            // A neutral tone after a third tone tries a variant with an h suffix first. For
            // example, ni3 men5 looks for men5h and falls back to plain men5 when that file is
            // absent.
            if (i > 0 && syllable.endsWith("5")) {
                final String prior = syllables[i - 1];
                if (prior.endsWith("3")) {
                    final String alternate = syllable + "h";
                    final File audioFile = findAudioFile(alternate);
                    if (audioFile != null) {
                        files.add(audioFile);
                        continue;
                    }
                }
            }
            final File f = findAudioFile(syllable);
            if (f != null) {
                files.add(f);
            }
        }
        // An exception is thrown only when not a single syllable resolved to a file; it carries
        // the first syllable.
        if (files.isEmpty()) {
            final String syllable = syllables.length > 0 ? syllables[0]
                    : null;
            throw new PlaySyllableException(syllable);
        }
        final int fallback = !hasCustomAudio ? R.raw.blank100 : 0;
        return new AudioPlayer(files, session
                .getApplicationContext(), fallback);
    }

    private File findAudioFile(final String syllable) {
        // Search order: syllable.eem in each audio subdirectory, where the first hit wins and
        // marks custom audio; then syllable.mp3 in the external package directory.
        final File[] audioDirs = PinyinUtils.getAudioSubDirs();
        for (final File audioDir : audioDirs) {
            final File file = PinyinUtils.getAudioFile(audioDir, syllable
                    + ".eem");
            if (file.exists()) {
                hasCustomAudio = true;
                return file;
            }
        }
        File alternate = new File(PinyinUtils.getExternalAudioPackageDir(), syllable
                + ".mp3");
        if (!alternate.exists()) {
            // A missing neutral-tone file falls back to tone 4 through the same search, for
            // example ma5 becomes ma4. The recursion stops after one step because the new syllable
            // ends in 4.
            if (syllable.endsWith("5")) {
                alternate = findAudioFile(syllable.substring(0,
                        syllable.length() - 1) + "4");
            } else {
                alternate = null;
            }
        }
        return alternate;
    }

    @Override
    public ChineseSpec getStorage() {
        return HanziUtil.chineseSpec;
    }

    @Override
    public ChineseTerm search(final String... terms) {
        // The third term is pinyin. It is trimmed, and commas become spaces, so "ni3,hao3" becomes
        // "ni3 hao3". The value is written back into the passed array before the term is built.
        if (terms.length >= 3) {
            String pinyin = terms[2];
            if (pinyin != null) {
                pinyin = pinyin.trim();
                /** allow comma to be used as a syllable separator in pinyin */
                if (pinyin.indexOf(',') >= 0) {
                    pinyin = pinyin.replaceAll(",", " ");
                }
            }
            terms[2] = pinyin;
        }
        return new ChineseTerm(terms);
    }

    @Override
    public Entry parseWord(String... terms) {
        // Returns null when no terms are given, or when the first term is null and the second is
        // missing or null.
        if (terms.length == 0 || (terms[0] == null && (terms.length == 1 || terms[1] == null))) {
            return null;
        }
        ChineseTerm term = search(terms);
        return new ChineseEntry(term, null, this);
    }

    @Override
    public boolean applyCommand(final Query query, final EntryAppendable results) {
        // Match-mode and non-Chinese queries return true without any work. False comes back only
        // when decomposition is cancelled or the results reject an entry.
        if (MatchMode.matches(query.queryStr)) {
            return true;
        }
        if (query.lang != Languages.CHINESE) {
            return true;
        }
        // The query is recorded as not in the dictionary before the length check, so one-char
        // queries are recorded too.
        session.historyCallback.onValue(query.normalizedStr);

        /** don't try to recursively decompose anything less than 2 chars */
        String toDecompose = query.normalizedStr;
        // The length counts UTF-16 units, so a single character is never decomposed.
        if (toDecompose.length() < 2) {
            return true;
        }

        // The check lets decomposition notice, while dictionaries are still being searched, that
        // the real results want to stop.
        final ZhContinueCheck checker = new ZhContinueCheck(this, results);
        final ChineseEntry entry = decompose(toDecompose, checker);

        /** cancel */
        if (entry == null) {
            return false;
        }
        // A single match is appended on its own. Several matches append the combined entry first
        // and then each part, stopping early if the results refuse.
        final List entries = entry.getEntries();
        if (entries.isEmpty()) {
            return true;
        } else if (entries.size() == 1) {
            return results.appendEntry((Entry) entries.get(0));
        } else {
            if (!results
                    .appendEntry(entry)) {
                return false;
            }
            return results.appendEntries(entry.getEntries());
        }
    }

    private ChineseEntry decompose(final String term, final Readiness continueCheck) {
        // The first binding in sort order is treated as the highest-priority dictionary when
        // duplicate terms are filtered; the set must not be empty, or first() throws
        // NoSuchElementException.
        final SortedSet<DictContainer> dicts = getSortedBindings();
        final DictContainer bestDict = dicts.first();
        final StringBuilder hanziBuilder = new StringBuilder();
        final StringBuilder altHanziBuilder = new StringBuilder();
        final StringBuilder pinyinBuilder = new StringBuilder();
        // entryIds drops an entry already taken at an earlier position, and terms drops a repeated
        // key unless it comes from bestDict.
        final Set<Long> entryIds = new HashSet<Long>();
        final Set<ChineseTerm> terms = new HashSet<ChineseTerm>();
        final LinkedHashSet<AbstractChineseEntry> allEntries = new LinkedHashSet<AbstractChineseEntry>();
        for (int index = 0; index < term.length(); ) {
            /**
             * skip any non-Chinese characters
             */
            final int nextIndex = HanziUtil.indexOfHanzi(term, index);
            // Any skipped non-hanzi stretch, including a trailing one that ends the walk, shows as
            // a single ellipsis in all three outputs.
            if (index != nextIndex) {
                appendEllipsis(hanziBuilder, altHanziBuilder, pinyinBuilder);
            }
            index = nextIndex;
            if (index < 0) {
                break;
            }
            final String substring = term.substring(index);
            // These holders are shared with the collector. bestScore holds the longest match
            // length seen so far, and bestEnd holds how far to advance past it.
            final AtomicInteger bestEnd = new AtomicInteger(-1);
            final AtomicInteger bestScore = new AtomicInteger(-1);
            final List<Entry> bestEntries = new ArrayList<>(
                    );
            final ZhEntryCollector collector = new ZhEntryCollector(
                    this, bestScore, bestEnd, bestEntries, continueCheck);
            // All dictionaries report into the same collector, so the best match is chosen across
            // all of them. A false from any dictionary means cancel, and decompose returns null.
            for (final DictContainer dictContainer : dicts) {
                if (dictContainer instanceof PinyinSearchMatcher) {
                    final PinyinSearchMatcher s = (PinyinSearchMatcher)
                            dictContainer;
                    boolean canContinue = s.matchesPlainText(substring,
                            collector);
                    if (!canContinue) {
                        return null;
                    }
                } else {
                    Log.w(logTag,
                          "Dict does not implement ZhDictBase so cannot be " +
                          "used in decomposition: " + dictContainer);
                }
            }

            // When nothing matched, the single character is copied into both hanzi outputs, the
            // pinyin gets " ?", and the walk moves on by one character.
            if (bestEntries.isEmpty()) {
                final String ch = "" + term.charAt(index);
                appendPart(ch, ch, null, hanziBuilder,
                           altHanziBuilder, pinyinBuilder);
                ++index;
            } else {
                for (final Entry entry : bestEntries) {
                    if (!(entry instanceof AbstractChineseEntry)) {
                        continue;
                    }
                    final AbstractChineseEntry brief = (AbstractChineseEntry) entry;
                    if (!entryIds.add(brief.getId())) {
                        continue;
                    }
                    final ChineseTerm entryWord = (ChineseTerm)
                            brief.getKey();
                    /**
                     * skip a repeated term unless it comes from the
                     * highest-priority dict
                     */
                    if (!terms.add(entryWord) && brief.getDictionary
                            () != bestDict) {
                        continue;
                    }
                    allEntries.add(brief);
                }
                // The first best entry supplies the displayed part, and the index advances by the
                // full length reported for the entry that first set the best score.
                final Entry entry = bestEntries.get(0);
                final ChineseTerm entryWord = (ChineseTerm) entry
                        .getKey();
                appendPart(entryWord.getPrimaryKey(), entryWord.getSecondaryKey(),
                           entryWord.getTertiaryKey(), hanziBuilder,
                           altHanziBuilder, pinyinBuilder);
                index += bestEnd.get();
            }
        }
        // When no position matched, the original query is used unchanged with null pinyin, and the
        // built ellipses and question marks are discarded.
        final ChineseTerm entryWord = allEntries.isEmpty() ?
                                      /**
                                       * if no matches, return the original
                                       * unchanged
                                       */
                                      new ChineseTerm(term, term, null) :
                                      /** otherwise display the decomposed thing */
                                      new ChineseTerm(hanziBuilder.toString(),
                                              altHanziBuilder.toString(),
                                              pinyinBuilder.toString());
        final String notInDict = "<" + session.getString(R.string.not_in_dictionary) + ">";
        final ChineseEntry entry = new ChineseEntry(entryWord,
                                                          notInDict, this);
        for (final AbstractChineseEntry brief : allEntries) {
            entry.addEntry(brief);
        }
        return entry;
    }

    private static void appendEllipsis(final StringBuilder hanziBuilder,
            final StringBuilder altHanziBuilder,
            final StringBuilder pinyinBuilder) {
        appendPart("…", "…", "…", hanziBuilder, altHanziBuilder, pinyinBuilder);
    }

    /**
     * The String parameters are the parts and the StringBuilders are the outputs. A null hanzi
     * part takes the alternate part, and the reverse. For example, 你 with ni3 followed by an
     * unknown X gives hanzi 你X and pinyin "ni3 ?"; null pinyin adds " ?" even at the start.
     */
    private static void appendPart(final String hanziBuilder,
            final String altHanziBuilder,
                                   final String pinyinBuilder,
                                   final StringBuilder hanzi,
                                   final StringBuilder altHanzi,
                                   final StringBuilder pinyin) {
        hanzi.append(hanziBuilder != null ? hanziBuilder : altHanziBuilder);
        altHanzi.append(altHanziBuilder != null ? altHanziBuilder : hanziBuilder);
        if (pinyinBuilder == null) {
            pinyin.append(" ?");
        } else {
            if (pinyin.length() > 0) {
                pinyin.append(' ');
            }
            pinyin.append(pinyinBuilder);
        }
    }
}
