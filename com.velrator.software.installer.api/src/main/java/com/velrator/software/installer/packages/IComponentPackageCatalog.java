package com.velrator.software.installer.packages;

import java.util.Set;

/**
 * A named set of component packages, looked up by id, by class or by environment filter.
 */
public interface IComponentPackageCatalog {
	/**
	 * @return name of package catalog
	 */
	public abstract String getName();

	/**
	 * Get package associated with name
	 * @param name package name/id
	 * @return package associated with name
	 */
	public abstract IComponentPackage getPackage(String name);

	/**
	 * @return all packages in the catalog
	 */
	public abstract Set<IComponentPackage> getAllPackages();
	
	/**
	 * @param clazz package type
	 * @return packages that are an instance of {@code clazz}
	 */
	public abstract <T extends IComponentPackage> Set<T> getPackages(Class<T> clazz);
	
	/**
	 * 
	 * @param environment environment properties to filter
	 * @return all packages in catalog that match environment filter
	 */
	public abstract IComponentPackage[] getFilteredPackages(String[] environment);

	/**
	 * Categories used to group packages; a package's getCategoryId may be null and then fits none
	 * of them.
	 */
	public abstract IComponentPackageCategory[] getCategories();
	
	/**
	 * Given a selection, returns it expanded with the packages it requires, as named by
	 * getRequires.
	 */
	public abstract Set<IComponentPackage> resolveRequired(Set<IComponentPackage> packages);
	
}
