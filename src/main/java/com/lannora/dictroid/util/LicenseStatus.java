package com.lannora.dictroid.util;

/**
 * Two queries: whether a trial has expired and whether a purchase was made.
 */
public interface LicenseStatus {
	public boolean isTrialExpired();
	
	public boolean isPurchased();
}
