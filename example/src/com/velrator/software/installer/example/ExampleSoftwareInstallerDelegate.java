/*
 * Installs the requested software one at a time. Each time it marks the providing package for
 * install, runs the package installer over the whole catalog, and clears the mark again. One
 * status per software is gathered under a single MultiStatus.
 */
package com.velrator.software.installer.example;

import com.velrator.software.installer.IPackageInstallerService;
import com.velrator.software.installer.delegate.IDelegatedSoftwareInfo;
import com.velrator.software.installer.delegate.ISoftwareInstallerDelegate;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.osgi.util.NLS;

/**
 * Installs a project's missing Velrator software from the example catalog. The catalog's packages
 * extract software "name" at "version" into the folder name-version of the download area, the path
 * that each status message names.
 */
class ExampleSoftwareInstallerDelegate implements ISoftwareInstallerDelegate {

	private final IComponentPackageCatalog catalog;
	private final IPackageInstallerService installerService;
	/**
	 * The project's listed software whose exact package is in the catalog but not installed, as
	 * worked out by the factory.
	 */
	private final List<IDelegatedSoftwareInfo> missing;

	ExampleSoftwareInstallerDelegate(IComponentPackageCatalog catalog, IPackageInstallerService installerService,
			List<IDelegatedSoftwareInfo> missing) {
		this.catalog = catalog;
		this.installerService = installerService;
		this.missing = missing;
	}

	@Override
	public List<IDelegatedSoftwareInfo> getApplicableSoftware() {
		return missing;
	}

	@Override
	public IStatus installSoftware(List<IDelegatedSoftwareInfo> software, IProgressMonitor monitor) {
		MultiStatus result = new MultiStatus(ProjectSoftware.PLUGIN_ID, IStatus.OK, "Velrator software install", //$NON-NLS-1$
				null);
		String downloadArea;
		try {
			// The download area is resolved once, before any install. If it cannot be resolved,
			// nothing is installed and the result holds only that error.
			downloadArea = VariablesPlugin.getDefault().getStringVariableManager()
					.performStringSubstitution("${download_area_loc}"); //$NON-NLS-1$
		} catch (CoreException e) {
			result.add(e.getStatus());
			return result;
		}
		for (IDelegatedSoftwareInfo info : software) {
			IComponentPackage provider = ProjectSoftware.packageOf(catalog, info);
			// An unknown name or version is recorded as an error, and the loop goes on with the
			// next software.
			if (provider == null) {
				result.add(Status.error(NLS.bind("{0} {1} is not in the catalog", info.getName(), info.getVersion()))); //$NON-NLS-1$
				continue;
			}
			// The mark is cleared right after the run, so the next iteration's installation has
			// only its own package marked.
			provider.setInstall(true);
			IStatus status = installerService.performPackageInstallation(catalog, monitor);
			provider.setInstall(false);
			// With name tool, version 2.1 and download area /ws/state, the path reported is
			// /ws/state/tool-2.1.
			Object[] names = { info.getName(), info.getVersion(),
					downloadArea + "/" + info.getName() + "-" + info.getVersion() }; //$NON-NLS-1$ //$NON-NLS-2$
			// A failed install becomes the child of a MultiStatus, so its cause stays visible
			// beneath the message.
			result.add(status.isOK()
					? new Status(IStatus.OK, ProjectSoftware.PLUGIN_ID, NLS.bind("{0} {1} installed in {2}", names)) //$NON-NLS-1$
					: new MultiStatus(ProjectSoftware.PLUGIN_ID, 0, new IStatus[] { status },
							NLS.bind("{0} {1} was not installed in {2}", names), null)); //$NON-NLS-1$
		}
		return result;
	}
}
