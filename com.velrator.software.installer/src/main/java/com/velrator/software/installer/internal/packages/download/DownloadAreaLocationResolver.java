package com.velrator.software.installer.internal.packages.download;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;
import org.osgi.framework.FrameworkUtil;

/**
 * Resolves the dynamic variable download_area_loc to the plug-in's state location, the folder
 * that holds the download cache, the extracted packages and packages.versions.
 */
public class DownloadAreaLocationResolver implements IDynamicVariableResolver {

	@Override
	public String resolveValue(IDynamicVariable variable, String argument) {
		// The variable argument is ignored, so every call returns the same OS path for this
		// bundle.
		return Platform.getStateLocation(FrameworkUtil.getBundle(getClass())).toOSString();
	}
}
