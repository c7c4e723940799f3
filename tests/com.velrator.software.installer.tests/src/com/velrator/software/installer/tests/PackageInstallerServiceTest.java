/*
 * Installs packages through the registered catalog and installer services. Each test writes a
 * catalog of extractable packages whose downloads are local archives with a SHA-512 hash, marks
 * every package for install, and runs the installation. It then checks the files in the download
 * area and the versions that FileArchive records. A bad hash or a cancel during verification gives
 * a WARNING with nothing extracted or recorded. An entry escaping the destination or a failing
 * step gives a status that is not OK and stops further steps.
 */
package com.velrator.software.installer.tests;

import static com.velrator.software.installer.tests.TestSupport.service;
import static com.velrator.software.installer.tests.TestSupport.sha512;
import static com.velrator.software.installer.tests.TestSupport.tarXz;
import static com.velrator.software.installer.tests.TestSupport.write;
import static com.velrator.software.installer.tests.TestSupport.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrator.software.installer.IPackageInstallerService;
import com.velrator.software.installer.ISoftwareCatalogService;
import com.velrator.software.installer.internal.packages.download.PackageDownloadUtils;
import com.velrator.software.installer.packages.IComponentPackageCatalog;
import com.velrator.software.installer.service.FileArchive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installing the packages of a catalog through the installer service as the plug-in registers
 * it, into the download area that download_area_loc names.
 */
class PackageInstallerServiceTest {

	@TempDir
	Path dir;

	/**
	 * Install destination read from the package download utilities; every extracted file is
	 * checked under it.
	 */
	private final Path downloadArea = PackageDownloadUtils.getDownloadAreaPath().toPath();

	/**
	 * JSON entry for one extractable package; the id doubles as name, file is the archive's bare
	 * name, the download URI is the local archive, and steps are pasted into extractSteps.
	 */
	private static String extractable(String id, Path archive, String hash, String steps) {
		return """
				"%s": { "type": "extractable", "name": "%s", "versionString": "2.0.0", "supportsUpdates": true,
				        "file": "%s", "downloadInfo": { "uri": "%s", "hash": "%s", "size": 1 },
				        "extractSteps": [ %s ] }
				""".formatted(id, id, archive.getFileName(), archive.toUri(), hash, steps);
	}

	private IStatus install(String packages) throws Exception {
		return install(packages, new NullProgressMonitor());
	}

	private IStatus install(String packages, IProgressMonitor monitor) throws Exception {
		// Wraps the entries in a packages object, loads that file through the catalog service and
		// installs with the given monitor.
		Path file = write(dir.resolve("catalog.json"), "{ \"packages\": { " + packages + " } }");
		IComponentPackageCatalog catalog = service(ISoftwareCatalogService.class).loadCatalog(file.toUri(),
				new NullProgressMonitor());
		// Every package is marked for install, since the installer only acts on marked ones.
		catalog.getAllPackages().forEach(p -> p.setInstall(true));
		return service(IPackageInstallerService.class).performPackageInstallation(catalog, monitor);
	}

	private static String recordedVersion(String id) {
		// A fresh archive loaded from disk shows what the install stored; null means the package's
		// version was never recorded.
		FileArchive archive = new FileArchive();
		archive.load();
		return archive.getVersionOfPackage(id);
	}

	@Test
	void installsZipAndTarXzPackagesAndRecordsTheirVersions() throws Exception {
		Path zip = zip(dir.resolve("zipped.zip"), Map.of("zipped/README.txt", "from zip"));
		Path tarXz = tarXz(dir.resolve("tarred.tar.xz"), Map.of("tarred/README.txt", "from tar.xz"));

		// outVarName stores a step's result: the first zip step's dest is reused in
		// ${dest}/zipped/tool.properties, and EXTRACT_TEMP sets temp, which no later step reads.
		IStatus status = install(extractable("zipped", zip, sha512(zip), """
				{ "function": "EXTRACT", "args": [ "zip", "${packageFile}", "${installDir}" ], "outVarName": "dest" },
				{ "function": "WRITE_PROP_FILE", "args": [ "${dest}/zipped/tool.properties", "version", "2.0.0" ] }
				""") + "," + extractable("tarred", tarXz, sha512(tarXz), """
				{ "function": "EXTRACT_TEMP", "args": [ "tar.xz", "${packageFile}" ], "outVarName": "temp" },
				{ "function": "EXTRACT", "args": [ "tar.xz", "${packageFile}", "${installDir}" ] }
				"""));

		assertTrue(status.isOK(), status.toString());
		assertEquals("from zip", Files.readString(downloadArea.resolve("zipped/README.txt")));
		assertTrue(Files.readString(downloadArea.resolve("zipped/tool.properties")).contains("version=2.0.0"));
		assertEquals("from tar.xz", Files.readString(downloadArea.resolve("tarred/README.txt")));
		assertEquals("2.0.0", recordedVersion("zipped"));
		assertEquals("2.0.0", recordedVersion("tarred"));
	}

	@Test
	void rejectsADownloadWhoseHashDoesNotMatch() throws Exception {
		Path zip = zip(dir.resolve("tampered.zip"), Map.of("tampered/README.txt", "x"));

		// "00" is not the archive's SHA-512, so the check after download must fail.
		IStatus status = install(extractable("tampered", zip, "00", """
				{ "function": "EXTRACT", "args": [ "zip", "${packageFile}", "${installDir}" ] }
				"""));

		// A failed package makes the whole installation a WARNING and leaves neither its files nor
		// its version behind.
		assertEquals(IStatus.WARNING, status.getSeverity());
		assertFalse(Files.exists(downloadArea.resolve("tampered")));
		assertNull(recordedVersion("tampered"));
	}

	@Test
	void aPackageCancelledAfterItsDownloadIsNeitherExtractedNorRecorded() throws Exception {
		Path zip = zip(dir.resolve("cancelled.zip"), Map.of("cancelled/README.txt", "x"));
		// The user cancels while the completed download is verified.
		IProgressMonitor cancelAfterDownload = new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				if (name.startsWith("Verifying")) {
					setCanceled(true);
				}
			}
		};

		IStatus status = install(extractable("cancelled", zip, sha512(zip), """
				{ "function": "EXTRACT", "args": [ "zip", "${packageFile}", "${installDir}" ] }
				"""), cancelAfterDownload);

		assertEquals(IStatus.WARNING, status.getSeverity());
		assertFalse(Files.exists(downloadArea.resolve("cancelled")));
		assertNull(recordedVersion("cancelled"));
	}

	@Test
	void rejectsAnEntryThatWouldEscapeTheDestination() throws Exception {
		// The entry "../escaped.txt" resolves outside the install directory, beside the download
		// area.
		Path zip = zip(dir.resolve("escaping.zip"), Map.of("../escaped.txt", "x"));

		IStatus status = install(extractable("escaping", zip, sha512(zip), """
				{ "function": "EXTRACT", "args": [ "zip", "${packageFile}", "${installDir}" ] }
				"""));

		assertFalse(status.isOK());
		// Checked in the download area's parent, where the entry would land if not rejected.
		assertFalse(Files.exists(downloadArea.resolveSibling("escaped.txt")));
	}

	@Test
	void stopsAtTheFirstStepThatFails() throws Exception {
		Path zip = zip(dir.resolve("failing.zip"), Map.of("failing/README.txt", "x"));

		// The first step asks for the archive type rar, which is expected to fail, so the second
		// step must not write failing.properties and no version may be recorded.
		IStatus status = install(extractable("failing", zip, sha512(zip), """
				{ "function": "EXTRACT", "args": [ "rar", "${packageFile}", "${installDir}" ] },
				{ "function": "WRITE_PROP_FILE", "args": [ "${installDir}/failing.properties", "k", "v" ] }
				"""));

		assertFalse(status.isOK());
		assertFalse(Files.exists(downloadArea.resolve("failing.properties")));
		assertNull(recordedVersion("failing"));
	}
}
