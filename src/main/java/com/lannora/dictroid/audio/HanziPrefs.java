/*
 * Holds the Hanzi script and coloring choices for one set of preferences: get caches one instance
 * per EmberPreferences, the constructor reads the stored values once and repairs or removes bad
 * ones, and each setter updates its field and commits the new enum name.
 */
package com.lannora.dictroid.audio;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.EmberPreferences;

import java.util.HashMap;
import java.util.Map;

public class HanziPrefs {
	private static final String TAG = HanziPrefs.class.getSimpleName();
	
	static final int
		RED = Color.rgb(208,	0,	32),
		ORANGE = Color.rgb(240,	128,	0),
		GREEN = Color.rgb(48,	176,	48),
		BLUE = Color.rgb(100,	180,	255),
		GREY = Color.rgb(160,	160,	160),
		PURPLE = Color.rgb(144,	16,	208);

	/**
	 * Raw map from EmberPreferences to HanziPrefs, filled lazily by get; entries are never
	 * removed.
	 */
	private static final Map instances = new HashMap();
	
	private final EmberPreferences prefs;

	public HanziCharType charType;
	public HanziColoring coloring;

	public static HanziPrefs get(EmberPreferences prefs) {
		HanziPrefs result = (HanziPrefs) instances.get(prefs);
		if (result == null) {
			result = new HanziPrefs(prefs);
			instances.put(prefs, result);
		}
		return result;
	}

	private HanziPrefs(EmberPreferences prefs) {
		this.prefs = prefs;

		// The script is taken from the stored enum name first, then from the older hanziType key,
		// where only "Traditional" means TRAD, then from the device region.
		String charTypeStr = prefs.getString("hanziCharType", null);
		if (charTypeStr == null) {
			String hanziTypeStr = prefs.getString("hanziType", null);
			if (hanziTypeStr == null) {
				if (AppUtils.isTraditionalChinaRegion(prefs.getContext())) {
					charType = HanziCharType.TRAD;
				} else {
					charType = HanziCharType.SIMP;
				}
			} else {
				if ("Traditional".equals(hanziTypeStr)) {
					charType = HanziCharType.TRAD;
				} else {
					charType = HanziCharType.SIMP;
				}
			}
		} else {
			// An unknown stored name is logged and deleted so that later starts take the fallback
			// path, and SIMP is used for now.
			try {
				charType = HanziCharType.valueOf(charTypeStr);
			} catch (Throwable e) {
				ErrorReporter.logError("hanziCharTypePrefError", e, prefs.getContext());
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.remove("hanziCharType");
				editor.commit();

				charType = HanziCharType.SIMP;
			}
		}

		String coloringStr = prefs.getString("hanziColoring", null);
		if (coloringStr == null) {
			coloring = HanziColoring.DEFAULT;
		} else {
			// The value "COLORLESS" is deleted; valueOf below then throws for it as well, so the
			// catch logs it and DEFAULT is kept.
			if (coloringStr.equals("COLORLESS")) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.remove("hanziColoring");
				editor.commit();
				coloring = HanziColoring.DEFAULT;
			}
			// Any other unrecognized name is logged, deleted and replaced by DEFAULT.
			try {
				coloring = HanziColoring.valueOf(coloringStr);
			} catch (Throwable e) {
				ErrorReporter.logError("hanziColoringPrefError", e, prefs.getContext());
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.remove("hanziColoring");
				editor.commit();

				coloring = HanziColoring.DEFAULT;
			}
		}
	}

	public int[] getColors() {
		return coloring.colors;
	}

	public HanziColoring getColoring() {
		return coloring;
	}

	public void setColoring(HanziColoring coloring) {
		this.coloring = coloring;
		// commit writes synchronously, so the value is stored by the time the setter returns.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("hanziColoring", coloring.name());
		editor.commit();
	}

	public HanziCharType getCharType() {
		return charType;
	}

	public void setCharType(HanziCharType charType) {
		this.charType = charType;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("hanziCharType", this.charType.name());
		editor.commit();
	}

	public boolean isTraditional() {
		return this.charType.includesTraditional();
	}
}
