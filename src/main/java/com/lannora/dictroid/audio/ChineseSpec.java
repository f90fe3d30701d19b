/*
 * SubjectUriBuilder bound to the util Language ZH code, shared through HanziUtil.chineseSpec.
 */
package com.lannora.dictroid.audio;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SubjectUriBuilder;

public class ChineseSpec extends SubjectUriBuilder {
	ChineseSpec() {
		super(Language.ZH.getCode());
	}
}
