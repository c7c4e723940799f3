/*
 * A wizard dialog that changes only the label of its Finish button.
 */
package com.velrator.software.installer.internal.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog of the software installer, whose Finish button applies the current page and
 * closes.
 */
public class SoftwareInstallerWizardDialog extends WizardDialog {

	public SoftwareInstallerWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Only the Finish button gets the apply-and-close label. Every button keeps its own id and
		// default flag, so pressing Finish still runs the wizard's performFinish.
		return super.createButton(parent, id,
				id == IDialogConstants.FINISH_ID ? Messages.SoftwareInstallerWizardDialog_ApplyAndClose : label,
				defaultButton);
	}
}
