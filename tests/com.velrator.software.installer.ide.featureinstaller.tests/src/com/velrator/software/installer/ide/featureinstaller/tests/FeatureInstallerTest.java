/*
 * Tests the feature installer end to end in a running workbench. A one-time setup writes an index
 * and two feature lists into the directory of the index URI that a system property gives. It then
 * reloads the service so that the service reads them, and creates projects whose files, natures or
 * tool chains each meet different requirement checks. Tests query the shared installer field, wait
 * for markers and popups that appear asynchronously, and drive the wizards on the UI thread. A
 * test that changes the lists rewrites them and reloads in a finally block, so the field and files
 * stay valid for later tests.
 */
package com.velrator.software.installer.ide.featureinstaller.tests;

import static com.velrator.software.installer.ide.featureinstaller.tests.FeatureTestSupport.context;
import static com.velrator.software.installer.ide.featureinstaller.tests.FeatureTestSupport.createProject;
import static com.velrator.software.installer.ide.featureinstaller.tests.FeatureTestSupport.reload;
import static com.velrator.software.installer.ide.featureinstaller.tests.FeatureTestSupport.service;
import static com.velrator.software.installer.ide.featureinstaller.tests.FeatureTestSupport.ui;
import static com.velrator.software.installer.ide.featureinstaller.tests.FeatureTestSupport.waitFor;
import static com.velrator.software.installer.ide.featureinstaller.tests.FeatureTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrator.software.installer.handlers.ProductFeatureInstallerTester;
import com.velrator.software.installer.ide.featureinstaller.notifications.MarkerResolutionGenerator;
import com.velrator.software.installer.ide.featureinstaller.notifications.NotificationMessages;
import com.velrator.software.installer.internal.wizard.ProductFeatureInstallerWizard;
import com.velrator.software.installer.productfeatureinstaller.IProductFeature;
import com.velrator.software.installer.productfeatureinstaller.IProductFeatureGroup;
import com.velrator.software.installer.productfeatureinstaller.IProductFeatureInstallerService;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMarkerResolution;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The feature lists that FeatureInstallerService loads from the index, the features a
 * project misses, the marker, notification and quick fix of ProjectOpenListener, and the wizard
 * of the product's features.
 */
class FeatureInstallerTest {

	/**
	 * Marker type looked up on the project resource itself, with no subtypes and no members.
	 */
	private static final String MARKER = "com.velrator.softwareinstaller.ide.featureinstaller.missingFeatureMarker";
	/**
	 * Directory of index.json; the index names its lists by bare file name and the test writes
	 * them beside it.
	 */
	private static final Path LISTS = Path.of(URI.create(
			System.getProperty("com.velrator.software.installer.ide.featureinstaller.indexUri"))).getParent();
	/**
	 * Minimal .cproject with one configuration holding one toolChain element; %s receives the tool
	 * chain id that the MBS_TOOLCHAIN check is matched against.
	 */
	private static final String CPROJECT = """
			<?xml version="1.0" encoding="UTF-8" standalone="no"?>
			<cproject><storageModule moduleId="org.eclipse.cdt.core.settings">
			<cconfiguration id="c1"><storageModule moduleId="cdtBuildSystem"><configuration id="c1" name="Debug">
			<folderInfo id="c1."><toolChain id="%s"/></folderInfo></configuration></storageModule></cconfiguration>
			</storageModule></cproject>
			""";

	/**
	 * Service under test; every reload replaces it so that later queries reach the instance
	 * holding the current lists.
	 */
	private static IProductFeatureInstallerService installer;

	@BeforeAll
	static void loadListsAndProjects() throws Exception {
		// The lists must be on disk before reload, which returns only once the restarted service
		// reports its load complete.
		Files.createDirectories(LISTS);
		writeLists();
		installer = reload();
		// files has needs.file, a and b; natured has only the nature; orOnly has only c; gnu and
		// llvm differ only in their tool chain id.
		createProject("files", Map.of("needs.file", "", "a", "", "b", ""));
		createProject("natured", Map.of(".project", """
				<?xml version="1.0" encoding="UTF-8"?>
				<projectDescription><name>natured</name><natures><nature>com.velrator.tests.nature</nature></natures>
				</projectDescription>
				"""));
		createProject("orOnly", Map.of("c", ""));
		// "gnu.exe.debug.1" matches Toolchain Feature's pattern gnu\..* (gnu, a literal dot, then
		// anything), while "llvm.exe.debug.1" on the next line does not.
		createProject("gnu", Map.of(".cproject", CPROJECT.formatted("gnu.exe.debug.1")));
		createProject("llvm", Map.of(".cproject", CPROJECT.formatted("llvm.exe.debug.1")));
	}

	/**
	 * Two named groups and one product whose version 1.0.0 names features.json as primary and
	 * extra.json as secondary list; the product id is that of the test product.
	 */
	private static final String INDEX = """
			{ "featureGroups": { "tools": { "name": "Tools" }, "debug": { "name": "Debug" } },
			  "products": { "com.velrator.software.installer.ide.featureinstaller.testProduct": { "name": "Test IDE",
			    "versions": { "1.0.0": { "primaryFeatureList": "features.json",
			                             "secondaryFeatureLists": [ "extra.json" ] } } } } }
			""";

	private static void writeLists() throws Exception {
		// index.json may still be the named pipe left by the pipe test; deleting it first makes
		// the write create a regular file instead of waiting for a reader of the pipe.
		Files.deleteIfExists(LISTS.resolve("index.json"));
		Files.writeString(LISTS.resolve("index.json"), INDEX);
		// Both lists point their repoUri at the p2 repository that the test run passes in.
		String repository = System.getProperty("test.repository");
		// hasAToo is a SHARED check naming hasA, so Nested Shared Feature resolves through two
		// levels. In the text block, four backslashes become two, which JSON reads as one, giving
		// the regex gnu\..*. Unchecked Feature has no requirementChecks at all.
		Files.writeString(LISTS.resolve("features.json"), """
				{ "repoUri": "%s",
				  "sharedApplicabilityChecks": { "hasA": { "type": "FILE", "data": "a" },
				                                 "hasAToo": { "type": "SHARED", "data": "hasA" } },
				  "features": [
				    { "name": "Nature Feature", "severity": "ERROR", "groupId": "tools",
				      "p2Ius": [ "com.velrator.software.installer.example.tools.feature.group" ],
				      "requirementChecks": { "type": "NATURE", "data": "com.velrator.tests.nature" } },
				    { "name": "File Feature", "groupId": "tools", "p2Ius": [ "file.iu" ],
				      "requirementChecks": { "type": "FILE", "data": "needs.file" } },
				    { "name": "Toolchain Feature", "groupId": "debug",
				      "p2Ius": [ "com.velrator.software.installer.example.debug.feature.group" ],
				      "requirementChecks": { "type": "MBS_TOOLCHAIN", "data": "gnu\\\\..*" } },
				    { "name": "And Feature", "p2Ius": [ "and.iu" ], "requirementChecks": { "type": "AND",
				      "children": [ { "type": "FILE", "data": "a" }, { "type": "FILE", "data": "b" } ] } },
				    { "name": "Or Feature", "p2Ius": [ "or.iu" ], "requirementChecks": { "type": "OR",
				      "children": [ { "type": "FILE", "data": "a" }, { "type": "FILE", "data": "c" } ] } },
				    { "name": "Shared Feature", "p2Ius": [ "shared.iu" ],
				      "requirementChecks": { "type": "SHARED", "data": "hasA" } },
				    { "name": "Nested Shared Feature", "p2Ius": [ "shared.iu" ],
				      "requirementChecks": { "type": "SHARED", "data": "hasAToo" } },
				    { "name": "Other OS Feature", "platformFilter": "(osgi.os=other)", "p2Ius": [ "os.iu" ],
				      "requirementChecks": { "type": "FILE", "data": "needs.file" } },
				    { "name": "Unchecked Feature", "p2Ius": [ "unchecked.iu" ] } ] }
				""".formatted(repository));
		// Secondary list whose only feature repeats File Feature's check, so any project with
		// needs.file also misses Extra Feature.
		Files.writeString(LISTS.resolve("extra.json"), """
				{ "repoUri": "%s", "features": [ { "name": "Extra Feature", "p2Ius": [ "extra.iu" ],
				  "requirementChecks": { "type": "FILE", "data": "needs.file" } } ] }
				""".formatted(repository));
	}

	/**
	 * Names of the features that the service reports missing for the named workspace project, kept
	 * in the service's order.
	 */
	private static List<String> missing(String project) {
		IProject resource = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject(project);
		return installer.getMissingFeatures(resource).stream().map(IProductFeature::getName).toList();
	}

	@Test
	void loadsTheListsOfTheRunningProductAndTellsWhichFeaturesAProjectMisses() {
		// The status text is the failure message, so a bad load shows its cause.
		assertTrue(installer.getLoadStatus().isOK(), installer.getLoadStatus().toString());
		// The product's own group comes first, then the index's groups in their order, then misc,
		// which the index does not name.
		assertEquals(List.of("com.velrator.software.installer.ide.featureinstaller.testProduct", "tools", "debug", "misc"),
				installer.getGroups().stream().map(IProductFeatureGroup::getId).toList());
		// Trace for files: needs.file gives File and Extra Feature; a and b give And; a gives Or
		// (a or c), Shared (hasA) and Nested Shared (hasAToo to hasA). No nature, no .cproject,
		// and Other OS is dropped by its platform filter.
		assertEquals(List.of("File Feature", "And Feature", "Or Feature", "Shared Feature", "Nested Shared Feature",
				"Extra Feature"), missing("files"));
	}

	@Test
	void eachKindOfRequirementDecidesForItsProject() {
		// natured has no files, so only the nature check passes; orOnly has c but not a, so And
		// and both shared checks fail while Or passes; llvm's id fails the gnu pattern.
		assertEquals(List.of("Nature Feature"), missing("natured"));
		assertEquals(List.of("Or Feature"), missing("orOnly"));
		assertEquals(List.of("Toolchain Feature"), missing("gnu"));
		assertEquals(List.of(), missing("llvm"));
	}

	@Test
	void featuresOfAnotherPlatformAreNeverOffered() {
		// The project-free query lists Unchecked Feature, which has no check, but not Other OS
		// Feature, whose filter names another os.
		List<String> all = installer.getMissingFeatures(false).stream().map(IProductFeature::getName).toList();

		assertTrue(all.contains("Unchecked Feature"));
		assertFalse(all.contains("Other OS Feature"));
	}

	@Test
	void aFailedSecondaryListWarnsAndAFailedPrimaryListOrIndexIsAnError() throws Exception {
		try {
			// Each step builds on the last: losing only the secondary list gives WARNING, losing
			// the primary too gives ERROR, and an empty index gives ERROR.
			Files.delete(LISTS.resolve("extra.json"));
			assertEquals(IStatus.WARNING, reload().getLoadStatus().getSeverity());
			Files.delete(LISTS.resolve("features.json"));
			assertEquals(IStatus.ERROR, reload().getLoadStatus().getSeverity());
			Files.writeString(LISTS.resolve("index.json"), "");
			assertEquals(IStatus.ERROR, reload().getLoadStatus().getSeverity());
		} finally {
			// Runs even when an assertion fails, because later tests share the files and the
			// installer field.
			writeLists();
			installer = reload();
		}
	}

	private static IMarker marker(IProject project) throws Exception {
		// Polls until the project carries the marker with its message set, returning null
		// meanwhile so that waitFor keeps trying.
		return waitFor(() -> {
			try {
				IMarker[] markers = project.findMarkers(MARKER, false, IResource.DEPTH_ZERO);
				// Its message is set last, after the marker is created.
				return markers.length > 0 && markers[0].getAttribute(IMarker.MESSAGE, null) != null ? markers[0] : null;
			} catch (Exception e) {
				// A Supplier cannot throw the checked exception, so it is rethrown unchecked,
				// which ends the wait at once.
				throw new IllegalStateException(e);
			}
		}, "the missing feature marker of " + project.getName());
	}

	@Test
	void importedProjectThatMissesFeaturesIsMarkedAndNotified() throws Exception {
		// With only needs.file, the project misses File Feature and Extra Feature.
		IMarker marker = marker(createProject("imported", Map.of("needs.file", "")));

		assertTrue(marker.isSubtypeOf(IMarker.PROBLEM));
		// Neither missing feature sets a severity, so the marker is a warning; its message joins
		// the names with ", " in list order.
		assertEquals(IMarker.SEVERITY_WARNING, marker.getAttribute(IMarker.SEVERITY, -1));
		assertTrue(marker.getAttribute(IMarker.MESSAGE, "").contains("File Feature, Extra Feature"));
		// The popup is found through its shell's data, whose class is NotificationPopup.
		waitFor(() -> window("NotificationPopup"), "the missing feature notification");
		// The nature brings in Nature Feature, whose severity ERROR makes the marker an error.
		assertEquals(IMarker.SEVERITY_ERROR, marker(createProject("importedNatured", Map.of(".project", """
				<?xml version="1.0" encoding="UTF-8"?>
				<projectDescription><name>importedNatured</name><natures><nature>com.velrator.tests.nature</nature>
				</natures></projectDescription>
				"""))).getAttribute(IMarker.SEVERITY, -1));
	}

	@Test
	void projectRefreshedWhileTheListsLoadIsMarkedOnceTheyAreLoaded() throws Exception {
		Path index = LISTS.resolve("index.json");
		try {
			// A named pipe holds the loading of the lists until the test writes the index into it.
			Files.delete(index);
			// mkfifo must exit with 0, so the test needs a system that has this command.
			assertEquals(0, new ProcessBuilder("mkfifo", index.toString()).start().waitFor());
			// Reload runs on another thread because it blocks until loading completes, and the
			// pipe holds loading back.
			CompletableFuture<IProductFeatureInstallerService> loaded = CompletableFuture.supplyAsync(() -> {
				try {
					return reload();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// Waits until the registered service is a new instance whose status no longer ends
			// with "not started", so loading has begun and waits on the pipe.
			waitFor(() -> {
				var reference = context().getServiceReference(IProductFeatureInstallerService.class);
				var loading = reference != null ? context().getService(reference) : installer;
				return loading != installer && !loading.getLoadStatus().getMessage().endsWith("not started") ? loading : null;
			}, "the lists to start loading");
			// The project appears while the lists cannot load yet.
			IProject project = createProject("early", Map.of("needs.file", ""));
			// Leaves the service time to see the new project before any lists exist.
			Thread.sleep(2000);
			// The write waits until the service opens the pipe for reading, then lets loading go
			// on.
			Files.writeString(index, INDEX);
			installer = loaded.get();

			// Only after loading does the marker for the early project appear.
			assertTrue(marker(project).getAttribute(IMarker.MESSAGE, "").contains("File Feature"));
		} finally {
			// writeLists also replaces the pipe with a regular index file.
			writeLists();
			installer = reload();
		}
	}

	/**
	 * The test runtime is no p2 installation: it gets the empty profile that eclipse.p2.profile
	 * names, so that p2 can plan an install.
	 */
	private static void addRunningProfile() throws Exception {
		IProfileRegistry profiles = service(IProvisioningAgent.class).getService(IProfileRegistry.class);
		// Several tests call this, and a profile added once stays in the registry, so it is added
		// only when absent.
		if (profiles.getProfile("TestProfile") == null) {
			profiles.addProfile("TestProfile", Map.of());
		}
	}

	private static void closeInstallWizard() throws Exception {
		// Found by the simple class name of its shell's data, then closed on the UI thread.
		Window wizard = (Window) waitFor(() -> window("ProvisioningWizardDialog"), "p2's install wizard");
		ui(wizard::close);
	}

	@Test
	void quickFixOpensTheInstallWizardOfTheMissingFeatures() throws Exception {
		addRunningProfile();
		IMarker marker = marker(createProject("fixable", Map.of("needs.file", "")));
		// The generator's first resolution for the marker is the one whose run opens p2's install
		// wizard.
		IMarkerResolution fix = new MarkerResolutionGenerator().getResolutions(marker)[0];

		assertEquals(NotificationMessages.MarkerResolutionGenerator_Marker_Text, fix.getLabel());
		// asyncExec leaves the test thread free to wait for the wizard and close it, rather than
		// waiting on run itself.
		Display.getDefault().asyncExec(() -> fix.run(marker));
		closeInstallWizard();
	}

	@Test
	void featureWizardListsTheGroupsInOrderAndInstallsTheTickedFeatures() throws Exception {
		addRunningProfile();
		// The tester's featureListLoaded property must be true before the wizard can show the
		// groups.
		assertTrue(new ProductFeatureInstallerTester().test(null, "featureListLoaded", null, null));
		WizardDialog dialog = ui(() -> {
			WizardDialog wizardDialog = new WizardDialog(Display.getDefault().getActiveShell(),
					new ProductFeatureInstallerWizard("Test IDE"));
			// Without this, open would not return until the dialog closed, and the syncExec inside
			// ui would never finish.
			wizardDialog.setBlockOnOpen(false);
			wizardDialog.open();
			return wizardDialog;
		});
		Tree tree = ui(() -> find(dialog.getShell(), Tree.class));
		// The groups are filled in after the dialog opens, so the test waits for the first tree
		// item.
		waitFor(() -> ui(() -> tree.getItemCount() > 0 ? tree : null), "the feature groups");

		// Group labels: the product name, the index's group names, then Miscellaneous for misc.
		assertEquals(List.of("Test IDE", "Tools", "Debug", "Miscellaneous"),
				ui(() -> Arrays.stream(tree.getItems()).map(TreeItem::getText).toList()));
		// Features are the children of the group items; Toolchain Feature is the only one in
		// Debug.
		TreeItem feature = ui(() -> Arrays.stream(tree.getItems()).flatMap(g -> Arrays.stream(g.getItems()))
				.filter(f -> f.getText().equals("Toolchain Feature")).findFirst().orElseThrow());
		// The "&" mnemonic marker is removed before the label is compared.
		Button finish = ui(() -> all(dialog.getShell(), Button.class).stream().filter(b -> b.getText().replace("&", "").equals("Finish")).findFirst().orElseThrow());
		// Ticking and unticking the only feature of its group enables and disables Finish.
		ui(() -> tick(tree, feature, true));
		assertTrue(ui(finish::isEnabled));
		ui(() -> tick(tree, feature, false));
		assertFalse(ui(finish::isEnabled));
		ui(() -> tick(tree, feature, true));
		// Pressed asynchronously because Finish goes on to open p2's install wizard, which the
		// test then waits for and closes.
		Display.getDefault().asyncExec(() -> finish.notifyListeners(SWT.Selection, new Event()));
		closeInstallWizard();
	}

	/**
	 * setChecked alone sends no event, so a Selection event with detail CHECK is sent as a click
	 * would; returns null to fit a Callable.
	 */
	private static Void tick(Tree tree, TreeItem item, boolean checked) {
		item.setChecked(checked);
		Event check = new Event();
		check.detail = SWT.CHECK;
		check.item = item;
		tree.notifyListeners(SWT.Selection, check);
		return null;
	}

	/**
	 * First match in depth-first order; throws when the tree under root holds none.
	 */
	private static <T extends Control> T find(Control root, Class<T> type) {
		return all(root, type).get(0);
	}

	/**
	 * Collects the root first, then each child's matches in child order, so the list follows
	 * depth-first order.
	 */
	private static <T extends Control> List<T> all(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}
}
