package com.velrator.software.installer.delegate;

import java.util.List;

/**
 * Describes one fix a fix delegate can apply, as a summary plus the software changes it needs.
 */
public interface IDelegatedFixInfo {

	/**
	 * Return a human readable summary of the fix
	 * @return summary of fix
	 */
	public String getSummary();
	
	/**
	 * Details of changes to software needed to apply the fix
	 * @return list of software change
	 */
	public List<IDelegatedSoftwareInfo> getSoftware();
	
}
