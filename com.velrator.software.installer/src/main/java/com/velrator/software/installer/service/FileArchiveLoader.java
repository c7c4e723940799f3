package com.velrator.software.installer.service;

import com.velrator.software.installer.internal.packages.ExtractablePackage;

/**
 * Records the versions of packages in the file archive.
 */
public class FileArchiveLoader {

	private FileArchive archive = new FileArchive();

	/**
	 * Load the current file archive, add the package's version and save it.
	 */
	public void updateFileArchive(final ExtractablePackage pack) {
		// Reload first so versions saved by other writers since the last load are kept; saving
		// without it would overwrite the file with stale entries.
		archive.load();
		archive.addPackageVersionCombo(pack, pack.getVersionString());
		archive.save();
	}
}
