/*
 * Which Hanzi script is preferred, traditional or simplified, and whether the other script is
 * shown as well; renderWithSeparator builds the display text from a traditional and simplified
 * pair.
 */
package com.lannora.dictroid.audio;

import com.lannora.dictroid.util.StringUtils;

public enum HanziCharType {
	SIMP, SIMP_TRAD, TRAD, TRAD_SIMP;
	
	public boolean includesTraditional() {
		return this == TRAD || this == TRAD_SIMP;
	}
	
	public boolean isMixed() {
		return this == TRAD_SIMP || this == SIMP_TRAD;
	}

	public String render(String trad, String simp, boolean useNewlines) {
		return renderWithSeparator(trad, simp, useNewlines ? null : " ");
	}
	
	public String renderWithSeparator(String trad, String simp, String separator) {
		final String result;
		boolean separatorWillBeWhitespace = separator == null;

		if (StringUtils.isBlank(trad)) {
			// When one form is blank, the other is shown alone and is bracketed when it is not the
			// preferred script, so TRAD with a blank trad gives "[simp]".
			result = includesTraditional() ? "["+simp+"]" : simp;
		} else if (StringUtils.isBlank(simp)) {
			result = includesTraditional() ? trad : "["+trad+"]";
		} else {
			String main = includesTraditional() ? trad : simp;
			// A null separator, identical forms or an unmixed type show only the preferred form.
			if (separatorWillBeWhitespace || !isMixed() || trad.equals(simp)) {
				result = main;
			} else {
				String outlierData = includesTraditional() ? simp : trad;
				boolean isHtml = "\n".equals(String.valueOf(separator));
				StringBuilder sb = new StringBuilder();
				if (isHtml) sb.append(' ');
				// Equal lengths let the outlier be masked position by position: main "AB", outlier
				// "AC" and separator " " give "AB [-C]"; a "\n" separator also adds a leading
				// space and masks with 0xFF0D instead of '-'.
				if (main.length() != outlierData.length()) {
					sb.append(main);
					sb.append(separator);
					sb.append('[').append(outlierData).append(']');
				} else {
					sb.append(main);
					sb.append(separator);
					sb.append('[');
					int c = isHtml ? 0xFF0D : '-';
					for (int i = 0; i < outlierData.length(); i++) {
						char c1 = outlierData.charAt(i);
						char c2 = main.charAt(i);
						sb.append((c1 == c2 && c1 != '/') ? (char) c : c1);
					}
					sb.append(']');
				}
				result = sb.toString();
			}
		}
		return result;
	}
}
