package com.velrator.software.installer.internal.catalog;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Cache storage for device packages read from URI
 *
 */
public interface ICatalogCache {

	/**
	 * Get a CDT Catalog from custom uri
	 * 
	 * @param file
	 *            the catalog resource to retrieve
	 * @return the IVelratorSoftwareCatalog model object representing the contents of
	 *         the input stream
	 */
	IVelratorSoftwareCatalog getCatalog(URI file, IProgressMonitor progressMon);

}
