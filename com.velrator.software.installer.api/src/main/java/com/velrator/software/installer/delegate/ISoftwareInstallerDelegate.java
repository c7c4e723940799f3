package com.velrator.software.installer.delegate;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Installs delegated software for a project; each returned status message carries the local
 * install path, so callers read the path from the message text.
 */
public interface ISoftwareInstallerDelegate {

	/**
	 * Get the software that can be installed by this delegate
	 * @return a list of the applicable software
	 */
	public List<IDelegatedSoftwareInfo> getApplicableSoftware();
	
	/**
	 * Install the requested software, returning local install location (C: drive local path)
	 * @param software The requested software to install
	 * @param monitor A progress monitor which this can report to, and
	 * should be checked for cancellation.
	 * @return Status of the requested operation. If multiple items were submitted, result will be a multi status. 
	 * Each status message will have the local path as part of the status message.
	 */
	public IStatus installSoftware(List<IDelegatedSoftwareInfo> software, IProgressMonitor monitor);
	
}
