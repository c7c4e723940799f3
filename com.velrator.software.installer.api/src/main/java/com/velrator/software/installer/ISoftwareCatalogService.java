package com.velrator.software.installer;

import com.velrator.software.installer.packages.IComponentPackageCatalog;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A service for loading a catalog of software to install
 *
 */
public interface ISoftwareCatalogService {

	/**
	 * Load a catalog based on a URI
	 * @param uri The URI that defines the location of the catalog
	 * @param monitor A progress monitor which this can report to, and
	 * should be checked for cancellation.
	 * @return A catalog generated from the URI.
	 */
	public IComponentPackageCatalog loadCatalog(URI uri, IProgressMonitor monitor);

}
