/*
 * A yes-or-no test that showRetryDialog checks before running its task directly.
 */
package com.lannora.dictroid.ui;

public interface Precondition {
	public abstract boolean canProceed();
}
