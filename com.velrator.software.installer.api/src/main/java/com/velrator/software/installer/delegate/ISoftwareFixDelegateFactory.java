package com.velrator.software.installer.delegate;

import org.eclipse.core.resources.IProject;

/**
 * Call isApplicable first and only call create for projects it accepts; the delegate it returns
 * may offer no fixes.
 */
public interface ISoftwareFixDelegateFactory {

	/**
	 * Check if this factory can create delegates for the project 
	 * @param project the current project
	 * @return true if the project supports this factory, false otherwise
	 */
	public boolean isApplicable(IProject project);
	
	/**
	 * Create the delegate for fixing software for a project, and provide a catalog of fixable software
	 * @param project The project to create the delegate for.
	 * @return the (possibly empty) delegate
	 */
	public ISoftwareFixDelegate create(IProject project);
}
