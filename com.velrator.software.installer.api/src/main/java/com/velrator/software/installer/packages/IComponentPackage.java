package com.velrator.software.installer.packages;

import java.util.Map;

import org.eclipse.equinox.p2.metadata.expression.IFilterExpression;

/**
 * Describes one installable component in a catalog, with its filters, download details and install
 * selection state.
 */
public interface IComponentPackage {
	/**
	 * @return package name
	 */
	public abstract String getId();

	/**
	 * @return package display name
	 */
	public abstract String getDisplayName();

	/**
	 * 
	 * @return package description
	 */
	public abstract String getDescription();

	
	/**
	 * Version kept as a string, so it is compared as text unless the caller parses it.
	 */
	public abstract String getVersionString();

	/**
	 * 
	 * @return packageFile (for packages that don't support hashes)
	 */
	public abstract String getPackageFile();
	
	/**
	 * 
	 * @return whether or not this package requires admin permissions to be installed
	 */
	public abstract boolean requireAdmin();
	
	/**
	 * 
	 * @return the approximate size of this package in bytes
	 */
	public abstract long getInstallSize();
	
	/**
	 * 
	 * @return whether or not this package is already installed
	 */
	public default boolean isInstalled() {
		// Packages that cannot detect an existing install report false by default and so always
		// look installable.
		return false;
	}
	
	/**
	 * 
	 * @return whether or not this package can be upgraded.
	 */
	public default boolean supportsUpdates() {
		// Updates are off unless a package type overrides this default.
		return false;
	}
	
	public abstract String getFilter();
	public abstract IFilterExpression getFilterExpression();
	/**
	 * 
	 * @param props installation properties
	 * @return whether or not properties pass filter
	 */
	public default boolean matchesFilter(Map<String,String> props) {
		// A package with no filter expression matches every property map, including an empty one.
		return this.getFilterExpression() != null ? this.getFilterExpression().match(props) : true;
	}
	
	public abstract IPackageDownloadInfo getDownloadInfo();

	public default String getCategoryId() {
		return null;
	}
	
	/**
	 * Ids of packages this one depends on; null by default rather than an empty array, so callers
	 * must check for null.
	 */
	public default String[] getRequires() {
		return null;
	}

	public abstract String getType();
	
	/**
	 * Mutable selection flag, so a shared package instance carries the user's choice between
	 * calls.
	 */
	public abstract boolean isInstall();
	public abstract void setInstall(boolean install);
	
	public abstract String getProjectFilter();
	public abstract IFilterExpression getProjectFilterExpression();
	public default boolean matchesProjectFilter(Map<String, String> env) {
		// Same rule as matchesFilter: a missing project filter expression matches every
		// environment.
		return this.getProjectFilterExpression() != null ? this.getProjectFilterExpression().match(env) : true;
	}
	
	public abstract String getLicenseUrl();
	
	/**
	 * Returns null by default for every key, so a missing attribute cannot be told apart from an
	 * unsupported one.
	 */
	public default String getAttributeValue(String key) {
		return null;
	}
}
