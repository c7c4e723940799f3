/*
 * Runs a package's ordered extract steps against the filesystem: unpacking zip, tar.xz or tar.bz2
 * archives into a given or temporary directory, and setting keys in properties files. Each step's
 * arguments are expanded with ${name} variables from a map shared across the run, seeded with the
 * downloaded package file and the install directory. A step's result can be stored under its
 * out-variable name so later steps can reference it. The first failing step stops the rest, its
 * status is returned, and temporary directories made during the run are then deleted.
 */
package com.velrator.software.installer.internal.packages.download;

import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.internal.packages.ExtractablePackage;
import com.velrator.software.installer.provisional.packages.IPackageExtractSteps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.tukaani.xz.XZInputStream;

public class PackageExtractStepRunner {

	/**
	 * Chunk size for copying tar entry data; zip entries are copied by IOUtils with its own
	 * buffer.
	 */
	private static final int FILE_COPY_BUFFER_SIZE = 1024;
	/**
	 * S_IXUSR | S_IXGRP | S_IXOTH
	 * (0100 | 0010 | 0001)
	 */
	private static final int MASK_EXECUTABLE = 0111;
	private IPath fInstallRoot;
	private ExtractablePackage fPackage;
	/**
	 * Variables visible to step arguments; a step whose out-variable reuses a name replaces the
	 * earlier value for all later steps.
	 */
	private Map<String, String> fStepVars;
	/**
	 * Temporary directories created by EXTRACT_TEMP steps, deleted at the end of each run.
	 */
	private List<File> fTempDirs;

	public PackageExtractStepRunner(ExtractablePackage pack, IPath installRoot) {
		fPackage = pack;
		fInstallRoot = installRoot;
		fStepVars = new HashMap<String, String>();
		fTempDirs = new ArrayList<File>();
	}

	/**
	 * Clearing both collections lets one runner be reused for several runs without leaking
	 * variables or temp directories from a previous run.
	 */
	private void initMaps() {
		fStepVars.clear();
		fTempDirs.clear();
		if (fPackage.getDownloadInfo() != null) {
			fStepVars.put("packageFile", fPackage.getDownloadInfo().getLocalLoc());
			fStepVars.put("installDir", fInstallRoot.toOSString());
		} else {
			throw new IllegalArgumentException("Local packaged not supported");
		}
	}

	public IStatus runExtract(SubMonitor monitor) {

		initMaps();

		IStatus status = Status.OK_STATUS;
		// One unit of work per step; the loop reports each step as it completes.
		SubMonitor stepMon = monitor.newChild(fPackage.getExtractSteps().length);
		try {
			for (IPackageExtractSteps step : fPackage.getExtractSteps()) {
				runCustomStep(step);
				stepMon.worked(1);
			}
		} catch (CoreException e) {
			// A failing step ends the loop, so the remaining steps never run.
			status = e.getStatus();
		}

		// Runs after success or after a CoreException, so temp directories do not outlive the run
		// in either case.
		cleanupTempFiles();
		stepMon.worked(1);
		monitor.done();
		return status;
	}

	/**
	 * Builds a new array and leaves the step's own arguments untouched. With installDir=/opt/app,
	 * "${installDir}/lib" becomes "/opt/app/lib"; StrSubstitutor leaves an unknown ${x} in place.
	 */
	private String[] substituteVariables(String[] args, StrSubstitutor substitutor) {
		String[] replaced = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			replaced[i] = substitutor.replace(args[i]);
		}
		return replaced;
	}

	private void runCustomStep(IPackageExtractSteps step) throws CoreException {
		// A fresh substitutor per step picks up variables stored by earlier steps.
		StrSubstitutor sub = new StrSubstitutor(fStepVars);
		String out = null;
		String[] args = substituteVariables(step.getArgs(), sub);
		try {
			switch (step.getFunction()) {
			case EXTRACT:
				out = doFunctionExtract(args);
				break;
			case EXTRACT_TEMP:
				out = doFunctionExtractTemp(args);
				break;
			case WRITE_PROP_FILE:
				out = doFunctionAppendPropFile(args);
				break;
			// An unhandled function yields a null result, so no variable is stored.
			default:
				break;
			}
		} catch (Exception ex) {
			// Any failure, including bad argument counts, reaches runExtract as a CoreException
			// carrying the cause.
			throw new CoreException(new Status(Status.ERROR, "com.velrator.software.installer", "Error running extract step", ex));
		}

		// Only a non-null result is stored, and only when the step names an out-variable.
		if (step.getOutVarName() != null && out != null) {
			fStepVars.put(step.getOutVarName(), out);
		}

	}

	/**
	 * Arguments are archive type, input path and output directory; the absolute output path is
	 * returned for use by later steps.
	 */
	private String doFunctionExtract(String[] args)
			throws IllegalArgumentException, IOException, CoreException {
		if (args.length != 3) {
			throw new IllegalArgumentException("EXTRACT requires 3 arguments");
		}
		String type = args[0];
		String input = args[1];
		String output = args[2];

		File inputFile = new File(input);
		if (!inputFile.exists()) {
			throw new IllegalArgumentException("Input file does not exist: " + inputFile.getAbsolutePath());
		}
		File outputFile = new File(output);

		doArchiveExtract(type, inputFile, outputFile);

		return outputFile.getAbsolutePath();

	}

	/**
	 * Registering the directory here is what lets cleanupTempFiles remove it after the run.
	 */
	private File createTempDir() throws IOException {
		Path tempDirPath = Files.createTempDirectory("e2_inst");
		File tempFile = tempDirPath.toFile();
		fTempDirs.add(tempFile);
		return tempFile;
	}

	/**
	 * Like EXTRACT but the output goes into a fresh temporary directory, whose path becomes the
	 * step's result.
	 */
	private String doFunctionExtractTemp(String[] args)
			throws IllegalArgumentException, IOException, CoreException {
		if (args.length != 2) {
			throw new IllegalArgumentException("EXTRACT_TEMP requires 2 arguments");
		}
		String type = args[0];
		String input = args[1];

		File inputFile = new File(input);
		if (!inputFile.exists()) {
			throw new IllegalArgumentException("Input file does not exist: " + inputFile.getAbsolutePath());
		}
		File outputFile = createTempDir();

		doArchiveExtract(type, inputFile, outputFile);

		return outputFile.getAbsolutePath();

	}

	private void doArchiveExtract(final String type, final File inputFile, final File outputFile)
			throws IOException, IllegalArgumentException, CoreException {
		// The match is exact and case-sensitive, so "ZIP" or "tgz" is rejected.
		switch (type) {
		case "zip":
			extractZipArchive(inputFile, outputFile);
			break;
		case "tar.xz":
			extractTarXzArchive(inputFile, outputFile);
			break;
		case "tar.bz2":
			extractTarBz2Archive(inputFile, outputFile);
			break;
		default:
			throw new IllegalArgumentException("type but be one of 'zip'");

		}
	}

	private void extractZipArchive(File archiveFile, File dest) throws IOException {
		try (ZipFile zipFile = new ZipFile(archiveFile);) {
			for (Enumeration<ZipArchiveEntry> enteries = zipFile.getEntries(); enteries.hasMoreElements();) {
				ZipArchiveEntry entry = enteries.nextElement();
				File entryDestination = new File(dest, entry.getName());
				// Checked before anything is written, so an entry such as "../x" fails the whole
				// extraction.
				checkInsideDestination(dest, entryDestination);
				if (entry.isDirectory()) {
					entryDestination.mkdirs();
				} else {
					// Zip files may list a file without a separate entry for its directory.
					entryDestination.getParentFile().mkdirs();
					try (InputStream in = zipFile.getInputStream(entry);
							OutputStream out = new FileOutputStream(entryDestination);) {
						IOUtils.copy(in, out);
						out.close();
					}
				}
			}
		}

	}

	private void extractTarXzArchive(File archiveFile, File dest) throws CoreException {
		// Streams are layered file, then decompressor, then tar reader, and closed in reverse
		// order by the try block.
		try (InputStream originalInput = new FileInputStream(archiveFile);
				InputStream compressInputStream = new XZInputStream(originalInput);
				TarArchiveInputStream archiveInput = new TarArchiveInputStream(compressInputStream);) {
			extractTarArchive(archiveInput, dest);
		} catch (IllegalArgumentException | IOException e) {
			throw new CoreException(new Status(Status.ERROR, "unknown",
					"Internal error extracting support files", e));
		}
	}

	private void extractTarBz2Archive(File archiveFile, File dest) throws CoreException {
		try (InputStream originalInput = new FileInputStream(archiveFile);
				InputStream compressInputStream = new BZip2CompressorInputStream(originalInput);
				TarArchiveInputStream archiveInput = new TarArchiveInputStream(compressInputStream);) {
			extractTarArchive(archiveInput, dest);
		} catch (IllegalArgumentException | IOException e) {
			throw new CoreException(new Status(Status.ERROR, "unknown",
					"Internal error extracting support files", e));
		}
	}

	/**
	 * Entries are handled in archive order; symbolic and hard links are only created when the
	 * platform reports linux.
	 */
	private void extractTarArchive(TarArchiveInputStream archiveInput, File dest)
			throws IOException {
		TarArchiveEntry entry = archiveInput.getNextTarEntry();
		while (entry != null) {
			File destPath = new File(dest, entry.getName());
			checkInsideDestination(dest, destPath);
			if (entry.isDirectory()) {
				destPath.mkdirs();
			} else if (entry.isSymbolicLink() && "linux".equals(Platform.getOS())) {
				// A symbolic link target is relative to the link's own directory, so it is
				// resolved from there before checking it stays inside dest.
				checkInsideDestination(dest,
						destPath.getParentFile().toPath().resolve(entry.getLinkName()).toFile());
				// create symlinks using the java.nio.file API
				if (!destPath.getParentFile().exists()) {
					destPath.getParentFile().mkdirs();
				}
				// The link is created with the raw stored target, so a relative link stays
				// relative after extraction.
				Files.createSymbolicLink(FileSystems.getDefault().getPath(dest.getPath(), entry.getName()), FileSystems.getDefault().getPath(entry.getLinkName()));
			} else if (entry.isLink() && "linux".equals(Platform.getOS())) {
				// Hard link names in tar are relative to the archive root, so the target is
				// resolved from dest instead.
				checkInsideDestination(dest, new File(dest, entry.getLinkName()));
				// create hard links using the java.nio.file API
				if (!destPath.getParentFile().exists()) {
					destPath.getParentFile().mkdirs();
				}
				Files.createLink(FileSystems.getDefault().getPath(dest.getPath(), entry.getName()), FileSystems.getDefault().getPath(dest.getPath(), entry.getLinkName()));
			} else if (entry.isFile()) {
				int len = 0;
				byte[] btoRead = new byte[FILE_COPY_BUFFER_SIZE];
				if (!destPath.getParentFile().exists()) {
					destPath.getParentFile().mkdirs();
				}
				try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(destPath))) {
					// The tar stream reports end of data at the end of the current entry, not of
					// the archive.
					while ((len = archiveInput.read(btoRead)) != -1) {
						bout.write(btoRead, 0, len);
					}
					bout.close();
				}
				if (isFileExecutable(entry) && "linux".equals(Platform.getOS())) {
					// Passing false for ownerOnly sets the execute bit for all users, not only the
					// owner.
					boolean success = destPath.setExecutable(true, false);
					if (!success) {
						VelratorSoftwarePlugin.logStatus(Status.warning(MessageFormat.format("Failed to set {0} as executable", destPath.getAbsolutePath())));
					}

				}
			}
			entry = archiveInput.getNextTarEntry();
		}
	}

	/**
	 * Canonical paths resolve "." and ".." and existing links before comparing. With dest
	 * /opt/app, entry "../etc/x" resolves to /opt/etc/x and is rejected; Path.startsWith compares
	 * whole name components, so /opt/app2 is not treated as inside /opt/app.
	 */
	private static void checkInsideDestination(File dest, File target) throws IOException {
		Path basePath = dest.getCanonicalFile().toPath();
		Path targetPath = target.getCanonicalFile().toPath();
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("Archive entry is outside of the destination directory: " + target.getPath());
		}
	}

	private boolean isFileExecutable(TarArchiveEntry entry) {
		// Any one execute bit is enough: 0755 & 0111 = 0111 and 0744 & 0111 = 0100 give true,
		// while 0644 & 0111 = 0 gives false.
		int mode = entry.getMode() &MASK_EXECUTABLE;
		if(mode != 0){
			return true;
		}

		return false;
	}

	/**
	 * Arguments are file path, key and value; existing keys are kept and a repeated key is
	 * overwritten. The file path is returned as the step's result.
	 */
	private String doFunctionAppendPropFile(String[] args)
			throws IllegalArgumentException, IOException {
		if (args.length != 3) {
			throw new IllegalArgumentException("WRITE_PROP_FILE requires 3 arguments");
		}
		String file = args[0];
		String key = args[1];
		String value = args[2];

		// Loading first keeps the other entries, but comments in the original file are not carried
		// over when it is stored again.
		Properties toEdit = readProperites(file);
		toEdit.put(key, value);
		writeProperites(file, toEdit);

		return file;

	}

	/**
	 * A missing file gives an empty set. Read errors are only logged, so the step goes on with
	 * whatever was loaded.
	 */
	private Properties readProperites(String file) {
		File propFile = new File(file);
		Properties toReturn = new Properties();
		if (propFile.exists()) {
			try (InputStream is = new FileInputStream(propFile);) {
				toReturn.load(is);
			} catch (IOException e) {
				VelratorSoftwarePlugin.logException("Unable to read properties file", e);
			}
		}
		return toReturn;
	}

	private void writeProperites(String file, Properties toWrite) {
		File propFile = new File(file);
		try (Writer wri = new FileWriter(propFile);) {
			// Rewrites the whole file; write errors are only logged, so the step still counts as
			// successful.
			toWrite.store(wri, "");
		} catch (IOException e) {
			VelratorSoftwarePlugin.logException("Unable to write properties file", e);
		}
	}

	/**
	 * Directories are removed with their contents; a failure is logged and cleanup moves on to the
	 * next entry.
	 */
	private void cleanupTempFiles() {
		for (File tempFile : fTempDirs) {
			try {
				if (tempFile.exists()) {
					if (tempFile.isDirectory()) {
						FileUtils.deleteDirectory(tempFile);
					} else {
						if (!tempFile.delete()) {
							VelratorSoftwarePlugin.logMessage("Unable clean up temp files");
						}
					}
				}

			} catch (IOException e) {
				VelratorSoftwarePlugin.logException("Unable clean up temp files", e);
			}

		}
	}
}
