package com.velrator.software.installer.productfeatureinstaller;

import java.net.URI;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * A product feature that may be missing from the installation, tied to the repository and
 * installable unit ids that provide it.
 */
public interface IProductFeature {	
	/**
	 * @return user facing display name of product feature
	 */
	public String getName();
	/**
	 * @return group to which this feature belongs
	 */
	public String getGroupId();
	/**
	 * 
	 * @return repository that product feature can be installed from.
	 */
	public URI getRepoUri();
	/**
	 * 
	 * @return severity of this product feature. If "ERROR" this feature will block installation, if WARN it will give a warning.
	 */
	public SeverityType getSeverity();
	/**
	 * @return the set of InstallUnit Ids (IUs) that are associated with this product feature
	 */
	public Set<String> getIus();
	/**
	 * Check if product feature is applicable to project
	 * @param project current project
	 * @return true if this product feature applies to this project
	 */
	public boolean isApplicable(IProject project);
	
	/**
	 * ERROR blocks installation and WARN only warns; no other levels exist.
	 */
	public enum SeverityType {
		ERROR,
		WARN,
	}
}
