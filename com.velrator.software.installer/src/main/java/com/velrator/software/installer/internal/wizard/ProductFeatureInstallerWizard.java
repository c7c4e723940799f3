/*
 * A single-page wizard that hands filling and finishing over to its one page.
 */
package com.velrator.software.installer.internal.wizard;

import java.text.MessageFormat;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard listing the product features that are not installed, installing the ticked ones.
 */
public class ProductFeatureInstallerWizard extends Wizard {

	private ProductFeatureInstallerWizardPage page;

	public ProductFeatureInstallerWizard(String productName) {
		setWindowTitle(MessageFormat.format(Messages.ProductFeatureInstallerWizard_Title, productName));
		setNeedsProgressMonitor(true);
		addPage(page = new ProductFeatureInstallerWizardPage(productName));
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// populateData runs after super.createPageControls, so the page's controls already exist
		// when they are filled.
		page.populateData();
	}

	@Override
	public boolean performFinish() {
		// Finish succeeds or is refused according to whatever the page returns.
		return page.performFinish();
	}
}
