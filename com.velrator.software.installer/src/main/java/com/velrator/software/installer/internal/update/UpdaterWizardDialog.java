/*
 * Wizard dialog that only passes the parent shell and wizard to WizardDialog, adding no behavior
 * of its own.
 */
package com.velrator.software.installer.internal.update;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class UpdaterWizardDialog extends WizardDialog {

	public UpdaterWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

}
