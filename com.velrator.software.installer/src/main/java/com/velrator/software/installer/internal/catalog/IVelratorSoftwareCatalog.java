package com.velrator.software.installer.internal.catalog;

import com.velrator.software.installer.packages.IComponentPackage;

import java.net.URI;

/**
 * Interface representing a catalog of packages
 *
 *
 */
public interface IVelratorSoftwareCatalog {
	/**
	 * Fetch the databases defined in this catalog.
	 * 
	 * @return The databases in this catalog
	 */
	IComponentPackage[] getAllDatabases();

	/**
	 * Fetch the databases defined in this catalog specific for a given target
	 * 
	 * @param target
	 * @return The databases in this catalog for a given target
	 */
	IComponentPackage[] getFilteredDatabases(String target);

	/**
	 * Fetch the databases defined in this catalog specific for a given target for a
	 * given language
	 * 
	 * @param target
	 * @return The databases in this catalog for a given target
	 */
	IComponentPackage[] getFilteredDatabases(String target, String language);

	/**
	 * Fetch the categories defined in this catalog.
	 * 
	 * @return The categories in this catalog
	 */
	ICategory[] getCategories();

	/**
	 * Fetch the category for the given id
	 * 
	 * @param id The id to check
	 * 
	 * @return The category with the given id, or null if no category could be found
	 * 
	 */
	ICategory getCategory(String id);

	/**
	 * Fetch the base uri for this catalog
	 * 
	 * @return The base uri for the catalog (Paths for files are relative to this
	 *         path
	 */
	URI getBaseUri();

	/**
	 * Class used to define different categories of data
	 */
	public interface ICategory {
		/**
		 * Get an id for this category
		 * 
		 * @return The id for this category
		 */
		String getId();

		/**
		 * Get the name for this category
		 * 
		 * @return The name of this category
		 */
		String getName();

		/**
		 * Get a user facing description for the category
		 * 
		 * @return The description for this category.
		 */
		String getDescription();
	}

}
