/*
 * Builds a p2 discovery Catalog, adds the product's discovery strategy, points it at a JSON
 * catalog file through the chosen software, and checks the items and categories that discovery
 * yields. Discovery must report OK even when the file is missing or empty. An override system
 * property swaps in another catalog, and the manager's provider list drops bad entries.
 */
package com.velrator.software.installer.tests;

import static com.velrator.software.installer.tests.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrator.software.installer.IVelratorSoftware;
import com.velrator.software.installer.internal.VelratorSoftwareCatalogDiscoveryStrategy;
import com.velrator.software.installer.internal.VelratorSoftwareInstallerManager;
import com.velrator.software.installer.internal.wizard.VelratorSoftware;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.discovery.Catalog;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The discovery strategy turns the catalog of the chosen software into the discovery wizard's
 * catalog items and categories.
 */
@SuppressWarnings("restriction")
class DiscoveryStrategyTest {

	private static final String OVERRIDE_URL = "com.velrator.software.installer.catalog.overrideUrl";

	@TempDir
	Path dir;

	/**
	 * The strategy is added to the catalog before it is given the software whose catalog URL it
	 * reads; performDiscovery then fills items and categories.
	 */
	private static Catalog discover(Path catalogFile) throws Exception {
		Catalog catalog = new Catalog();
		VelratorSoftwareCatalogDiscoveryStrategy strategy = new VelratorSoftwareCatalogDiscoveryStrategy();
		catalog.getDiscoveryStrategies().add(strategy);
		strategy.setSoftwareChoices(new VelratorSoftware("id", "name", "description", catalogFile.toUri().toURL()));
		// Asserted here, so even a missing or empty catalog must yield an OK status.
		assertTrue(catalog.performDiscovery(new NullProgressMonitor()).isOK());
		return catalog;
	}

	/**
	 * Two packages: a p2 package with all attributes, and an extractable one that discovery turns
	 * into no item.
	 */
	private Path catalogWith(String file, String p2Name) throws Exception {
		return write(dir.resolve(file), """
				{ "packages": {
				    "sdk": { "type": "p2", "name": "%s", "description": "The SDK", "category": "com.velrator.qe",
				             "versionString": "1.2", "file": "http://localhost/repository", "ius": [ "sdk.feature.group" ] },
				    "tool": { "type": "extractable", "name": "Tool", "category": "com.velrator.qe" } } }
				""".formatted(p2Name));
	}

	@Test
	void discoversTheP2PackagesOfTheChosenSoftware() throws Exception {
		Catalog catalog = discover(catalogWith("catalog.json", "SDK"));

		CatalogItem item = catalog.getItems().get(0);
		assertEquals(1, catalog.getItems().size());
		// The item name joins name and versionString: "SDK" and "1.2" give "SDK (v1.2)".
		assertEquals("SDK (v1.2)", item.getName());
		assertEquals("http://localhost/repository", item.getSiteUrl());
		assertEquals(List.of("sdk.feature.group"), item.getInstallableUnits());
		assertEquals("com.velrator.qe", item.getCategory().getId());
	}

	@Test
	void overrideUrlPropertyReplacesTheCatalogOfTheChosenSoftware() throws Exception {
		Path override = catalogWith("override.json", "Override");
		// System properties are JVM-wide, so the finally block clears it for later tests.
		System.setProperty(OVERRIDE_URL, override.toUri().toString());
		try {
			assertEquals("Override (v1.2)", discover(catalogWith("default.json", "SDK")).getItems().get(0).getName());
		} finally {
			System.clearProperty(OVERRIDE_URL);
		}
	}

	@Test
	void aCatalogThatCannotBeFetchedOrIsEmptyGivesNoItems() throws Exception {
		// One file that does not exist and one that is empty; both must give no items and no
		// categories.
		for (Path file : List.of(dir.resolve("missing.json"), write(dir.resolve("empty.json"), ""))) {
			Catalog catalog = discover(file);

			assertTrue(catalog.getItems().isEmpty());
			assertTrue(catalog.getCategories().isEmpty());
		}
	}

	@Test
	void entriesWithoutARequiredAttributeOrWithABadUrlAreLeftOut() {
		IVelratorSoftware[] providers = VelratorSoftwareInstallerManager.getDefault().getVelratorSoftwareProviders();

		// The manager must keep exactly these two providers in this order and leave out every
		// other entry registered for the test runtime.
		assertEquals(List.of("test.updates", "test.missingCatalog"), Arrays.stream(providers).map(IVelratorSoftware::getId).toList());
	}
}
