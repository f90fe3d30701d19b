package com.lannora.dictroid.manager;

import com.lannora.dictroid.util.Readiness;

import java.net.URL;

/**
 * Instances are created reflectively by ConfiguratorLoader, so implementations need a public
 * no-argument constructor.
 */
public interface ContainerValidator {

	/**
	 * Run validation checks on the dictionary file.
	 * 
	 * @param localFile
	 *            the local dictionary
	 * @param report
	 *            any state information of interest
	 * @return data ready?
	 */
	public boolean validate(URL localFile, Readiness report);

}
