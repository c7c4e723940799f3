/*
 * Two-page wizard for a project: the first page lists and installs missing software, and the
 * second offers fixes. Finish hands off to whichever page is currently shown.
 */
package com.velrator.software.installer.internal.wizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class SoftwareInstallerWizard extends Wizard {
	private SoftwareInstallerWizardPage mainPage;
	private SoftwareFixingWizardPage fixPage;
	private IProject project;
	
	public SoftwareInstallerWizard(IProject project) {
		this.project = project;
		// The pages call getContainer().run, which needs the progress monitor part of the dialog.
		setNeedsProgressMonitor(true);
	}
	
	@Override
	public void addPages() {
		super.addPages();
		mainPage = new SoftwareInstallerWizardPage(project);
		addPage(mainPage);
		
		fixPage = new SoftwareFixingWizardPage(project);
		addPage(fixPage);
	}
	
	@Override
	public boolean performFinish() {
		IWizardPage curPage = getContainer().getCurrentPage();
		if (curPage.equals(mainPage)) {
			return mainPage.performFinish();
		} else if (curPage.equals(fixPage)) {
			return fixPage.performFinish();
		}
		// Reached only if the current page is neither of the two pages added here.
		return false;
	}
}
