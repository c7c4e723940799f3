/*
 * Resolves the root folder for package downloads from the Eclipse dynamic variable
 * download_area_loc. The installer cache builds its .cache folders beneath this root.
 */
package com.velrator.software.installer.internal.packages.download;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;

public class PackageDownloadUtils {

	private final static String VARIABLE_DOWNLOAD_AREA_LOC = "download_area_loc";
	
	public static IPath getDownloadAreaPath() {
		try {
			// If resolving the variable throws CoreException, the error is logged and null is
			// returned instead of a path.
			String location = VariablesPlugin.getDefault().getStringVariableManager().getDynamicVariable(VARIABLE_DOWNLOAD_AREA_LOC).getValue(null);
			return new Path(location);
		} catch (CoreException e) {
			ILog.of(PackageDownloadUtils.class).error("Error retrieving download area location", e);
			return null;
		}
	}
	
}
