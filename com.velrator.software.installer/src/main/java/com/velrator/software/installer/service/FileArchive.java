package com.velrator.software.installer.service;

import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.internal.packages.ExtractablePackage;
import com.velrator.software.installer.internal.packages.download.PackageDownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

/**
 * The class has a method for getting the current version of all currently
 * downloaded packages and also a method for adding a new package - version
 * combination.
 */
public class FileArchive {

    private Properties packageVersions = new Properties();

    private IPath computePath() {
        IPath downloadAreaPath = PackageDownloadUtils.getDownloadAreaPath();
        // For example, a download area "dl" gives "dl/packages.versions".
        IPath propFilePath = downloadAreaPath.append("packages").addFileExtension("versions");
        return propFilePath;
    }

    /**
     * Load information about installed packages from file. Information is stored
     * as a package id combined with a version id.
     */
    public void load() {
        final IPath propFilePath = computePath();
        if (propFilePath == null) {
            return;
        }
        // Clearing before reading makes the file the only source; an entry added in memory but
        // never saved is dropped, and a missing file leaves the archive empty.
        packageVersions.clear();
        File propFile = propFilePath.toFile();
        Assert.isNotNull(propFile);
        if (propFile.exists()) {
            try (InputStream is = new FileInputStream(propFile)) {
                packageVersions.load(is);
            } catch (IOException e) {
                VelratorSoftwarePlugin.logException("Error reading Properties file", e);
            }
        }
    }

    /**
     * Store information about installed packages to file as a package id combined
     * with a version id.
     */
    public void save() {
        final IPath propFilePath = computePath();
        if (propFilePath == null) {
            return;
        }
        File propFile = propFilePath.toFile();
        Assert.isNotNull(propFile);
        // The download area may not exist yet; without the directories the output stream fails and
        // the write is only logged.
        propFile.getParentFile().mkdirs();

        // The whole file is rewritten from memory, so any entry not loaded beforehand is lost.
        try (OutputStream os = new FileOutputStream(propFile)) {
            packageVersions.store(os, "Package versions for software installer");
        } catch (IOException e) {
            VelratorSoftwarePlugin.logException("Error writing Properties file", e);
        }
    }

    /**
     * Add a package combo to the archive.
     * 
     * @param pack    Package to insert.
     * @param version Version to insert.
     */
    public void addPackageVersionCombo(final ExtractablePackage pack, final String version) {
        // A package id already present is overwritten, keeping one version per id; a null id or
        // version makes Properties throw.
        packageVersions.setProperty(pack.getId(), version);
    }

    /**
     * Returns a {@link Set} containing all the loaded package ids.
     * 
     * @return {@link Set} with all package names.
     */
    public Set<String> getAllBundleIds() {
        // A copy is returned, so callers can change it without touching the archive.
        return new HashSet<>(packageVersions.stringPropertyNames());
    }

    /**
     * Return the version id of a package that was previously downloaded.
     */
    public String getVersionOfPackage(String pack) {
        return packageVersions.getProperty(pack);
    }

    /**
     * Returns the stored version ids of the given package ids.
     */
    public Set<String> getAllVersionIds(final Set<String> bundles) {
        final Set<String> versions = new HashSet<>();

        // An id with no stored version adds null to the set, and ids sharing a version collapse
        // into one entry, so the result can be smaller than the input.
        bundles.forEach(e -> versions.add(packageVersions.getProperty(e)));
        return versions;
    }
}
