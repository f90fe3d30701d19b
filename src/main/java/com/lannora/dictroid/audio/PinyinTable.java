package com.lannora.dictroid.audio;

import java.text.Normalizer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The toneless Mandarin pinyin syllables (\u00fc written v, plus the interjections m, n, ng, hm,
 * hng and the erhua r) with their zhuyin, and the conversions of a tone-numbered syllable such as
 * "hao3" or "lu:4" to tone marks and to zhuyin. Tone 5 is the neutral tone; 0 or no digit means
 * no tone is given.
 */
public class PinyinTable {

	/**
	 * Pairs of pinyin syllable and zhuyin, grouped by initial.
	 */
	private static final String[] DATA = {
		"a ㄚ ai ㄞ an ㄢ ang ㄤ ao ㄠ e ㄜ ei ㄟ en ㄣ eng ㄥ er ㄦ o ㄛ ou ㄡ",
		"ya ㄧㄚ yan ㄧㄢ yang ㄧㄤ yao ㄧㄠ ye ㄧㄝ yi ㄧ yin ㄧㄣ ying ㄧㄥ yo ㄧㄛ yong ㄩㄥ you ㄧㄡ yu ㄩ yuan ㄩㄢ yue ㄩㄝ yun ㄩㄣ",
		"wa ㄨㄚ wai ㄨㄞ wan ㄨㄢ wang ㄨㄤ wei ㄨㄟ wen ㄨㄣ weng ㄨㄥ wo ㄨㄛ wu ㄨ",
		"ba ㄅㄚ bai ㄅㄞ ban ㄅㄢ bang ㄅㄤ bao ㄅㄠ bei ㄅㄟ ben ㄅㄣ beng ㄅㄥ bi ㄅㄧ bian ㄅㄧㄢ biao ㄅㄧㄠ bie ㄅㄧㄝ bin ㄅㄧㄣ bing ㄅㄧㄥ bo ㄅㄛ bu ㄅㄨ",
		"pa ㄆㄚ pai ㄆㄞ pan ㄆㄢ pang ㄆㄤ pao ㄆㄠ pei ㄆㄟ pen ㄆㄣ peng ㄆㄥ pi ㄆㄧ pian ㄆㄧㄢ piao ㄆㄧㄠ pie ㄆㄧㄝ pin ㄆㄧㄣ ping ㄆㄧㄥ po ㄆㄛ pou ㄆㄡ pu ㄆㄨ",
		"ma ㄇㄚ mai ㄇㄞ man ㄇㄢ mang ㄇㄤ mao ㄇㄠ me ㄇㄜ mei ㄇㄟ men ㄇㄣ meng ㄇㄥ mi ㄇㄧ mian ㄇㄧㄢ miao ㄇㄧㄠ mie ㄇㄧㄝ min ㄇㄧㄣ ming ㄇㄧㄥ miu ㄇㄧㄡ mo ㄇㄛ mou ㄇㄡ mu ㄇㄨ",
		"fa ㄈㄚ fan ㄈㄢ fang ㄈㄤ fei ㄈㄟ fen ㄈㄣ feng ㄈㄥ fo ㄈㄛ fou ㄈㄡ fu ㄈㄨ",
		"da ㄉㄚ dai ㄉㄞ dan ㄉㄢ dang ㄉㄤ dao ㄉㄠ de ㄉㄜ dei ㄉㄟ den ㄉㄣ deng ㄉㄥ di ㄉㄧ dia ㄉㄧㄚ dian ㄉㄧㄢ diao ㄉㄧㄠ die ㄉㄧㄝ ding ㄉㄧㄥ diu ㄉㄧㄡ dong ㄉㄨㄥ dou ㄉㄡ du ㄉㄨ duan ㄉㄨㄢ dui ㄉㄨㄟ dun ㄉㄨㄣ duo ㄉㄨㄛ",
		"ta ㄊㄚ tai ㄊㄞ tan ㄊㄢ tang ㄊㄤ tao ㄊㄠ te ㄊㄜ tei ㄊㄟ teng ㄊㄥ ti ㄊㄧ tian ㄊㄧㄢ tiao ㄊㄧㄠ tie ㄊㄧㄝ ting ㄊㄧㄥ tong ㄊㄨㄥ tou ㄊㄡ tu ㄊㄨ tuan ㄊㄨㄢ tui ㄊㄨㄟ tun ㄊㄨㄣ tuo ㄊㄨㄛ",
		"na ㄋㄚ nai ㄋㄞ nan ㄋㄢ nang ㄋㄤ nao ㄋㄠ ne ㄋㄜ nei ㄋㄟ nen ㄋㄣ neng ㄋㄥ ni ㄋㄧ nian ㄋㄧㄢ niang ㄋㄧㄤ niao ㄋㄧㄠ nie ㄋㄧㄝ nin ㄋㄧㄣ ning ㄋㄧㄥ niu ㄋㄧㄡ nong ㄋㄨㄥ nou ㄋㄡ nu ㄋㄨ nuan ㄋㄨㄢ nun ㄋㄨㄣ nuo ㄋㄨㄛ nv ㄋㄩ nve ㄋㄩㄝ",
		"la ㄌㄚ lai ㄌㄞ lan ㄌㄢ lang ㄌㄤ lao ㄌㄠ le ㄌㄜ lei ㄌㄟ leng ㄌㄥ li ㄌㄧ lia ㄌㄧㄚ lian ㄌㄧㄢ liang ㄌㄧㄤ liao ㄌㄧㄠ lie ㄌㄧㄝ lin ㄌㄧㄣ ling ㄌㄧㄥ liu ㄌㄧㄡ lo ㄌㄛ long ㄌㄨㄥ lou ㄌㄡ lu ㄌㄨ luan ㄌㄨㄢ lun ㄌㄨㄣ luo ㄌㄨㄛ lv ㄌㄩ lve ㄌㄩㄝ",
		"ga ㄍㄚ gai ㄍㄞ gan ㄍㄢ gang ㄍㄤ gao ㄍㄠ ge ㄍㄜ gei ㄍㄟ gen ㄍㄣ geng ㄍㄥ gong ㄍㄨㄥ gou ㄍㄡ gu ㄍㄨ gua ㄍㄨㄚ guai ㄍㄨㄞ guan ㄍㄨㄢ guang ㄍㄨㄤ gui ㄍㄨㄟ gun ㄍㄨㄣ guo ㄍㄨㄛ",
		"ka ㄎㄚ kai ㄎㄞ kan ㄎㄢ kang ㄎㄤ kao ㄎㄠ ke ㄎㄜ kei ㄎㄟ ken ㄎㄣ keng ㄎㄥ kong ㄎㄨㄥ kou ㄎㄡ ku ㄎㄨ kua ㄎㄨㄚ kuai ㄎㄨㄞ kuan ㄎㄨㄢ kuang ㄎㄨㄤ kui ㄎㄨㄟ kun ㄎㄨㄣ kuo ㄎㄨㄛ",
		"ha ㄏㄚ hai ㄏㄞ han ㄏㄢ hang ㄏㄤ hao ㄏㄠ he ㄏㄜ hei ㄏㄟ hen ㄏㄣ heng ㄏㄥ hong ㄏㄨㄥ hou ㄏㄡ hu ㄏㄨ hua ㄏㄨㄚ huai ㄏㄨㄞ huan ㄏㄨㄢ huang ㄏㄨㄤ hui ㄏㄨㄟ hun ㄏㄨㄣ huo ㄏㄨㄛ",
		"ji ㄐㄧ jia ㄐㄧㄚ jian ㄐㄧㄢ jiang ㄐㄧㄤ jiao ㄐㄧㄠ jie ㄐㄧㄝ jin ㄐㄧㄣ jing ㄐㄧㄥ jiong ㄐㄩㄥ jiu ㄐㄧㄡ ju ㄐㄩ juan ㄐㄩㄢ jue ㄐㄩㄝ jun ㄐㄩㄣ",
		"qi ㄑㄧ qia ㄑㄧㄚ qian ㄑㄧㄢ qiang ㄑㄧㄤ qiao ㄑㄧㄠ qie ㄑㄧㄝ qin ㄑㄧㄣ qing ㄑㄧㄥ qiong ㄑㄩㄥ qiu ㄑㄧㄡ qu ㄑㄩ quan ㄑㄩㄢ que ㄑㄩㄝ qun ㄑㄩㄣ",
		"xi ㄒㄧ xia ㄒㄧㄚ xian ㄒㄧㄢ xiang ㄒㄧㄤ xiao ㄒㄧㄠ xie ㄒㄧㄝ xin ㄒㄧㄣ xing ㄒㄧㄥ xiong ㄒㄩㄥ xiu ㄒㄧㄡ xu ㄒㄩ xuan ㄒㄩㄢ xue ㄒㄩㄝ xun ㄒㄩㄣ",
		"zha ㄓㄚ zhai ㄓㄞ zhan ㄓㄢ zhang ㄓㄤ zhao ㄓㄠ zhe ㄓㄜ zhei ㄓㄟ zhen ㄓㄣ zheng ㄓㄥ zhi ㄓ zhong ㄓㄨㄥ zhou ㄓㄡ zhu ㄓㄨ zhua ㄓㄨㄚ zhuai ㄓㄨㄞ zhuan ㄓㄨㄢ zhuang ㄓㄨㄤ zhui ㄓㄨㄟ zhun ㄓㄨㄣ zhuo ㄓㄨㄛ",
		"cha ㄔㄚ chai ㄔㄞ chan ㄔㄢ chang ㄔㄤ chao ㄔㄠ che ㄔㄜ chen ㄔㄣ cheng ㄔㄥ chi ㄔ chong ㄔㄨㄥ chou ㄔㄡ chu ㄔㄨ chua ㄔㄨㄚ chuai ㄔㄨㄞ chuan ㄔㄨㄢ chuang ㄔㄨㄤ chui ㄔㄨㄟ chun ㄔㄨㄣ chuo ㄔㄨㄛ",
		"sha ㄕㄚ shai ㄕㄞ shan ㄕㄢ shang ㄕㄤ shao ㄕㄠ she ㄕㄜ shei ㄕㄟ shen ㄕㄣ sheng ㄕㄥ shi ㄕ shou ㄕㄡ shu ㄕㄨ shua ㄕㄨㄚ shuai ㄕㄨㄞ shuan ㄕㄨㄢ shuang ㄕㄨㄤ shui ㄕㄨㄟ shun ㄕㄨㄣ shuo ㄕㄨㄛ",
		"ran ㄖㄢ rang ㄖㄤ rao ㄖㄠ re ㄖㄜ ren ㄖㄣ reng ㄖㄥ ri ㄖ rong ㄖㄨㄥ rou ㄖㄡ ru ㄖㄨ rua ㄖㄨㄚ ruan ㄖㄨㄢ rui ㄖㄨㄟ run ㄖㄨㄣ ruo ㄖㄨㄛ",
		"za ㄗㄚ zai ㄗㄞ zan ㄗㄢ zang ㄗㄤ zao ㄗㄠ ze ㄗㄜ zei ㄗㄟ zen ㄗㄣ zeng ㄗㄥ zi ㄗ zong ㄗㄨㄥ zou ㄗㄡ zu ㄗㄨ zuan ㄗㄨㄢ zui ㄗㄨㄟ zun ㄗㄨㄣ zuo ㄗㄨㄛ",
		"ca ㄘㄚ cai ㄘㄞ can ㄘㄢ cang ㄘㄤ cao ㄘㄠ ce ㄘㄜ cen ㄘㄣ ceng ㄘㄥ ci ㄘ cong ㄘㄨㄥ cou ㄘㄡ cu ㄘㄨ cuan ㄘㄨㄢ cui ㄘㄨㄟ cun ㄘㄨㄣ cuo ㄘㄨㄛ",
		"sa ㄙㄚ sai ㄙㄞ san ㄙㄢ sang ㄙㄤ sao ㄙㄠ se ㄙㄜ sen ㄙㄣ seng ㄙㄥ si ㄙ song ㄙㄨㄥ sou ㄙㄡ su ㄙㄨ suan ㄙㄨㄢ sui ㄙㄨㄟ sun ㄙㄨㄣ suo ㄙㄨㄛ",
		"m ㄇ n ㄋ ng ㄫ hm ㄏㄇ hng ㄏㄫ r ㄦ"
	};

	/**
	 * Each toneless lower-case syllable mapped to its zhuyin, in table order.
	 */
	static final Map<String, String> syllables = buildSyllables();

	/**
	 * Letters (with "u:" for \u00fc) and an optional tone digit.
	 */
	private static final Pattern SYLLABLE_PATTERN = Pattern.compile("([A-Za-z:]+)([0-5]?)");

	/**
	 * Combining macron, acute, caron and grave for tones 1 to 4.
	 */
	private static final char[] TONE_MARKS = { '\u0304', '\u0301', '\u030C', '\u0300' };

	/**
	 * Zhuyin tone marks for tones 2 to 4, written after the syllable; tone 1 is unmarked and the
	 * neutral tone's dot goes before it.
	 */
	private static final String[] ZHUYIN_TONES = { "", "", "\u02CA", "\u02C7", "\u02CB" };

	private static Map<String, String> buildSyllables() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String row : DATA) {
			String[] parts = row.split(" ");
			for (int i = 0; i < parts.length; i += 2)
				map.put(parts[i], parts[i + 1]);
		}
		return Collections.unmodifiableMap(map);
	}

	private PinyinTable() {
	}

	/**
	 * "hao3" gives "h\u01CEo", "lv4" and "lu:4" give "l\u01DC", "Bei3" gives "B\u011Bi"; tone 5, 0
	 * or none gives no mark ("ma5" gives "ma"). The mark goes on a or e, on the o of ou, else on
	 * the last vowel, or on the m or n of a syllable without vowels. Anything that is not a known
	 * syllable is returned unchanged.
	 */
	public static String toToneMarked(String syll) {
		Matcher m = SYLLABLE_PATTERN.matcher(syll);
		if (!m.matches())
			return syll;
		String letters = m.group(1).replace("u:", "v").replace("U:", "V");
		String lower = letters.toLowerCase(Locale.US);
		if (!syllables.containsKey(lower))
			return syll;
		StringBuilder sb = new StringBuilder(letters.replace('v', '\u00FC').replace('V', '\u00DC'));
		int tone = m.group(2).length() == 0 ? 0 : m.group(2).charAt(0) - '0';
		if (tone >= 1 && tone <= 4) {
			int index = markIndex(lower);
			if (index >= 0)
				sb.insert(index + 1, TONE_MARKS[tone - 1]);
		}
		return Normalizer.normalize(sb, Normalizer.Form.NFC);
	}

	private static int markIndex(String lower) {
		int index = lower.indexOf('a');
		if (index < 0)
			index = lower.indexOf('e');
		if (index < 0 && lower.contains("ou"))
			index = lower.indexOf('o');
		for (int i = lower.length() - 1; index < 0 && i >= 0; i--)
			if ("iouv".indexOf(lower.charAt(i)) >= 0)
				index = i;
		if (index < 0)
			index = Math.max(lower.indexOf('m'), lower.indexOf('n'));
		return index;
	}

	/**
	 * "hao3" gives "\u310F\u3120\u02C7", "ma5" gives "\u02D9\u3107\u311A". Anything that is not
	 * a known syllable is returned unchanged.
	 */
	public static String toZhuyin(String syll) {
		Matcher m = SYLLABLE_PATTERN.matcher(syll);
		if (!m.matches())
			return syll;
		String lower = m.group(1).replace("u:", "v").replace("U:", "V").toLowerCase(Locale.US);
		String zhuyin = syllables.get(lower);
		if (zhuyin == null)
			return syll;
		int tone = m.group(2).length() == 0 ? 0 : m.group(2).charAt(0) - '0';
		return tone == 5 ? "\u02D9" + zhuyin : tone == 0 ? zhuyin : zhuyin + ZHUYIN_TONES[tone];
	}

	/**
	 * The tone digit 1 to 5 that ends the syllable, else 0.
	 */
	public static int toneIndex(String syll) {
		if (syll == null || syll.length() == 0)
			return 0;
		char last = syll.charAt(syll.length() - 1);
		return last >= '1' && last <= '5' ? last - '0' : 0;
	}
}
