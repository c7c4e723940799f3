/*
 * Discovery wizard that uses VelratorCatalogPage as its catalog page and places a
 * SoftwareToInstallPage ahead of each page added to it.
 */
package com.velrator.software.installer.internal.wizard;

import org.eclipse.equinox.internal.p2.discovery.Catalog;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.CatalogConfiguration;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.CatalogPage;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.DiscoveryWizard;
import org.eclipse.jface.wizard.IWizardPage;

public class VelratorSoftwareInstallerDiscoveryWizard extends DiscoveryWizard {
	
	public VelratorSoftwareInstallerDiscoveryWizard(Catalog catalog, CatalogConfiguration configuration) {
		super(catalog, configuration);
		setWindowTitle(Messages.SoftwareToInstallPageTitle);
	}

	@Override
	public void addPage(IWizardPage page) {
		// Each addPage call inserts a new SoftwareToInstallPage first, so if the base wizard adds
		// one page the wizard holds two pages, with SoftwareToInstallPage first.
		super.addPage(new SoftwareToInstallPage());
		super.addPage(page);
	}

	@Override
	protected CatalogPage doCreateCatalogPage() {
		return new VelratorCatalogPage(getCatalog());
	}

}
