package com.velrator.software.installer.productfeatureinstaller;

/**
 * A display group of product features, matched through IProductFeature.getGroupId.
 */
public interface IProductFeatureGroup {
	/**
	 * @return group id
	 */
	public String getId();
	
	/**
	 * @return group name for display
	 */
	public String getName();
	
	/**
	 * @return group index, use to order groups
	 */
	public int getIndex();
}
