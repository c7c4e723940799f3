/*
 * Builds fixes by comparing each name=version entry of the project's list with every catalog
 * package that provides that name. A fix is applied by overwriting the listed versions and writing
 * the list back to the project.
 */
package com.velrator.software.installer.example;

import com.velrator.software.installer.delegate.IDelegatedFixInfo;
import com.velrator.software.installer.delegate.IDelegatedSoftwareInfo;
import com.velrator.software.installer.delegate.ISoftwareFixDelegate;
import com.velrator.software.installer.example.ProjectSoftware.Software;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Fixes change the version of a software that the project lists, by rewriting its
 * velrator-software.properties.
 */
class ExampleSoftwareFixDelegate implements ISoftwareFixDelegate {

	/**
	 * The component names double as the getSummary and getSoftware accessors that
	 * IDelegatedFixInfo requires.
	 */
	record Fix(String getSummary, List<IDelegatedSoftwareInfo> getSoftware) implements IDelegatedFixInfo {
	}

	private final IProject project;
	/**
	 * Can be null when no catalog service was available; packagesOf then finds nothing and no
	 * fixes are offered.
	 */
	private final IComponentPackageCatalog catalog;

	ExampleSoftwareFixDelegate(IProject project, IComponentPackageCatalog catalog) {
		this.project = project;
		this.catalog = catalog;
	}

	@Override
	public List<IDelegatedFixInfo> getFixes() {
		List<IDelegatedFixInfo> fixes = new ArrayList<>();
		for (Map.Entry<Object, Object> listed : ProjectSoftware.read(project).entrySet()) {
			for (IComponentPackage other : ProjectSoftware.packagesOf(catalog, (String) listed.getKey())) {
				// Each catalog version other than the listed one gives a fix. With app=1.0 listed
				// and packages at 1.0, 1.1 and 2.0, two fixes result, for 1.1 and 2.0.
				if (!other.getVersionString().equals(listed.getValue())) {
					fixes.add(new Fix(
							NLS.bind("Use {0} {1} instead of {2}", //$NON-NLS-1$
									new Object[] { listed.getKey(), other.getVersionString(), listed.getValue() }),
							List.of(new Software((String) listed.getKey(), other.getVersionString()))));
				}
			}
		}
		return fixes;
	}

	@Override
	public IStatus applyFix(IDelegatedFixInfo fix, IProgressMonitor monitor) {
		// The file is read afresh, so entries changed since getFixes are kept and only the fix's
		// names are overwritten.
		Properties listed = ProjectSoftware.read(project);
		for (IDelegatedSoftwareInfo software : fix.getSoftware()) {
			listed.setProperty(software.getName(), software.getVersion());
		}
		try {
			ProjectSoftware.write(project, listed, monitor);
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}
}
