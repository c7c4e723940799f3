/*
 * Handles a command by opening the product feature installer wizard in a dialog over the active
 * shell, named after the running product.
 */
package com.velrator.software.installer.handlers;

import com.velrator.software.installer.internal.wizard.ProductFeatureInstallerWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the wizard that installs the running product's missing features.
 */
public class ProductFeatureInstallerHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // With no product defined, getProduct returns null and "IDE" is used as the name.
        IProduct product = Platform.getProduct();
        // getActiveShellChecked throws ExecutionException when the event has no active shell, so
        // no dialog opens then.
        new WizardDialog(HandlerUtil.getActiveShellChecked(event),
                new ProductFeatureInstallerWizard(product != null ? product.getName() : "IDE")).open();
        return null;
    }
}
