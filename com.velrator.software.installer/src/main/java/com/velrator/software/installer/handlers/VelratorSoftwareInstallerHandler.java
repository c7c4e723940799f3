/*
 * Builds a p2 discovery catalog whose items come from the Velrator catalog strategy alone,
 * configures how the catalog is shown, and opens the discovery wizard on it in a dialog over the
 * active shell.
 */
package com.velrator.software.installer.handlers;

import com.velrator.software.installer.internal.VelratorSoftwareCatalogDiscoveryStrategy;
import com.velrator.software.installer.internal.wizard.VelratorSoftwareInstallerDiscoveryWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.equinox.internal.p2.discovery.Catalog;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.CatalogConfiguration;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the discovery wizard that installs Velrator software from its catalogs.
 */
@SuppressWarnings("restriction")
public class VelratorSoftwareInstallerHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Catalog catalog = new Catalog();
        // A new catalog and strategy are built on each execution, so no catalog state carries over
        // from one dialog to the next.
        catalog.getDiscoveryStrategies().add(new VelratorSoftwareCatalogDiscoveryStrategy());
        CatalogConfiguration configuration = new CatalogConfiguration();
        // The tag filter is hidden, and update sites are not checked for availability before their
        // items are listed.
        configuration.setShowTagFilter(false);
        configuration.setVerifyUpdateSiteAvailability(false);
        new WizardDialog(HandlerUtil.getActiveShellChecked(event),
                new VelratorSoftwareInstallerDiscoveryWizard(catalog, configuration)).open();
        return null;
    }
}
