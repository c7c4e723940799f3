/*
 * Tests the update check and its schedule. Two tests serve a catalog on a fixed local port, record
 * versions in a FileArchive, run UpdateChecker, and inspect the popup and wizard that follow, if
 * any. Others click a stub popup, check the delay UpdateManager computes from the last-check time,
 * and check the memo that stores that time. These tests share the plug-in's instance preference
 * node with the code under test and reset it after each test.
 */
package com.velrator.software.installer.tests;

import static com.velrator.software.installer.tests.TestSupport.controls;
import static com.velrator.software.installer.tests.TestSupport.serve;
import static com.velrator.software.installer.tests.TestSupport.service;
import static com.velrator.software.installer.tests.TestSupport.ui;
import static com.velrator.software.installer.tests.TestSupport.waitFor;
import static com.velrator.software.installer.tests.TestSupport.window;
import static com.velrator.software.installer.tests.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velrator.software.installer.ISoftwareCatalogService;
import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.internal.packages.ExtractablePackage;
import com.velrator.software.installer.internal.popup.GenericNotificationPopup;
import com.velrator.software.installer.internal.update.UpdateChecker;
import com.velrator.software.installer.internal.update.UpdateManager;
import com.velrator.software.installer.internal.update.UpdaterWizardDialog;
import com.velrator.software.installer.internal.update.UpdaterWizardPage;
import com.velrator.software.installer.internal.update.epl.LastAutoCheckForUpdateMemo;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;
import com.velrator.software.installer.service.FileArchive;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdateMessages;
import org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdatePlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The background check offers the packages whose catalog version is newer than the one
 * recorded in packages.versions, and the update manager's start delay.
 */
@SuppressWarnings("restriction")
class UpdateCheckerTest {

	/**
	 * The preference key for the time of the last check. The delay and memo tests set and remove
	 * it directly.
	 */
	private static final String LAST_CHECK = "lastAutoCheckForUpdate";
	/**
	 * One hour in milliseconds, as a long so that products like 31 * HOUR use long arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L;

	@TempDir
	Path dir;

	/**
	 * A recent last check keeps the workbench's own update manager from checking during the tests.
	 */
	@AfterEach
	void recordARecentCheck() {
		// Running after each test also restores the key that the memo test removes and the delay
		// test changes.
		InstanceScope.INSTANCE.getNode(VelratorSoftwarePlugin.PLUGIN_ID).putLong(LAST_CHECK, System.currentTimeMillis());
	}

	/**
	 * Serves the catalog of the test's velratorSoftware entry and records the given versions, each
	 * package at 1.0.0 in packages.versions.
	 */
	private HttpServer serveCatalogAndRecord(String catalogJson, String... recorded) throws Exception {
		// The fixed port must be free, which is why each caller stops the server in finally.
		HttpServer server = serve(18766, Map.of("/catalog.json", catalogJson));
		IComponentPackageCatalog catalog = service(ISoftwareCatalogService.class)
				.loadCatalog(write(dir.resolve("c.json"), catalogJson).toUri(), new NullProgressMonitor());
		FileArchive archive = new FileArchive();
		archive.load();
		for (String id : recorded) {
			// Each recorded id must name an extractable package, as the cast requires, and is
			// recorded at 1.0.0.
			archive.addPackageVersionCombo((ExtractablePackage) catalog.getPackage(id), "1.0.0");
		}
		archive.save();
		return server;
	}

	/**
	 * Takes id and version pairs and uses each id as the name too. For example, ("current",
	 * "1.0.0") gives one extractable package "current" with versionString "1.0.0". An odd count of
	 * arguments throws on the missing version.
	 */
	private static String packages(String... idAndVersion) {
		StringBuilder json = new StringBuilder("{ \"packages\": {");
		for (int i = 0; i < idAndVersion.length; i += 2) {
			// A comma goes before every entry after the first.
			json.append(i > 0 ? "," : "").append("\"%s\": { \"type\": \"extractable\", \"name\": \"%s\", \"description\": \"d\", \"versionString\": \"%s\" }"
					.formatted(idAndVersion[i], idAndVersion[i], idAndVersion[i + 1]));
		}
		return json.append("} }").toString();
	}

	@Test
	void offersOnlyThePackagesWhoseCatalogVersionIsNewer() throws Exception {
		// Against the recorded 1.0.0, only "newer" at 1.1.0 is higher; "same" is equal and "older"
		// is lower.
		HttpServer server = serveCatalogAndRecord(packages("newer", "1.1.0", "same", "1.0.0", "older", "0.9.0"),
				"newer", "same", "older");
		try {
			UpdateChecker checker = new UpdateChecker();
			checker.startUpdateChecker(0, 0);
			checker.run();
			GenericNotificationPopup popup = waitFor(() -> window(GenericNotificationPopup.class), "the update popup");
			// Posted because performInstall opens the wizard, which blocks.
			Display.getDefault().asyncExec(popup::performInstall);
			UpdaterWizardDialog dialog = waitFor(() -> window(UpdaterWizardDialog.class), "the update wizard");

			UpdaterWizardPage page = (UpdaterWizardPage) dialog.getCurrentPage();
			ScrolledComposite scrolled = (ScrolledComposite) page.getControl();
			// The rows added after the page opened can be scrolled to.
			assertEquals(ui(() -> scrolled.getContent().computeSize(scrolled.getClientArea().width, SWT.DEFAULT).y),
					ui(scrolled::getMinHeight));
			List<IComponentPackage> offered = ui(() -> {
				// The test expects the select-all button to be the first child of the page
				// control's first child.
				Button selectAll = (Button) ((Composite) ((Composite) page.getControl()).getChildren()[0]).getChildren()[0];
				selectAll.notifyListeners(SWT.Selection, new Event());
				return page.getPackagesForUpdate();
			});
			assertEquals(List.of("newer"), offered.stream().map(IComponentPackage::getId).toList());
			ui(() -> dialog.close());
			ui(() -> popup.close());
		} finally {
			// Stopping with delay 0 frees the port at once, even when an assertion failed.
			server.stop(0);
		}
	}

	@Test
	void clickingThePopupInstallsAndEndsItsOpenState() {
		List<String> calls = new CopyOnWriteArrayList<>();
		ui(() -> {
			// The overrides record calls instead of installing, so only the click handling is
			// tested.
			GenericNotificationPopup popup = new GenericNotificationPopup(null, "Update", "Updates found") {
				@Override
				public void performInstall() {
					calls.add("install");
				}

				@Override
				public void closeActions() {
					calls.add("closeActions");
				}
			};
			popup.open();
			// A mouse-down on the label that shows the text is expected to run performInstall and
			// then closeActions, in that order.
			controls(popup.getShell(), Label.class).stream().filter(l -> l.getText().equals("Updates found"))
					.findFirst().orElseThrow().notifyListeners(SWT.MouseDown, new Event());
			return null;
		});

		assertEquals(List.of("install", "closeActions"), calls);
	}

	@Test
	void offersNothingWhenNoCatalogVersionIsNewer() throws Exception {
		HttpServer server = serveCatalogAndRecord(packages("current", "1.0.0"), "current");
		try {
			UpdateChecker checker = new UpdateChecker();
			checker.startUpdateChecker(0, 0);
			checker.run();
			// A fixed wait is used because no event signals that a popup will not come.
			Thread.sleep(3000);
			assertNull(ui(() -> window(GenericNotificationPopup.class)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void startsWithinAMinuteBeyondTheGracePeriodAndElseAfterTheRestOfThePoll() throws Exception {
		// Sets the automatic-update recurrence to once a day, which the expected delays below are
		// based on.
		AutomaticUpdatePlugin.getDefault().getPreferenceStore().setValue("fuzzy_recurrence",
				AutomaticUpdateMessages.SchedulerStartup_OnceADay);
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(VelratorSoftwarePlugin.PLUGIN_ID);
		long now = System.currentTimeMillis();

		// With the last check 31 hours ago, past the daily poll and the grace period the test name
		// refers to, the check is expected to start within a minute.
		prefs.putLong(LAST_CHECK, now - 31 * HOUR);
		assertTrue(UpdateManager.computeDelay() < 60 * 1000);

		// With the last check 1 hour ago, the delay is expected to be about the rest of the
		// 24-hour poll: at least 23 hours less a minute, and under 31 hours.
		prefs.putLong(LAST_CHECK, now - 1 * HOUR);
		long delay = UpdateManager.computeDelay();
		assertTrue(delay >= 23 * HOUR - 60 * 1000 && delay < 31 * HOUR, Long.toString(delay));
	}

	@Test
	void memoStoresTheFirstDateOnce() {
		// The key is removed so the memo starts with no stored date.
		InstanceScope.INSTANCE.getNode(VelratorSoftwarePlugin.PLUGIN_ID).remove(LAST_CHECK);
		Date first = new Date(1000);

		// The first call stores Date(1000) and returns it. The second, given Date(2000), still
		// returns the stored first date.
		assertEquals(first, new LastAutoCheckForUpdateMemo().readAndStoreIfAbsent(first));
		assertEquals(first, new LastAutoCheckForUpdateMemo().readAndStoreIfAbsent(new Date(2000)));
	}
}
