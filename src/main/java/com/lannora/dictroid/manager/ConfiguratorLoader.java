/*
 * Finds and instantiates the ContainerValidator for a spec type by reflection, loading
 * com.lannora.dictroid.plugin.<specType>.DictConfiguratorImpl with the spec type used unchanged in
 * the package name. Every failure to find, cast or construct the class is logged or reported and
 * ends in a null result, so callers of createConfigurator must handle null.
 */
package com.lannora.dictroid.manager;

import com.lannora.dictroid.util.ErrorReporter;

import java.util.Collections;

/**
 * An attempt to coordinate the loading of the various pieces needed for a
 * {@link ContainerValidator}.
 * 
 */
public class ConfiguratorLoader {

	private static Class findConfiguratorClass(String specType) {
		if (specType == null) {
			throw new NullPointerException("specType is null");
		}
		String clsName = "com.lannora.dictroid.plugin." + specType
				+ ".DictConfiguratorImpl";
		Class dictConfiguratorCls = null;
		try {
			// The inner catch covers a missing class and a class that is not a ContainerValidator;
			// the outer one catches Errors, such as a failed static initialiser.
			try {
				dictConfiguratorCls = Class.forName(clsName).asSubclass(
						ContainerValidator.class);
			} catch (Exception e) {
				ErrorReporter.logErrorWithDetails("specTypeNotSupported", e,
						Collections.singletonMap("specType", specType), null);
			}
		} catch (Throwable t) {
			ErrorReporter.logErrorAndReport(
					"dictConfiguratorInstantiationError", t,
					Collections.singletonMap("dictConfiguratorCls", clsName),
					null);
		}
		return dictConfiguratorCls;
	}

	public static ContainerValidator createConfigurator(String specType) {
		ContainerValidator configurator = null;
		Class dictConfiguratorCls = findConfiguratorClass(specType);
		if (dictConfiguratorCls == null) {
			ErrorReporter.logErrorAndReport("dictConfiguratorClassError", null,
					Collections.singletonMap("specType", specType), null);
		} else {
			try {
				configurator = (ContainerValidator) dictConfiguratorCls
						.getConstructor().newInstance();
			} catch (Throwable t) {
				ErrorReporter.logErrorAndReport(
						"dictConfiguratorInstantiationError", t,
						Collections.singletonMap("dictConfiguratorCls",
								dictConfiguratorCls.toString()), null);
				configurator = null;
			}
		}
		return configurator;
	}

}
