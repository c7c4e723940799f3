package com.velrator.software.installer;

import com.velrator.software.installer.packages.IComponentPackageCatalog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A service for installing components defined in a catalog
 *
 */
public interface IPackageInstallerService {

	/**
	 * Perform installation of the components. Actual installation behavior depends on the type of package.
	 * @param catalog The catalog of the packages that will be installed
	 * @param monitor A progress monitor which this can report to, and
	 * should be checked for cancellation.
	 * @return The status of the installation.
	 */
	public IStatus performPackageInstallation(IComponentPackageCatalog catalog, IProgressMonitor monitor);

}
