/*
 * A Declarative Services component that lists every catalog package naming a software as
 * available. For a project with a software list, it creates an installer delegate for those listed
 * entries that the catalog provides but has not yet installed. The catalog and installer services
 * are injected as references.
 */
package com.velrator.software.installer.example;

import com.velrator.software.installer.IPackageInstallerService;
import com.velrator.software.installer.ISoftwareCatalogService;
import com.velrator.software.installer.delegate.IDelegatedSoftwareInfo;
import com.velrator.software.installer.delegate.ISoftwareInstallerDelegate;
import com.velrator.software.installer.delegate.ISoftwareInstallerDelegateFactory;
import com.velrator.software.installer.example.ProjectSoftware.Software;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Offers the Velrator software that a project lists and that is not installed yet, from the
 * example catalog.
 */
@Component(service = ISoftwareInstallerDelegateFactory.class)
public class ExampleSoftwareInstallerDelegateFactory implements ISoftwareInstallerDelegateFactory {

	@Reference
	private ISoftwareCatalogService catalogService;

	@Reference
	private IPackageInstallerService installerService;

	@Override
	public List<IDelegatedSoftwareInfo> getAvailableSoftware(IProgressMonitor monitor) {
		List<IDelegatedSoftwareInfo> available = new ArrayList<>();
		// A null catalog gives an empty list rather than an error.
		IComponentPackageCatalog catalog = catalogService.loadCatalog(ProjectSoftware.CATALOG, monitor);
		if (catalog != null) {
			for (IComponentPackage candidate : catalog.getAllPackages()) {
				// Packages without a software attribute are not offered and are skipped.
				String name = candidate.getAttributeValue("software"); //$NON-NLS-1$
				if (name != null) {
					available.add(new Software(name, candidate.getVersionString()));
				}
			}
		}
		return available;
	}

	@Override
	public boolean isApplicable(IProject project) {
		return ProjectSoftware.isListed(project);
	}

	@Override
	public ISoftwareInstallerDelegate create(IProject project) {
		IComponentPackageCatalog catalog = catalogService.loadCatalog(ProjectSoftware.CATALOG,
				new NullProgressMonitor());
		List<IDelegatedSoftwareInfo> missing = new ArrayList<>();
		for (Map.Entry<Object, Object> listed : ProjectSoftware.read(project).entrySet()) {
			Software software = new Software((String) listed.getKey(), (String) listed.getValue());
			IComponentPackage provider = ProjectSoftware.packageOf(catalog, software);
			// An entry with no exact name and version match, or one already installed, is left
			// out. With a=1 and b=2 listed, both in the catalog and only b=2 installed, only a=1
			// is offered.
			if (provider != null && !provider.isInstalled()) {
				missing.add(software);
			}
		}
		return new ExampleSoftwareInstallerDelegate(catalog, installerService, missing);
	}
}
