/*
 * Fetches a catalog document from a URI through p2's RepositoryTransport and maps its UTF-8 JSON
 * onto a ComponentPackageCatalog with Gson. Any failure in transport, reading or parsing is logged
 * and returns null, so callers must check for null.
 */
package com.velrator.software.installer.internal.packages.download;

import com.google.gson.Gson;
import com.velrator.software.installer.ISoftwareCatalogService;
import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.internal.packages.ComponentPackageCatalog;
import com.velrator.software.installer.packages.IComponentPackageCatalog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.transport.ecf.RepositoryTransport;
import org.osgi.service.component.annotations.Component;

@Component(service = { SoftwareCatalogService.class, ISoftwareCatalogService.class }, immediate = false)
public class SoftwareCatalogService implements ISoftwareCatalogService {

	@Override
	public IComponentPackageCatalog loadCatalog(URI catalogUri, IProgressMonitor mon) {
		// Both try-with-resources blocks close the reader and then the stream, whether parsing
		// succeeds or throws.
		try (InputStream in = new RepositoryTransport().stream(catalogUri, mon)) {
			try (Reader reader = new InputStreamReader(in, "UTF-8")) {
				Gson gson = new Gson();
				return gson.fromJson(reader, ComponentPackageCatalog.class);
			}
		} catch (Exception ex) {
			VelratorSoftwarePlugin.logException("Error loading catalog", ex);
			return null;
		}

	}

}
