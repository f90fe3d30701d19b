/*
 * Turns an entry into display text for list rows, detail headers, the full definition view and
 * share text. The entry label holds a slash-separated definition. formatSenses splits it into
 * senses and replaces each hanzi word, which may carry a traditional form and bracketed pinyin,
 * with the word in the user's character type plus its display reading. It passes the text between
 * words to linkPinyinReferences, which turns bracketed pinyin tags into parenthesised readings.
 * Lookup spans are attached only when clickable is true, and formatSenses reports whether any
 * were, so formatText can enable link handling on its TextView. The character, phonetic and font
 * preference objects come from the dictionary's subject at construction and are read on each call.
 */
package com.lannora.dictroid.plugin.zhs;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.audio.PhoneticSystem;
import com.lannora.dictroid.audio.PhoneticSystemPrefs;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.framework.ViewCallback;
import com.lannora.dictroid.manager.DictUtils;
import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.subject.zh.ChineseSubject;
import com.lannora.dictroid.subject.zh.EntryViewFactory;
import com.lannora.dictroid.subject.zh.ZhEntryFormatter;
import com.lannora.dictroid.subject.zh.model.AbstractChineseEntry;
import com.lannora.dictroid.subject.zh.model.ChineseEntryHolder;
import com.lannora.dictroid.subject.zh.model.ChineseTerm;
import com.lannora.dictroid.util.LinkStyler;
import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.StyledClickableSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZhsEntryFormatter implements EntryRenderer {

	private static final String TAG = ZhsEntryFormatter.class.getSimpleName();

	private final ZhsDictionary dictionary;

	private final HanziPrefs settings;

	private final PhoneticSystemPrefs pinyinStyle;

	private final LinkStyler fontSettings;

	public ZhsEntryFormatter(ZhsDictionary dict) {
		this.dictionary = dict;
		final ChineseSubject subject = dict.getSubject();
		this.settings = subject.getHanziPrefs();
		this.pinyinStyle = subject.getPhoneticSystemPrefs();
		this.fontSettings = subject.getConfigStore();
	}

	/**
	 * For list rows the senses are joined by " • " without links, so "/precious/rare/" gives
	 * "precious • rare".
	 */
	@Override
	public CharSequence getHeadline(final Entry entry) {
		CharSequence desc = formatSenses(entry.getLabel(), " • ", false,
				(ChineseTerm) entry.getKey()).first;
		while (desc.length() > 0 && Character.isWhitespace(desc.charAt(desc.length() - 1))) {
			desc = desc.subSequence(0, desc.length() - 1);
		}
		return desc;
	}

	@Override
	public CharSequence formatDetail(Entry entry, boolean colored, boolean ignored, CharSequence detailDivider) {
		if (!(entry instanceof AbstractChineseEntry)) {
			throw new IllegalArgumentException("entry is wrong type: " + entry);
		}
		final ZhsEntry chnEntry = (ZhsEntry)entry;
		final String pinyin = entry.getKey().getTertiaryKey();

		final SpannableStringBuilder t = new SpannableStringBuilder();
		final CharSequence charText = ZhEntryFormatter.buildEntryText(chnEntry,
				settings.charType, settings.coloring, colored);
		// append primary text
		t.append(charText);
		// The span is set before the pinyin is appended, so the 2.5x size covers only the
		// characters.
		t.setSpan(new RelativeSizeSpan(2.5f), 0, t.length(), 0);

		final String pinyinText = formatPinyin(pinyin);
		// An empty reading, as formatPinyin gives for NONE, leaves out both the divider and the
		// pinyin.
		if (pinyinText != null && pinyinText.length() > 0) {
			t.append(detailDivider);
			final int pinyinStart = t.length();
			t.append(pinyinText);
			t.setSpan(new RelativeSizeSpan(1.15f), pinyinStart, t.length(), 0);
			t.setSpan(new SuperscriptSpan(), pinyinStart, t.length(), 0);
			// When shouldUnderline() is true, the pinyin uses the default typeface family, as the
			// list rows do for their headline.
			if (fontSettings.shouldUnderline()) {
				t.setSpan(new TypefaceSpan("default"), pinyinStart, t.length(),
						0);
			}

		}
		return t;
	}

	private String formatPinyin(String pinyin) {
		// NONE hides readings by returning an empty string, PIN1YIN1 keeps the stored numbered
		// form such as ni3 unchanged, and any other system converts it with formatForDisplay.
		final PhoneticSystem system = pinyinStyle.getPhoneticSystem();
		if (PhoneticSystem.NONE == system) {
			return "";
		} else if (PhoneticSystem.PIN1YIN1 != system) {
			pinyin = system.formatForDisplay(pinyin);
		}
		return pinyin;
	}

	@Override
	public CharSequence formatText(Entry entry, TextView container) {
		// Each sense goes on its own line, but the divider only goes between senses, so the first
		// bullet is added below: "/a/b/" becomes a bulleted line for a and another for b.
		final Pair2<CharSequence, Boolean> senses = formatSenses(
				entry.getLabel(), "\n• ", true, (ChineseTerm) entry.getKey());
		CharSequence desc = senses.first;
		if (!StringUtils.isBlank(desc)) {
			desc = new SpannableStringBuilder("• ").append(desc);
		}
		// The TextView is switched to LinkMovementMethod only when spans were added, it is not
		// already using one and its links are clickable; without it the spans would not react to
		// taps.
		if (senses.second && container != null) {
			final MovementMethod curLinkMethod = container
					.getMovementMethod();
			if (curLinkMethod == null
					|| !(curLinkMethod instanceof LinkMovementMethod)) {
				if (container.getLinksClickable()) {
					container
							.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}
		return desc;
	}

	/**
	 * @param simpleDef
	 *            CEDICT style definition (e.g.,
	 *            "/precious/rare/valuable/CL:個|个/")
	 * @param divider
	 *            the divider between definitions
	 * @return the formatted senses (empty if no definition) and whether any
	 *         links were added
	 */
	private Pair2<CharSequence, Boolean> formatSenses(final String simpleDef,
			final String divider, final boolean clickable,
			final ChineseTerm term) {

		if (StringUtils.isBlank(simpleDef)) {
			return Pair2.of("", false);
		}
		final Uri dictUri = DictUtils.getUri(dictionary);
		// The slashes that open and close the definition are dropped, and each inner run of slashes
		// becomes one divider. With " • ", "/precious/rare/valuable/CL:個|个/" becomes
		// "precious • rare • valuable • CL:個|个".
		String senses = simpleDef.trim().replaceAll("^/+|/+$", "").replaceAll("/+", divider);
		// Adds a space after the classifier marker, so "CL:個|个" reads "CL: 個|个".
		if (senses.indexOf("CL:") >= 0) {
			senses = senses.replaceAll("CL:", "CL: ");
		}

		// Each hanzi match splits the text: the part before it goes through linkPinyinReferences,
		// and the match itself is replaced by the rendered word and its reading in parentheses.
		final Matcher defMatcher = HANZI_PINYIN_PATTERN.matcher(senses);
		int prevDefEnd = 0;
		SpannableStringBuilder colorfulDefs = new SpannableStringBuilder();
		boolean hasLinks = false;
		while (defMatcher.find()) {
			final CharSequence preLink = linkPinyinReferences(
					senses.substring(prevDefEnd, defMatcher.start()), clickable,
					term);
			// linkPinyinReferences returns its String input unchanged when there is no tag, so any
			// other type means a tag was rewritten, and with clickable set that tag carries a
			// link.
			if (!(preLink instanceof String) && clickable) {
				hasLinks = true;
			}
			colorfulDefs.append(preLink);
			prevDefEnd = defMatcher.end();

			final String wordSimpStr = defMatcher.group(1);
			String wordTradStr = defMatcher.group(2);
			// Without a traditional form, both forms are the simplified word, so 房屋[fang2 wu1]
			// renders 房屋 whatever the character type.
			if (wordTradStr == null) {
				wordTradStr = wordSimpStr;
			}
			final String wordPy = defMatcher.group(3);

			final String word = settings.charType.render(wordSimpStr,
					wordTradStr, false);
			final String pinyin = formatPinyin(wordPy);
			final int wordStart = colorfulDefs.length();
			colorfulDefs.append(word);
			if (!StringUtils.isBlank(pinyin)) {
				colorfulDefs.append(" ").append('(').append(pinyin).append(')');
			}
			if (clickable) {
				// The link spans the word and its parenthesised reading, and it looks up the
				// simplified and traditional forms with the bracketed pinyin as given.
				final ClickableSpan link = ZhEntryFormatter.createLookupSpan(
						wordSimpStr, wordTradStr, wordPy, MatchType.DEFAULT,
						StyledClickableSpan.COLOR_RED, dictUri);
				colorfulDefs.setSpan(link, wordStart, colorfulDefs.length(), 0);
				hasLinks = true;
			}
		}
		// Text after the last hanzi match still needs its pinyin tags handled.
		final CharSequence postLink = linkPinyinReferences(senses.substring(prevDefEnd), clickable,
				term);
		if (!(postLink instanceof String) && clickable) {
			hasLinks = true;
		}
		colorfulDefs.append(postLink);
		CharSequence retval = colorfulDefs;
		// remove any trailing whitespace
		while (retval.length() > 0
				&& Character.isWhitespace(retval
						.charAt(retval.length() - 1))) {
			retval = retval.subSequence(0, retval.length() - 1);
		}
		return Pair2.of(retval, hasLinks);
	}

	/**
	 * @param term
	 *            word being defined/described
	 * @return 'pinyinTerms' itself if it has no pinyin tags
	 */
	private CharSequence linkPinyinReferences(final String pinyinTerms,
			final boolean clickable, final ChineseTerm term) {
		CharSequence retval = pinyinTerms;
		int prevMatchEnd = 0;
		SpannableStringBuilder builder = null;
		final Matcher tagMatcher = PINYIN_TAG_PATTERN.matcher(pinyinTerms);
		while (tagMatcher.find()) {
			// The builder is made only on the first tag, so text without tags comes back as the
			// same String object, which formatSenses tests with instanceof.
			if(builder == null) {
				builder = new SpannableStringBuilder();
			}
			builder.append(pinyinTerms.substring(prevMatchEnd,
					tagMatcher.start()));

			final int segmentStart = prevMatchEnd;
			// Each tag, together with the whitespace before it, is replaced by a space and the
			// reading in parentheses: with PIN1YIN1, "see [hao3]" becomes "see (hao3)".
			prevMatchEnd = tagMatcher.end();
			// append annotation in place of pinyin tag
			final String newPinyin = formatPinyin(tagMatcher.group(1));
			// When the user's system hides readings, the reference still shows in standard pinyin
			// display form rather than as empty parentheses.
			final String pinyinRef = StringUtils.isBlank(newPinyin) ? PhoneticSystem.PINYIN
					.formatForDisplay(tagMatcher.group(1)) : newPinyin;

			builder.append(" ").append('(');
			final int linkStart = builder.length();
			builder.append(pinyinRef);
			if (clickable) {
				final ClickableSpan pinyinLink;
				// lastIndexOf searches back from the tag. A hit at or after the end of the
				// previous tag means "also pr" belongs to this tag, so the link looks up the
				// defined term under this alternate reading instead of the pinyin text itself.
				if (pinyinTerms.lastIndexOf("also pr",tagMatcher.start()) >= segmentStart) {
					pinyinLink = ZhEntryFormatter.createLookupSpan(
							term.getPrimaryKey(), term.getSecondaryKey(), 
							tagMatcher.group(1), MatchType.DEFAULT,
							StyledClickableSpan.COLOR_RED,
							dictionary.getSpec().getDatabaseHelper().dictUri);
				} else {
					pinyinLink = createLink(tagMatcher.group(1),
							DictUtils.getUri(dictionary));
				}
				if (pinyinLink != null) {
					builder.setSpan(pinyinLink, linkStart, builder.length(), 0);
				}
			}
			builder.append(')');
		}
		if (builder != null) {
			builder.append(pinyinTerms.substring(prevMatchEnd));
			retval = builder;
		}
		return retval;
	}

	/**
	 * @param term
	 *            non-null
	 * @param dictUri
	 *            URI of the dictionary
	 * @return span that looks up 'term' when clicked
	 */
	private static ClickableSpan createLink(final String term,
			final Uri dictUri) {
		return new WordLinkSpan(
				StyledClickableSpan.COLOR_RED, dictUri, term);
	}
	
	@Override
	public View inflateView(Entry entry, LayoutInflater inflater, ViewCallback callback) {
		// Delegates to EntryViewFactory, passing the preference objects and this formatter.
		return EntryViewFactory.createView((AbstractChineseEntry) entry, inflater, callback, settings, pinyinStyle, fontSettings, this);
	}
	
	@Override
	public String getKeyText(Entry entry) {
		// The share text uses the current character type and phonetic system.
		return ZhEntryFormatter.buildShareText((ChineseEntryHolder) entry, settings.getCharType(), pinyinStyle.getPhoneticSystem());
	}
	
	/*
	 * Matches pinyin tags such as [ni3], $1=ni3, with the space before them, which the " (" put
	 * in their place already holds
	 */
	private static final Pattern PINYIN_TAG_PATTERN = Pattern
			.compile("\\s*\\[([a-zA-Z](?:[a-zA-Z1-5 ])*\\d)\\]");

	/*
	 * Given 房屋|房屋[fang2 wu1] matches
	 * $1=房屋, $2=房屋, $3=fang2 wu1
	 */
	private static final Pattern HANZI_PINYIN_PATTERN = Pattern.compile(
			 "([\\p{InCJK_COMPATIBILITY}"
					+ "\\p{InCJK_COMPATIBILITY_FORMS}"
					+ "\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}"
					+ "\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}"
					+ "\\p{InCJK_RADICALS_SUPPLEMENT}"
					+ "\\p{InCJK_SYMBOLS_AND_PUNCTUATION}"
					+ "\\p{InCJK_UNIFIED_IDEOGRAPHS}"
					+ "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}"
					+ "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}"
					+ "\\p{InPRIVATE_USE_AREA}"
		+ "\\x{2A700}-\\x{2B81F}"
					+ "・"
					+ "]+)"
					+ "(?:\\|([\\p{InCJK_COMPATIBILITY}"
					+ "\\p{InCJK_COMPATIBILITY_FORMS}"
					+ "\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}"
					+ "\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}"
					+ "\\p{InCJK_RADICALS_SUPPLEMENT}"
					+ "\\p{InCJK_SYMBOLS_AND_PUNCTUATION}"
					+ "\\p{InCJK_UNIFIED_IDEOGRAPHS}"
					+ "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}"
					+ "\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}"
					+ "\\p{InPRIVATE_USE_AREA}"
		+ "\\x{2A700}-\\x{2B81F}"
					+ "・]+))?(?:\\s*\\[([a-zA-Z·1-5 ]+)\\])?")
			;

}
