package com.velrator.software.installer.internal.catalog;

import com.velrator.software.installer.internal.VelratorSoftwarePlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.internal.p2.transport.ecf.RepositoryTransport;
import org.eclipse.swt.widgets.Display;

/**
 * Cache for device packages index at eclipse-managed uri
 *
 */
public class VelratorSoftwareCatalogCache implements ICatalogCache {

	/**
	 * Status of cached files
	 */
	private enum FileStatus {
		/**
		 * Only NOT_LOADED and EXPIRED trigger a load; LOAD_FAILED stays failed and is never
		 * retried by this cache.
		 */
		EXPIRED, LOADED, LOAD_FAILED, LOADING, NOT_LOADED
	}

	/**
	 * Class used to store information about files which may be in the cache
	 */
	private class CatalogCacheData {
		/**
		 * The uri for this data
		 */
		private URI fUri;

		/**
		 * The current status for this set of data
		 */
		private FileStatus fCurrentStatus;

		/**
		 * The data structure for this catalog cache location
		 */
		private IVelratorSoftwareCatalog fData;

		/**
		 * Constructor for this object
		 * 
		 * @param fileUri the uri for the data this object is caching data for
		 */
		protected CatalogCacheData(URI fileUri) {
			fUri = fileUri;
			fCurrentStatus = FileStatus.NOT_LOADED;

		}

		/**
		 * Load the data for this catalog
		 */
		public synchronized void doLoad(SubMonitor monitor) {
			// Two units: one for the download, one for parsing.
			monitor.beginTask("Loading Velrator Software Catalog...", 2);
			ByteArrayOutputStream index = new ByteArrayOutputStream();
			// The download reports through a zero-weight child, so the progress bar moves only on
			// the explicit worked() calls.
			IStatus indexFileStatus = getTransport().download(fUri, index, monitor.newChild(0));
			monitor.worked(1);
			if (indexFileStatus != null && indexFileStatus.isOK()) {

				fData = VelratorSoftwareCatalog
						.loadPackages(new ByteArrayInputStream(index.toByteArray()), fUri);
				// loadPackages never returns null, so a load that reaches this point always ends
				// as LOADED, even with an empty catalog.
				if (fData != null) {
					fCurrentStatus = FileStatus.LOADED;
				} else {
					fCurrentStatus = FileStatus.LOAD_FAILED;
				}
			} else {
				// Wraps the transport status so the log entry names the URL and keeps the cause.
				IStatus downloadStatus = new MultiStatus("com.velrator.software.installer", -1,
						new IStatus[] { indexFileStatus }, "Error downloading catalog from url: " + fUri.toString(),
						null);
				VelratorSoftwarePlugin.logStatus(downloadStatus);
				fCurrentStatus = FileStatus.LOAD_FAILED;
			}
			monitor.worked(1);
			monitor.done();
		}

		/**
		 * @return true if the file needs to be loaded or reloaded, false if no loaded
		 *         is required
		 */
		public boolean isLoadNeeded() {
			// If the current state is expired => reload or never loaded => load.
			// Don't do anything if in some other state
			if (fCurrentStatus == FileStatus.EXPIRED || fCurrentStatus == FileStatus.NOT_LOADED) {
				// Read without holding the lock, so two threads may both see a load is needed;
				// doLoad is synchronized, so the second load runs after the first and replaces its
				// data.
				return true;
			}
			return false;
		}

		/**
		 * Get the data for this object
		 * 
		 * @return the data for this object
		 */
		public IVelratorSoftwareCatalog getData() {
			return fData;
		}

	}

	private HashMap<URI, CatalogCacheData> fCache;
	private Transport fTransport;

	/**
	 * Constructor
	 */
	public VelratorSoftwareCatalogCache() {
		fCache = new HashMap<>();
		fTransport = new RepositoryTransport();
	}

	/**
	 * Get a CDT Catalog from p2 uri
	 * 
	 * @param file the p2 catalog resource to retrieve
	 * @return the IVelratorSoftwareCatalog model object representing the contents of
	 *         the input stream
	 */
	@Override
	public IVelratorSoftwareCatalog getCatalog(URI file, IProgressMonitor progressMon) {
		// Downloads block, so this must run off the SWT UI thread; the check only runs when
		// assertions are enabled.
		assert Display.getDefault().getThread() != Thread.currentThread() : "Call to getCatalog on UI Thread";
		SubMonitor fileRetrieval = SubMonitor.convert(progressMon, "Loading catalog file...", 0);

		CatalogCacheData currentData = null;

		// Only the lookup and insertion are locked, so loads of different URIs can run at the same
		// time.
		synchronized (fCache) {
			currentData = fCache.get(file);
			if (currentData == null) {
				// First access to this file
				currentData = new CatalogCacheData(file);
				fCache.put(file, currentData);
			}
		}

		if (currentData.isLoadNeeded()) {
			currentData.doLoad(fileRetrieval.newChild(0));
		}

		fileRetrieval.done();

		// Null when the load failed, since fData is only set after a successful download.
		return currentData.getData();
	}

	/**
	 * Get the transport bundle for fetching data from the eclipse p2 URI
	 * repository
	 * 
	 * @return the Transport for fetching data from p2 URI repositories
	 */
	protected Transport getTransport() {
		return fTransport;
	}

}
