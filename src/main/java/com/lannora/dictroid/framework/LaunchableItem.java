package com.lannora.dictroid.framework;

import android.content.Intent;

/**
 * An item shown by its label and started through its Intent.
 */
public interface LaunchableItem {
	/**
	 * @return the Intent that can be used to start this launchable
	 */
	public Intent getIntent();

	/**
	 * @return the displayable label
	 */
	public CharSequence getLabel();
}
