package com.velrator.software.installer.delegate;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Lists the fixes available for a project and applies a chosen one, reporting the outcome as a
 * status rather than by throwing.
 */
public interface ISoftwareFixDelegate {
	
	/**
	 * Return the fixes available for various container versions
	 * @return available fixes
	 */
	public List<IDelegatedFixInfo> getFixes();
	
	/**
	 * Apply this fix, taking in changes to all containers
	 * @param fix The requested fix to apply to the project
	 * @param monitor A progress monitor which this can report to, and
	 * should be checked for cancellation.
	 * @return Status of the requested operation
	 */
	public IStatus applyFix(IDelegatedFixInfo fix, IProgressMonitor monitor);
}
