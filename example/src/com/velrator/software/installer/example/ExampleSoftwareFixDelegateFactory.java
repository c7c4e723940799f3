/*
 * Applies to projects that carry the software list, and creates for each one a fix delegate over
 * the example catalog, loaded through the catalog service.
 */
package com.velrator.software.installer.example;

import com.velrator.software.installer.ISoftwareCatalogService;
import com.velrator.software.installer.delegate.ISoftwareFixDelegate;
import com.velrator.software.installer.delegate.ISoftwareFixDelegateFactory;
import com.velrator.software.installer.packages.IComponentPackageCatalog;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ServiceCaller;

/**
 * Offers, for each Velrator software that a project lists, a fix to every other version of it that
 * the example catalog holds.
 */
public class ExampleSoftwareFixDelegateFactory implements ISoftwareFixDelegateFactory {

	@Override
	public boolean isApplicable(IProject project) {
		return ProjectSoftware.isListed(project);
	}

	@Override
	public ISoftwareFixDelegate create(IProject project) {
		// A lambda cannot assign a local variable, so the catalog comes out through a holder. If
		// no catalog service is available, callOnce does not run the lambda and the delegate gets
		// null.
		AtomicReference<IComponentPackageCatalog> catalog = new AtomicReference<>();
		ServiceCaller.callOnce(getClass(), ISoftwareCatalogService.class,
				s -> catalog.set(s.loadCatalog(ProjectSoftware.CATALOG, new NullProgressMonitor())));
		return new ExampleSoftwareFixDelegate(project, catalog.get());
	}
}
