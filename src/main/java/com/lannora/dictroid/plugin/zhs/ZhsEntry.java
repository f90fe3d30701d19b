package com.lannora.dictroid.plugin.zhs;

import com.lannora.dictroid.subject.zh.model.AbstractChineseEntry;

public class ZhsEntry extends AbstractChineseEntry {

	/**
	 * @param word
	 *            Chinese word
	 * @param altWord
	 *            alternate form of the Chinese word
	 * @param tertiaryKey
	 *            (pinyin-annotation) may be null, trimmed otherwise
	 * @param definition
	 *            definition text
	 */
	public ZhsEntry(ZhsDictionary dict, long id, String word, String altWord,
			String tertiaryKey, String definition) {
		// Surrounding whitespace is trimmed off the pinyin annotation before display. A null
		// annotation stays null.
		super(dict, id, word, altWord, (tertiaryKey == null ? null :tertiaryKey.trim()), definition);
	}

}
