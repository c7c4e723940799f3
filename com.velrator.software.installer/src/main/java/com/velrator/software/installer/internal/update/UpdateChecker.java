/*
 * Periodically looks for newer versions of installed packages and offers them to the user. A
 * background thread loads each provider's catalog through the catalog service and compares catalog
 * versions with those recorded in the file archive. When something is newer and no notification is
 * showing, it opens a popup on the UI thread whose install action launches the update wizard. The
 * thread and the popup share the dialogOpen flag. startUpdateChecker must be called before run,
 * which starts the thread it created.
 */
package com.velrator.software.installer.internal.update;

import com.velrator.software.installer.ISoftwareCatalogService;
import com.velrator.software.installer.internal.VelratorSoftwareInstallerManager;
import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.internal.popup.GenericNotificationPopup;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;
import com.velrator.software.installer.service.FileArchive;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ServiceCaller;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

public class UpdateChecker {

	private VelratorSoftwareInstallerManager manager = VelratorSoftwareInstallerManager.getDefault();

	private class UpdateCheckerThread extends Thread {
		boolean done = false;
		long initialDelay;
		long timeBetweenChecks;
		private boolean dialogOpen = false;

		UpdateCheckerThread(long initialDelayMS, long timeBetweenChecksMS) {
			initialDelay = initialDelayMS;
			timeBetweenChecks = timeBetweenChecksMS;
		}

		public void setAsClose() {
			dialogOpen = false;
		}

		public void setAsOpen() {
			dialogOpen = true;
		}

		@Override
		public void run() {
			try {
				if (initialDelay > 0)
					Thread.sleep(initialDelay);
				while (!done) {
					var avalibleCatalogs = getCatalogs();
					var updateablePackages = compareInstalledToAvalible(avalibleCatalogs);

					if (updateablePackages.length > 0 && !dialogOpen) {
						var runner = new UpdateCheckerRunnable(updateablePackages, avalibleCatalogs, this);
						// syncExec blocks this thread until the runnable has finished on the UI
						// thread.
						Display.getDefault().syncExec(runner);
					}
					// Repeats only when both delays are positive: (30000, 60000) waits 30 s,
					// checks, then checks every 60 s, while an initial delay of 0 gives one
					// immediate check.
					if (initialDelay > 0 && timeBetweenChecks > 0)
						Thread.sleep(timeBetweenChecks);
					else
						done = true;
				}
			} catch (Exception e) {
				// An interrupted sleep or any failure during a check ends the thread after
				// logging.
				VelratorSoftwarePlugin.logException("Error in Velrator package Update Thread", e);
			}
		}
	}

	private class UpdateCheckerRunnable implements Runnable {

		IComponentPackage[] updateablePackages;
		IComponentPackageCatalog[] avalibleCatalogs;
		UpdateCheckerThread parent;

		public UpdateCheckerRunnable(IComponentPackage[] updateablePackages,
				IComponentPackageCatalog[] avalibleCatalogs, UpdateCheckerThread parent) {
			this.updateablePackages = updateablePackages;
			this.avalibleCatalogs = avalibleCatalogs;
			this.parent = parent;
		}

		@Override
		public void run() {
			// Without an active workbench window the popup has no parent and shows at the bottom
			// right of the primary monitor.
			var window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			var popup = new GenericNotificationPopup(window != null ? window.getShell() : null,
					"Update Avalible", "Some new versions have been found for installed bundles.") {

				@Override
				public void performInstall() {
					var wizardDialog = new UpdaterWizardDialog(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							new UpdateWizard(updateablePackages, avalibleCatalogs));
					// Help is hidden and pages are kept at least 700 by 400 pixels.
					wizardDialog.setHelpAvailable(false);
					wizardDialog.setMinimumPageSize(700, 400);
					wizardDialog.open();

				}

				@Override
				public void closeActions() {
					// Clearing the flag lets a later check show a new notification.
					parent.setAsClose();
				}

			};
			popup.open();
			// While this is set, the checker thread skips notifications.
			parent.setAsOpen();

		}

	}

	/**
	 * Only creates the thread and always returns true; no check happens until run is called.
	 */
	public boolean startUpdateChecker(long initialDelayMS, long timeBetweenChecksMS) {
		this.checker = new UpdateCheckerThread(initialDelayMS, timeBetweenChecksMS);
		return true;
	}

	public void run() {
		checker.start();
	}

	private UpdateCheckerThread checker;

	/**
	 * Keeps each catalog package whose id is installed and whose catalog version is strictly
	 * greater in OSGi Version order. Catalog 1.10.0 beats installed 1.2.0 because minor 10 exceeds
	 * 2, while equal versions are skipped.
	 */
	private IComponentPackage[] compareInstalledToAvalible(IComponentPackageCatalog[] avalibleCatalogs) {
		ArrayList<IComponentPackage> avaliblePackages = new ArrayList<>();
		for (var catalog : avalibleCatalogs) {
			catalog.getAllPackages().forEach((var component) -> avaliblePackages.add(component));
		}

		var archive = new FileArchive();
		archive.load();

		var installedPackages = archive.getAllBundleIds();

		ArrayList<IComponentPackage> packagesToBeUpdated = new ArrayList<>();
		for (IComponentPackage e : avaliblePackages) {
			if (installedPackages.contains(e.getId())) {
				var catalogVersion = new Version(e.getVersionString());
				var installedVersion = new Version(archive.getVersionOfPackage(e.getId()));
				if (catalogVersion.compareTo(installedVersion) > 0)
					packagesToBeUpdated.add(e);
			}
		}
		return packagesToBeUpdated.toArray(new IComponentPackage[packagesToBeUpdated.size()]);
	}

	/**
	 * callOnce runs the callback before returning, so the list is complete when the array is
	 * built; a null provider list fails the assertion.
	 */
	private IComponentPackageCatalog[] getCatalogs() {
		var softwareProviders = manager.getVelratorSoftwareProviders();
		Assert.isNotNull(softwareProviders);
		ArrayList<IComponentPackageCatalog> catalogs = new ArrayList<>();
		// When no catalog service is registered, the callback never runs and an empty array comes
		// back, so no update is offered. A catalog that fails to load is left out.
		ServiceCaller.callOnce(UpdateChecker.class, ISoftwareCatalogService.class, (catalogService) -> {
			for (var software : softwareProviders) {
				try {
					var catalog = catalogService.loadCatalog(software.getCatalogUrl().toURI(), new NullProgressMonitor());
					if (catalog != null)
						catalogs.add(catalog);
				} catch (URISyntaxException e) {
					VelratorSoftwarePlugin.logException("Error loading software catalog", e);
				}
			}
		});

		return catalogs.toArray(new IComponentPackageCatalog[catalogs.size()]);

	}

}
