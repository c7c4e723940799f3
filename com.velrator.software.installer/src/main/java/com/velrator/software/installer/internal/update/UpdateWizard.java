/*
 * Single-page wizard that lets the user pick from the update candidates and then installs them.
 * The constructor adds the page, and createPageControls fills it once its controls exist.
 * performFinish marks each chosen package for installation in the first catalog that contains its
 * id. It then asks the package installer service to install every catalog and collects their
 * statuses into one result.
 */
package com.velrator.software.installer.internal.update;

import com.velrator.software.installer.IPackageInstallerService;
import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ServiceCaller;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

public class UpdateWizard extends Wizard {

	private IComponentPackage[] updateablePackages;
	private IComponentPackageCatalog[] avalibleCatalogs;
	private UpdaterWizardPage updatePage;

	public UpdateWizard(IComponentPackage[] updateablePackages, IComponentPackageCatalog[] avalibleCatalogs) {
		this.updateablePackages = updateablePackages;
		this.avalibleCatalogs = avalibleCatalogs;

		addPage(updatePage = new UpdaterWizardPage());

	}

	@Override
	public boolean performFinish() {

		var packagesForUpdate = updatePage.getPackagesForUpdate();

		var installResult = new MultiStatus(getClass(), IStatus.OK, "Update complete");
		AtomicBoolean updateComplete = new AtomicBoolean();
		try {
			// Runs forked off the UI thread and cannot be canceled; work is reported once per
			// catalog installed.
			getContainer().run(true, false, monitor -> {
				monitor.beginTask("Updating packages", packagesForUpdate.size());
				for (var packageForUpdate : packagesForUpdate) {
					for (var avalibleCatalog : avalibleCatalogs) {
						if (avalibleCatalog.getPackage(packageForUpdate.getId()) != null) {
							avalibleCatalog.getPackage(packageForUpdate.getId()).setInstall(true);
							// Stopping at the first match keeps a package found in several
							// catalogs from being marked more than once.
							break;
						}
					}
				}

				// callOnce returns false when no installer service is available; the AtomicBoolean
				// carries that result out of the lambda.
				updateComplete.set(ServiceCaller.callOnce(UpdateWizard.class, IPackageInstallerService.class,
						(installService) -> {
							for (var catalog : avalibleCatalogs) {
								var result = installService.performPackageInstallation(catalog, new NullProgressMonitor());
								installResult.merge(result);
								monitor.worked(1);
							}
						}));

			});

		} catch (InvocationTargetException | InterruptedException e) {
			installResult.add(Status.error("Error running update", e));
		}

		if (!updateComplete.get()) {
			installResult.add(Status.error("Error calling Package Installer Service"));
			MessageDialog.openError(getShell(), "Update Failed", "Failed to update packages");
		}

		if (!installResult.isOK())
			VelratorSoftwarePlugin.logStatus(installResult);

		// Returning false keeps the wizard dialog open after the error message.
		return updateComplete.get();
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// Population follows super so the page's content composite already exists when rows are
		// added.
		populate();
	}

	private void populate() {
		updatePage.populateData(updateablePackages);

	}
}
