package com.velrator.software.installer.internal.catalog;

import com.google.gson.Gson;
import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.internal.packages.ComponentPackageCatalog;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.provisional.packages.IP2ComponentPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Concrete implementation of a cdt catalog.
 *
 *
 */
public class VelratorSoftwareCatalog implements IVelratorSoftwareCatalog {
	/**
	 * Class used to define different categories of data
	 */
	private static class VelratorSoftwareCategory implements ICategory {
		private String fId;
		private String fName;
		private String fDescription;

		private VelratorSoftwareCategory(String id, String name, String description) {
			fId = id;
			fName = name;
			fDescription = description;
		}

		/**
		 * Get an id for this category
		 * 
		 * @return The id for this category
		 */
		@Override
		public String getId() {
			return fId;
		}

		/**
		 * Get a human readable name for this category
		 * 
		 * @return The name of this category
		 */
		@Override
		public String getName() {
			return fName;
		}

		/**
		 * Get a user facing description for the category
		 * 
		 * @return The description for this category.
		 */
		@Override
		public String getDescription() {
			return fDescription;
		}
	}

	private URI fBaseUri;
	private Map<String, ICategory> fCategoryMap;
	private IComponentPackage[] fDatabases;

	/**
	 * Constructor. Creates an internal model of the catalog.
	 * 
	 * @param categories The categories that this catalog has data for
	 * @param databases  The databases contained in this catalog
	 */
	public VelratorSoftwareCatalog(URI base, ICategory[] categories, IComponentPackage[] databases) {
		fBaseUri = base;
		// Copied so later changes to the caller's array do not reach this catalog.
		fDatabases = databases.clone();
		fCategoryMap = new HashMap<>(categories.length);
		for (ICategory category : categories) {
			// A later category with a duplicate id replaces the earlier one.
			fCategoryMap.put(category.getId(), category);
		}
	}

	/**
	 * Load the catalog definition from an input stream (the json catalog for the
	 * device packages)
	 * 
	 * @param stream The input stream to load the catalog from
	 * 
	 * @return A model object representing the data
	 */
	public static IVelratorSoftwareCatalog loadPackages(InputStream stream, URI uri) {
		// Resolving the empty reference strips the last path segment, so a catalog at
		// ".../x/index.json" gets the base ".../x/".
		URI base = uri.resolve("");
		// Empty arrays keep the catalog usable when reading fails; the caller then gets an empty
		// catalog, never null.
		ICategory[] categories = new ICategory[0];
		IComponentPackage[] databases = new IComponentPackage[0];
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			// Construct a Gson instance
			Gson gson = new Gson();

			// Only packages of the p2 package type are kept; other kinds in the JSON are dropped.
			ComponentPackageCatalog p2Comp = gson.fromJson(reader, ComponentPackageCatalog.class);
			Set<IP2ComponentPackage> packages = p2Comp.getPackages(IP2ComponentPackage.class);
			databases = packages.toArray(new IComponentPackage[packages.size()]);

			// Every loaded catalog gets this single fixed category, whatever the JSON holds.
			categories = new VelratorSoftwareCategory[] {
					new VelratorSoftwareCategory("com.velrator.qe", "Velrator QE", "description") };
		} catch (IOException | RuntimeException e1) {
			// RuntimeException covers malformed JSON and an empty document, which Gson reads as null.
			VelratorSoftwarePlugin.logException("Failed to load packages from json stream", e1);
		}

		return new VelratorSoftwareCatalog(base, categories, databases);

	}

	/**
	 * Fetch the databases defined in this catalog.
	 * 
	 * @return The databases in this catalog
	 */
	@Override
	public IComponentPackage[] getAllDatabases() {
		// Returns a copy so callers cannot reorder or replace entries in the catalog's array.
		return fDatabases.clone();
	}

	/**
	 * Fetch the databases defined in this catalog specific for a given target
	 * 
	 * @param target
	 * @return The databases in this catalog for a given target
	 */
	@Override
	public IComponentPackage[] getFilteredDatabases(String target) {
		throw new UnsupportedOperationException("getFilteredDatabases not supported yet");
	}

	/**
	 * Fetch the databases defined in this catalog specific for a given target for a
	 * given language
	 * 
	 * @param target
	 * @return The databases in this catalog for a given target
	 */
	@Override
	public IComponentPackage[] getFilteredDatabases(String target, String langauge) {
		throw new UnsupportedOperationException("getFilteredDatabases not supported yet");

	}

	/**
	 * Fetch the categories defined in this catalog.
	 * 
	 * @return The categories in this catalog
	 */
	@Override
	public ICategory[] getCategories() {
		// Order follows the hash map, not the order given to the constructor.
		return fCategoryMap.values().toArray(new ICategory[fCategoryMap.size()]);
	}

	/**
	 * Fetch the category for the given id
	 * 
	 * @param id The id to check
	 * 
	 * @return The category with the given id, or null if no category could be found
	 * 
	 */
	@Override
	public ICategory getCategory(String id) {
		return fCategoryMap.get(id);
	}

	@Override
	public URI getBaseUri() {
		return fBaseUri;
	}

}
