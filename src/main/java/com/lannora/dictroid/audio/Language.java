/*
 * Base for the languages used in queries: a language is identified by its code alone, which drives
 * equals, hashCode and toString, and each subclass supplies query creation, normalization and the
 * multi-word test.
 */
package com.lannora.dictroid.audio;

public abstract class Language {
	private final String code, name, sdkCode, romanization;
	
	public Language(String code, String name, String sdkCode, String romanization) {
		this.code = code;
		this.name = name;
		this.sdkCode = sdkCode;
		this.romanization = romanization;
	}
	public String getCode() {
		return this.code;
	}
	public String getLowerName() {
		return this.name.toLowerCase();
	}
	
	/**
	 * Looks up the romanization value, not sdkCode, so a null romanization is passed to fromCode
	 * as null.
	 */
	public com.lannora.dictroid.util.Language getSdkLanguage() {
		return com.lannora.dictroid.util.Language.fromCode(romanization);
	}
	
	@Override
	public int hashCode() {
		return this.code.hashCode();
	}
	@Override
	public boolean equals(Object o) {
		final boolean result;
		if (this == o) {
			result = true;
		} else if (!(o instanceof Language)) {
			result = false;
		} else {
			Language that = (Language) o;
			result = this.code.equals(that.code); 
		}
		return result;
	}

	@Override
	public String toString() {
		return this.code;
	}
	
    public abstract Query createQuery(String queryStr);

	public abstract String normalize(String string, boolean isQuery, MatchMode matchMode, boolean isNovice);

    public abstract boolean isMultiWord(String query);
}
