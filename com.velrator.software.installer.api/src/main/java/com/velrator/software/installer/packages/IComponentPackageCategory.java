package com.velrator.software.installer.packages;

/**
 * A display grouping for packages, matched through IComponentPackage.getCategoryId.
 */
public interface IComponentPackageCategory {
	/**
	 * 
	 * @return category id
	 */
	public String getId();
	
	/**
	 * 
	 * @return category name
	 */
	public String getName();
	
	/**
	 * 
	 * @return category description
	 */
	public String getDescription();
}
