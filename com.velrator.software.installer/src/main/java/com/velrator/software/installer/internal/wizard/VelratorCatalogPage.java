/*
 * Catalog page that attaches a fixed help context id to its parent composite once the base page
 * has built its controls, and shows the same help topic when help is requested.
 */
package com.velrator.software.installer.internal.wizard;

import org.eclipse.equinox.internal.p2.discovery.Catalog;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.CatalogPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class VelratorCatalogPage extends CatalogPage {

	private static final String HELP_CONTEXT = "com.velrator.software.installer.helpInstallExtensions"; //$NON-NLS-1$
	
	public VelratorCatalogPage(Catalog catalog) {
		super(catalog);
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, HELP_CONTEXT);
	}

	@Override
	public void performHelp() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp(HELP_CONTEXT);
	}
}
