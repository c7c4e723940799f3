/*
 * Drives the installer UI from the test thread while the widgets live on the display thread. Three
 * delegate factories are registered, each keyed on one project file: "needs", "empty" or "absent".
 * Creating a project that holds these files is expected to bring up the missing-software popup.
 * From there the tests open the wizard and press its buttons. Windows are found with
 * TestSupport.window, and every widget access goes through ui or asyncExec.
 */
package com.velrator.software.installer.tests;

import static com.velrator.software.installer.tests.TestSupport.controls;
import static com.velrator.software.installer.tests.TestSupport.createProject;
import static com.velrator.software.installer.tests.TestSupport.ui;
import static com.velrator.software.installer.tests.TestSupport.waitFor;
import static com.velrator.software.installer.tests.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrator.software.installer.delegate.ISoftwareInstallerDelegateFactory;
import com.velrator.software.installer.internal.popup.MissingSoftwareNotificationPopup;
import com.velrator.software.installer.internal.wizard.Messages;
import com.velrator.software.installer.internal.wizard.SoftwareInstallerWizard;
import com.velrator.software.installer.internal.wizard.SoftwareInstallerWizardDialog;
import com.velrator.software.installer.tests.TestSoftware.Software;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

/**
 * A project that needs software gets the popup, whose wizard installs the software
 * through the delegates on page 1 and applies the chosen fixes on page 2.
 */
class SoftwareInstallerWizardTest {

	/**
	 * Kept so the static teardown can unregister each factory once all tests have run.
	 */
	private static final List<ServiceRegistration<?>> registrations = new ArrayList<>();

	@BeforeAll
	static void registerDelegateFactories() {
		BundleContext context = FrameworkUtil.getBundle(SoftwareInstallerWizardTest.class).getBundleContext();
		// No test project holds an "absent" file, so that factory is never applicable here.
		for (String file : List.of("needs", "empty", "absent")) {
			registrations.add(context.registerService(ISoftwareInstallerDelegateFactory.class,
					new TestSoftware.Factory(file), null));
		}
	}

	@AfterAll
	static void unregister() {
		registrations.forEach(ServiceRegistration::unregister);
	}

	/**
	 * Returns the first button in the dialog whose text matches exactly, mnemonic "&" included,
	 * and throws if there is none. It must be called on the display thread.
	 */
	private static Button button(WizardDialog dialog, String text) {
		return controls(dialog.getShell(), Button.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow();
	}

	private static void press(Button button) {
		// The selection is posted with asyncExec because it can open a modal dialog. syncExec
		// would not return until that dialog closed, so the test thread could not go on to close
		// it.
		Display.getDefault().asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
	}

	private static void closeMessageDialog() throws InterruptedException {
		// Waits for the result dialog that finishing the wizard opens, then closes it on the
		// display thread.
		MessageDialog message = waitFor(() -> window(MessageDialog.class), "the result dialog");
		ui(() -> message.close());
	}

	@Test
	void importedProjectThatNeedsSoftwareGetsThePopupWhoseWizardInstallsIt() throws Exception {
		// The "empty" file has no lines, so its delegate offers nothing, and only A 1.0 from
		// "needs" should be listed.
		createProject("needsSoftware", Map.of("needs", "A=1.0", "empty", ""));
		MissingSoftwareNotificationPopup popup = waitFor(() -> window(MissingSoftwareNotificationPopup.class),
				"the missing software popup");
		// performInstall opens the wizard, which blocks, so it is posted instead of run through
		// ui.
		Display.getDefault().asyncExec(popup::performInstall);
		WizardDialog dialog = waitFor(() -> window(SoftwareInstallerWizardDialog.class), "the installer wizard");

		// Each table row is read as its first two columns, name and version.
		assertEquals(List.of("A 1.0"), ui(() -> Arrays.stream(controls(dialog.getShell(), Table.class).get(0).getItems())
				.map(item -> item.getText(0) + " " + item.getText(1)).toList()));
		press(ui(() -> button(dialog, "Apply and Close")));
		closeMessageDialog();

		// The fake delegate adds what it was asked to install to the shared installed list.
		assertEquals(List.of(new Software("A", "1.0")), TestSoftware.installed);
		ui(() -> popup.close());
	}

	@Test
	void noPopupWhenTheApplicableDelegatesOfferNoSoftware() throws Exception {
		createProject("needsNothing", Map.of("empty", ""));
		// A fixed wait is used because no event signals that a popup will not come.
		Thread.sleep(2000);

		assertNull(ui(() -> window(MissingSoftwareNotificationPopup.class)));
	}

	@Test
	void fixPageAppliesTheChosenFixAndAFixChosenTwiceIsCleared() throws Exception {
		// Here the wizard is opened directly rather than through the popup.
		IProject project = createProject("needsFix", Map.of("needs", "A=1.0"));
		WizardDialog dialog = ui(() -> {
			WizardDialog wizardDialog = new SoftwareInstallerWizardDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new SoftwareInstallerWizard(project));
			// With blocking off, open returns inside the ui call, so Next can be pressed at once
			// to reach the fix page.
			wizardDialog.setBlockOnOpen(false);
			wizardDialog.open();
			button(wizardDialog, "&Next >").notifyListeners(SWT.Selection, new Event());
			return wizardDialog;
		});
		// The radio buttons are collected in widget-tree order, and the indexes below depend on
		// that order.
		List<Button> fixes = ui(() -> controls(dialog.getShell(), Button.class).stream()
				.filter(b -> (b.getStyle() & SWT.RADIO) != 0).toList());
		Button finish = ui(() -> button(dialog, "Apply and Close"));
		// Finish stays disabled until a fix is chosen.
		assertFalse(ui(finish::isEnabled));

		ui(() -> choose(fixes.get(0)));
		assertTrue(ui(finish::isEnabled));
		// Choosing the same radio a second time clears it, and finish is disabled again.
		ui(() -> choose(fixes.get(0)));
		assertFalse(ui(finish::isEnabled));

		// Each of the two providers offers both fixes: one chosen from each is applied by each.
		ui(() -> choose(fixes.get(1)));
		// The test expects indexes 1 and 2 to fall in different providers' groups. The sorted
		// summaries then show that both A 2.0 and A 3.0 were applied.
		ui(() -> choose(fixes.get(2)));
		press(finish);
		closeMessageDialog();
		assertEquals(List.of("Use A 2.0", "Use A 3.0"),
				TestSoftware.applied.stream().map(f -> f.getSummary()).sorted().toList());
	}

	/**
	 * Returns Void so it can be passed to ui as a Callable. SWT's setSelection sends no Selection
	 * event, so the event is sent by hand.
	 */
	private static Void choose(Button radio) {
		radio.setSelection(true);
		radio.notifyListeners(SWT.Selection, new Event());
		return null;
	}

	@Test
	void projectClosedBeforeTheInstallGivesTheErrorDialog() throws Exception {
		IProject project = createProject("closedMeanwhile", Map.of("needs", "A=1.0"));
		MissingSoftwareNotificationPopup popup = waitFor(() -> window(MissingSoftwareNotificationPopup.class),
				"the missing software popup");
		// The project is closed after the popup has appeared but before the install runs.
		project.close(null);
		// The test harness keeps error dialogs from opening unless told otherwise.
		ErrorDialog.AUTOMATED_MODE = false;
		Display.getDefault().asyncExec(popup::performInstall);
		ErrorDialog error = waitFor(() -> window(ErrorDialog.class), "the error dialog");

		// The expected text is built from the same message with the project name, so it matches
		// the label exactly.
		String expected = MessageFormat.format(Messages.ErrorProjectIsCloseOrNotExisted, "closedMeanwhile");
		assertTrue(ui(() -> controls(error.getShell(), Label.class).stream()
				.anyMatch(l -> expected.equals(l.getText()))));
		ui(() -> error.close());
		ui(() -> popup.close());
	}
}
