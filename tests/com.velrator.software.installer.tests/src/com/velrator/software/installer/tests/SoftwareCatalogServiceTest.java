/*
 * Tests the catalog service taken from the OSGi registry. Each test writes catalog JSON into a
 * temporary directory and loads it through the service by file URI, then checks the categories,
 * the packages and how packages depend on each other. The first test uses the form where
 * categories and packages are objects keyed by id. The second uses the array form and also loads a
 * file that does not exist.
 */
package com.velrator.software.installer.tests;

import static com.velrator.software.installer.tests.TestSupport.service;
import static com.velrator.software.installer.tests.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrator.software.installer.ISoftwareCatalogService;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;
import com.velrator.software.installer.provisional.packages.IInstallableComponentPackage;
import com.velrator.software.installer.provisional.packages.IP2ComponentPackage;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading a JSON catalog through the catalog service as the plug-in registers it.
 */
class SoftwareCatalogServiceTest {

	@TempDir
	Path dir;

	/**
	 * Returns whatever the service gives for the file's URI, which the second test shows is null
	 * when the file cannot be read.
	 */
	private IComponentPackageCatalog load(Path file) {
		return service(ISoftwareCatalogService.class).loadCatalog(file.toUri(), new NullProgressMonitor());
	}

	@Test
	void loadsCategoriesAndPackagesOfEachType() throws Exception {
		// The package types are written in mixed case ("P2" here, "p2" in the next test), and the
		// test expects both to be accepted.
		IComponentPackageCatalog catalog = load(write(dir.resolve("catalog.json"), """
				{ "categories": { "tools": { "id": "ignored", "name": "Tools", "description": "Command line tools" } },
				  "packages": {
				    "sdk": { "type": "P2", "name": "SDK", "versionString": "1.0", "ius": [ "sdk.feature.group" ],
				             "requires": [ "tool", "absent" ] },
				    "tool": { "type": "extractable", "name": "Tool", "category": "tools", "filter": "(os=linux)" },
				    "setup": { "type": "installer", "name": "Setup", "requiresAdmin": true, "runArgs": [ "/S" ] },
				    "unknown": { "type": "zip" } } }
				"""));

		// The "unknown" package of type "zip" is expected to be dropped, and the rest are expected
		// to keep their order in the JSON.
		assertEquals(List.of("sdk", "tool", "setup"),
				catalog.getAllPackages().stream().map(IComponentPackage::getId).toList());
		// In the keyed form the id comes from the key "tools", not from the inner "id" field
		// "ignored".
		assertEquals("tools", catalog.getCategories()[0].getId());
		assertEquals("Command line tools", catalog.getCategories()[0].getDescription());
		IComponentPackage sdk = catalog.getPackage("sdk");
		assertArrayEquals(new String[] { "sdk.feature.group" }, ((IP2ComponentPackage) sdk).getIus());
		// Asking by type returns only the packages of that type, here just sdk.
		assertEquals(Set.of(sdk), catalog.getPackages(IP2ComponentPackage.class));
		IComponentPackage setup = catalog.getPackage("setup");
		assertTrue(setup.requireAdmin());
		assertArrayEquals(new String[] { "/S" }, ((IInstallableComponentPackage) setup).getRunArgs());
		IComponentPackage tool = catalog.getPackage("tool");
		// Resolving sdk's requirements gives only tool: "absent" names no package and is left out,
		// and sdk itself is not in the result.
		assertEquals(Set.of(tool), catalog.resolveRequired(Set.of(sdk)));
		// The filter "(os=linux)" is matched against the given property map, so os=win32 fails it.
		assertTrue(tool.matchesFilter(Map.of("os", "linux")));
		assertFalse(tool.matchesFilter(Map.of("os", "win32")));
	}

	@Test
	void readsCategoriesInArrayFormAndGivesNullForACatalogThatCannotBeRead() throws Exception {
		// In the array form each entry names its own "id", and the package that has no id is
		// expected to be dropped.
		IComponentPackageCatalog catalog = load(write(dir.resolve("catalog.json"), """
				{ "categories": [ { "id": "tools", "name": "Tools" } ],
				  "packages": [ { "type": "p2", "id": "sdk", "ius": [] }, { "type": "p2", "name": "no id" } ] }
				"""));

		assertEquals("tools", catalog.getCategories()[0].getId());
		assertEquals(List.of("sdk"), catalog.getAllPackages().stream().map(IComponentPackage::getId).toList());
		// A file that does not exist gives null instead of an exception.
		assertNull(load(dir.resolve("missing.json")));
	}
}
