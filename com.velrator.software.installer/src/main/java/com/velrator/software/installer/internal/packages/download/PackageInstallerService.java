/*
 * Installs the packages a catalog marks for install, one after another on a dedicated background
 * thread, and gathers each outcome into one MultiStatus. performPackageInstallation blocks the
 * caller on the Future that doInstall returns. handlePackageInstall sends each package down one
 * path by type: extractable packages are downloaded and then unpacked, installable ones are
 * downloaded and then passed to an external installer runner, and any other package counts as
 * done. Each package gets PACKAGE_TOTAL_WEIGHT progress ticks, half for fetching and half for the
 * install step. Per-package failures and exceptions become WARNING statuses, so one bad package
 * does not stop the rest.
 */
package com.velrator.software.installer.internal.packages.download;

import com.velrator.software.installer.IPackageInstallerService;
import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.internal.packages.ExtractablePackage;
import com.velrator.software.installer.internal.packages.InstallableComponentPackage;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;
import com.velrator.software.installer.service.FileArchiveLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.annotations.Component;

@Component(service = { PackageInstallerService.class, IPackageInstallerService.class }, immediate = false)
public class PackageInstallerService implements IPackageInstallerService {

	// With a core pool size of one, tasks scheduled by doInstall run one at a time, so concurrent
	// calls to performPackageInstallation are handled in turn.
	private static class InstallerExecutor extends ScheduledThreadPoolExecutor {

		private static class InstallerThreadFactory implements ThreadFactory {

			private String fThreadName;
			private Thread fThread;

			InstallerThreadFactory(String name) {
				fThreadName = name;
			}

			@Override
			public Thread newThread(Runnable r) {
				// Each factory expects to be asked for one thread; a second request fails this
				// assertion when assertions are enabled.
				assert fThread == null;
				// The thread gets its own ThreadGroup with the same name, and a stack size of 0
				// lets the VM use its default.
				fThread = new Thread(new ThreadGroup(fThreadName), r, fThreadName, 0);
				return fThread;
			}
		}

		/**
		 * Gives each executor a distinct thread name, starting with "Velrator Installer - 0"; the
		 * counter is not synchronized.
		 */
		private static int fgInstanceCounter = 0;

		public InstallerExecutor() {
			// The counter rises per executor, so a second service instance's thread is named
			// "Velrator Installer - 1".
			super(1, new InstallerThreadFactory("Velrator Installer - " + fgInstanceCounter++));
		}
	}

	// Each package is worth 1000 ticks, 500 for download and 500 for extract or install, so three
	// packages give beginTask a total of 3000.
	private static final int FETCH_WEIGHT = 500;

	private static final int PACKAGE_WEIGHT = 500;
	private static final int PACKAGE_TOTAL_WEIGHT = FETCH_WEIGHT + PACKAGE_WEIGHT;

	// Keeps catalog order; if nothing is marked, doInstall begins a zero-work task and returns a
	// MultiStatus with no children, which has OK severity.
	private IComponentPackage[] getInstallPackages(IComponentPackageCatalog catalog) {

		List<IComponentPackage> packages = new ArrayList<>();
		for (IComponentPackage componentPackage : catalog.getAllPackages()) {
			if (componentPackage.isInstall()) {
				packages.add(componentPackage);
			}
		}
		return packages.toArray(new IComponentPackage[] {});
	}

	// These helpers are created once per service and reused by every install run, and both runners
	// use the same download area path.
	private ExternalInstallerCache fCache = new ExternalInstallerCache();
	private PackageExtractRunner fPackageExtractRunner = new PackageExtractRunner(
	    PackageDownloadUtils.getDownloadAreaPath());
	private InstallerExecutor fExecutor = new InstallerExecutor();
	private ExternalInstallRunner fExternalInstallRunner = new ExternalInstallRunner(
	    PackageDownloadUtils.getDownloadAreaPath());
	private FileArchiveLoader fileArchive = new FileArchiveLoader();

	private IStatus doPackageDownload(IComponentPackage componentPackage, SubMonitor newChild) {
		return fCache.loadIntoCache(componentPackage, newChild.newChild(FETCH_WEIGHT));
	}

	// Downloads the package if it has download info, then extracts it unless the download failed
	// or the user cancelled. Extraction runs only on a successful download; a failure or a cancel
	// gives a warning.
	private IStatus doPackageExtract(ExtractablePackage componentPackage, SubMonitor monitor) {
		monitor.subTask(NLS.bind("Installing {0}...", componentPackage.getDisplayName()));
		IStatus installStatus = Status.OK_STATUS;

		try {
			if (componentPackage.getDownloadInfo() != null) {
				installStatus = doPackageDownload(componentPackage, monitor.newChild(FETCH_WEIGHT));
			} else {
				// With nothing to download, the fetch share is still reported so progress advances
				// evenly.
				monitor.worked(FETCH_WEIGHT);
			}

			// Checking for cancel here keeps extraction from starting after the user cancels
			// during the download.
			if (installStatus.isOK() && !monitor.isCanceled()) {
				installStatus = fPackageExtractRunner.runPackageExtract(componentPackage.getDisplayName(),
				    componentPackage, false, monitor.newChild(PACKAGE_WEIGHT));
			}

			// A cancel during extraction also gives the warning, even when runPackageExtract
			// returned OK.
			if (!installStatus.isOK() || monitor.isCanceled()) {
				installStatus = recordFailure(
				    NLS.bind("Failed to install {0}. To retry re-run installer and select Modify",
				        componentPackage.getDisplayName()));
			}
		} catch (Exception ex) {
			VelratorSoftwarePlugin.logException(MessageFormat.format("Error intalling {0}", componentPackage.getDisplayName()), ex);
			installStatus = recordFailure(
			    NLS.bind("Failed to install {0}. To retry re-run installer and select Modify",
			        componentPackage.getDisplayName()));
		}
		
		// Only a successful extraction reaches checkIfShouldBeSaved, which records the package in
		// the file archive when it supports updates.
		if (installStatus.isOK()) {
			checkIfShouldBeSaved(componentPackage);
		}
		

		monitor.done();
		return installStatus;
	}

	// ExtractablePackage is tested first, so a package of both types takes the extract path; other
	// packages have all 1000 ticks marked done and add an OK status.
	private IStatus handlePackageInstall(IComponentPackage componentPackage, SubMonitor newChild) {
		if (componentPackage instanceof ExtractablePackage) {
			return doPackageExtract((ExtractablePackage) componentPackage, newChild);
		} else if (componentPackage instanceof InstallableComponentPackage) {
			return doPackageInstall((InstallableComponentPackage) componentPackage, newChild);
		} else {
			newChild.worked(PACKAGE_TOTAL_WEIGHT);
			newChild.done();
			return Status.OK_STATUS;
		}
	}

	// Follows the same download-then-run order as doPackageExtract, but the external installer
	// gets no progress monitor, and a cancel only skips it without producing a warning.
	private IStatus doPackageInstall(InstallableComponentPackage componentPackage, SubMonitor monitor) {
		IStatus installStatus = Status.OK_STATUS;
		try {
			monitor.subTask(NLS.bind("Installing {0}...", componentPackage.getDisplayName()));

			if (componentPackage.getDownloadInfo() != null) {
				installStatus = doPackageDownload(componentPackage, monitor.newChild(FETCH_WEIGHT));
			} else {
				monitor.worked(FETCH_WEIGHT);
			}

			if (installStatus.isOK() && !monitor.isCanceled()) {
				installStatus = fExternalInstallRunner.runExternalInstaller(componentPackage.getDisplayName(),
				    componentPackage, false);
			}

			if (!installStatus.isOK()) {
				installStatus = recordFailure(NLS.bind("Failed to install {0}", componentPackage.getDisplayName()));
			}

		} catch (Exception ex) {
			VelratorSoftwarePlugin.logException(MessageFormat.format("Error intalling {0}", componentPackage.getDisplayName()), ex);
			installStatus = recordFailure(
			    NLS.bind("Failed to install {0}", componentPackage.getDisplayName()));
		}

		monitor.worked(FETCH_WEIGHT);
		monitor.done();
		return installStatus;
	}

	// The catalog is read on the executor thread; the SubMonitor is made on the caller's thread
	// and driven from the executor thread.
	private Future<IStatus> doInstall(IComponentPackageCatalog catalog, IProgressMonitor mon) {
		SubMonitor subMon = SubMonitor.convert(mon);
		return fExecutor.schedule(() -> {
			IComponentPackage[] toInstall = getInstallPackages(catalog);
			subMon.beginTask("Installing software packages...", toInstall.length * PACKAGE_TOTAL_WEIGHT);
			
			// The MultiStatus takes the worst child severity, so a run where some packages fail
			// ends as WARNING.
			MultiStatus result = new MultiStatus("com.velrator.software.installer", IStatus.OK, "Package Install Result", null);
			for (IComponentPackage componentPackage : toInstall) {
				result.add(handlePackageInstall(componentPackage, subMon.newChild(PACKAGE_TOTAL_WEIGHT)));
			}

			subMon.done();
			return result;
		}, 0, TimeUnit.MILLISECONDS);
	}

	@Override
	public IStatus performPackageInstallation(IComponentPackageCatalog catalog, IProgressMonitor mon) {

		try {
			// Blocks until the run finishes; an exception thrown inside the task, or an interrupt
			// while waiting, becomes an ERROR status.
			return doInstall(catalog, mon).get();
		} catch (InterruptedException | ExecutionException e) {
			return new Status(IStatus.ERROR, "unknown", -1, "Error installing software", e);
		}
		
		

	}

	private IStatus recordFailure(String message) {
		return new Status(IStatus.WARNING, "com.velrator.software.installer", message);
	}
	
	private void checkIfShouldBeSaved(ExtractablePackage pack) {
		if (pack.supportsUpdates()) {
			fileArchive.updateFileArchive(pack);
		}
	}

}
