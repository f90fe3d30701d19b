/*
 * SubjectUriBuilder bound to the util Language EN code, shared through
 * EnglishConstants.englishSpec.
 */
package com.lannora.dictroid.audio;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SubjectUriBuilder;

public class EnglishSpec extends SubjectUriBuilder {
	EnglishSpec() {
		super(Language.EN.getCode());
	}
}
