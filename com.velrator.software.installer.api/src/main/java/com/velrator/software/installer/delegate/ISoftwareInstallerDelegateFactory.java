package com.velrator.software.installer.delegate;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Lists fetchable software without a project, whereas create is bound to one project that
 * isApplicable has accepted; the returned delegate may be empty.
 */
public interface ISoftwareInstallerDelegateFactory {
	
	/**
	 * Get the software that can get fetched from this factory
	 * @param monitor A progress monitor which this can report to, and
	 * should be checked for cancellation.
	 * @return a list of the available software
	 */
	public List<IDelegatedSoftwareInfo> getAvailableSoftware(IProgressMonitor monitor);
	
	/**
	 * Check if this factory can create delegates for the project 
	 * @param project the current project
	 * @return true if the project supports this factory, false otherwise
	 */
	public boolean isApplicable(IProject project);
	
	
	/**
	 * Create the delegate for installing software for a project, and provide a catalog of installable software
	 * @param project The project to create the delegate for.
	 * @return the (possibly empty) delegate
	 */
	public ISoftwareInstallerDelegate create(IProject project);
}
