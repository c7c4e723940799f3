package com.velrator.software.installer.example;

import com.velrator.software.installer.delegate.IDelegatedSoftwareInfo;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * The Velrator software that a project needs, listed as name=version lines in its file
 * velrator-software.properties, and the packages of the example catalog that provide it: a package
 * provides the software named by its "software" attribute, at its version.
 */
final class ProjectSoftware {

	static final String FILE = "velrator-software.properties"; //$NON-NLS-1$
	static final URI CATALOG = URI.create("http://localhost:18765/data/catalog.json"); //$NON-NLS-1$
	static final String PLUGIN_ID = "com.velrator.software.installer.example"; //$NON-NLS-1$

	record Software(String getName, String getVersion) implements IDelegatedSoftwareInfo {
	}

	private ProjectSoftware() {
	}

	static boolean isListed(IProject project) {
		return project.getFile(FILE).exists();
	}

	/**
	 * Never throws. A missing or unreadable file is logged and gives empty Properties, so callers
	 * then see no software.
	 */
	static Properties read(IProject project) {
		Properties listed = new Properties();
		// force true reads the file even when the workspace is out of sync with the file system.
		try (InputStream in = project.getFile(FILE).getContents(true)) {
			listed.load(in);
		} catch (IOException | CoreException e) {
			ILog.of(ProjectSoftware.class).error("Unable to read " + FILE + " of " + project.getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return listed;
	}

	static void write(IProject project, Properties listed, IProgressMonitor monitor) throws CoreException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// store always writes a timestamp comment and no set entry order, so every write
			// changes the file even when its entries are unchanged.
			listed.store(out, null);
		} catch (IOException e) {
			throw new CoreException(Status.error("Unable to write " + FILE, e)); //$NON-NLS-1$
		}
		IFile file = project.getFile(FILE);
		// setContents needs the file to exist. force overwrites it even when out of sync, and
		// keepHistory keeps the old contents in local history.
		file.setContents(new ByteArrayInputStream(out.toByteArray()), true, true, monitor);
	}

	/**
	 * @return the packages of the catalog that provide the named software, empty when there is no
	 *         catalog
	 */
	static List<IComponentPackage> packagesOf(IComponentPackageCatalog catalog, String name) {
		List<IComponentPackage> packages = new ArrayList<>();
		if (catalog != null) {
			for (IComponentPackage candidate : catalog.getAllPackages()) {
				if (name.equals(candidate.getAttributeValue("software"))) { //$NON-NLS-1$
					packages.add(candidate);
				}
			}
		}
		return packages;
	}

	static IComponentPackage packageOf(IComponentPackageCatalog catalog, IDelegatedSoftwareInfo software) {
		// The version must match exactly, so listed 1.0 does not find a package at 1.0.0. The
		// first match wins.
		return packagesOf(catalog, software.getName()).stream()
				.filter(p -> software.getVersion().equals(p.getVersionString())).findFirst().orElse(null);
	}
}
