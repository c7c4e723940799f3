package com.velrator.software.installer.internal.wizard;

import com.velrator.software.installer.IVelratorSoftware;
import com.velrator.software.installer.internal.VelratorSoftwareCatalogDiscoveryStrategy;
import com.velrator.software.installer.internal.VelratorSoftwareInstallerManager;

import org.eclipse.equinox.internal.p2.discovery.AbstractDiscoveryStrategy;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * Page for selecting the Velrator Software to Install.
 * 
 */
public class SoftwareToInstallPage extends WizardPage {
	/**
	 * Viewer is null until createControl runs.
	 */
	private VelratorSoftwareViewer fViewer;
	private static final String HELP_CONTEXT = "com.velrator.software.installer.helpVelratorSoftwareInstaller"; //$NON-NLS-1$
	
	public SoftwareToInstallPage() {
		super(Messages.SoftwareToInstallPageTitle);
		this.setTitle(Messages.SoftwareToInstallPageTitle);
		this.setDescription(Messages.SoftwareToInstallPageMessage);
		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);

		IVelratorSoftware[] model = VelratorSoftwareInstallerManager.getDefault().getVelratorSoftwareProviders();
		fViewer = new VelratorSoftwareViewer(composite, model);
		// The page is complete only while the viewer has a selection.
		fViewer.addSelectionChangedListener(e -> setPageComplete(fViewer.getSelection() != null));

		setPageComplete(fViewer.getSelection() != null);
		setControl(composite);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, HELP_CONTEXT);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizardPage#performHelp()
	 */
	@Override
	public void performHelp() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp(HELP_CONTEXT);
	}

	/**
	 * Passes the selected software to the Velrator discovery strategies.
	 * 
	 * @return The next page
	 */
	@Override
	public IWizardPage getNextPage() {
		// Do the source selection
		VelratorSoftwareInstallerDiscoveryWizard wiz = (VelratorSoftwareInstallerDiscoveryWizard) this.getWizard();
		
		// Every Velrator discovery strategy in the catalog receives the current choice, which may
		// be null, each time the next page is requested.
		for (AbstractDiscoveryStrategy strategy : wiz.getCatalog().getDiscoveryStrategies()) {
			if (strategy instanceof VelratorSoftwareCatalogDiscoveryStrategy rs) {
				rs.setSoftwareChoices(this.getSelectedSoftware());
			}
		}
		
		return super.getNextPage();
	}
	
	/**
	 * @return The selected software, may return <code>null</code>
	 */
	protected IVelratorSoftware getSelectedSoftware() {
		// Null is returned both before the controls exist and when nothing is selected.
		IVelratorSoftware retVal = null;
		if (fViewer != null) {
			retVal = fViewer.getSelection();
		}

		return retVal;
	}
	
}
