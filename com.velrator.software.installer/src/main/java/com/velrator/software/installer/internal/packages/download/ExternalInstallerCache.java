/*
 * Caches downloaded installer packages under the download area and checks them against the SHA-512
 * hash in their download info. loadIntoCache is the entry point. A cached file that exists and
 * matches the hash is reused, and a mismatched one is deleted. Otherwise the p2 transport
 * downloads into a ".partial" file, which is verified and only then renamed to the cache name.
 * Success records the cache path as the package's local location, which the install runner uses as
 * its command. Of 100 progress units, 1 goes to the cache check and then 90 to a download, or 99
 * to a cache hit.
 */
package com.velrator.software.installer.internal.packages.download;

import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.packages.IComponentPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.internal.p2.transport.ecf.RepositoryTransport;
import org.eclipse.osgi.util.NLS;

public class ExternalInstallerCache {
	private Transport transport;
	
	public ExternalInstallerCache() {
		transport = new RepositoryTransport();
	}

	/**
	 * SHA-1 of the URI string's default-charset bytes, as 40 lowercase hex characters. It only
	 * names a folder and does not check integrity. It returns null if the algorithm is
	 * unavailable.
	 */
	protected String getHash(URI uri) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(uri.toString().getBytes());
			return Hex.encodeHexString(digest);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}


	/**
	 * Layout is <download area>/.cache/<SHA-1 of URI>/<package file>, so packages from different
	 * URIs never collide. Null without download info or a URI hash. URI.create throws
	 * IllegalArgumentException on a malformed URI.
	 */
	protected IPath getCacheLocation(IComponentPackage installer) {
		if(installer.getDownloadInfo() == null) {
			return null;
		}
		
		String uriHash = getHash(URI.create(installer.getDownloadInfo().getUri()));
		if(uriHash!=null) {
			IPath cacheFolder = PackageDownloadUtils.getDownloadAreaPath().addTrailingSeparator();
			cacheFolder = cacheFolder.append(".cache").addTrailingSeparator();
			cacheFolder = cacheFolder.append(uriHash).addTrailingSeparator();
			cacheFolder = cacheFolder.append(installer.getPackageFile());
			return cacheFolder;
		}
		
		return null;
	}

	/**
	 * Checks existence only. Content is checked by validateCache.
	 */
	public boolean isInCache(IComponentPackage installer) {
		IPath cachePath = getCacheLocation(installer);
		if(cachePath != null) {
			return cachePath.toFile().exists();
		}
		
		return false;
	}
	
	/**
	 * Comparison is exact and case-sensitive, so the expected hash must be lowercase hex SHA-512.
	 * Read or digest failures are logged and count as a mismatch.
	 */
	protected boolean checkFileHash(File toCheck, String toMatch) {
		try {
			String fileHash = getHash(toCheck);
			if(fileHash==null) {
				return false;
			}
			return fileHash.equals(toMatch);
		} catch (NoSuchAlgorithmException | IOException e) {
			VelratorSoftwarePlugin.logException("Error check file hash", e);
		}
		return false;
	}
	
	/**
	 * False both when no file is cached and when its hash differs.
	 */
	public boolean validateCache(IComponentPackage installer) {
		IPath cachePath = getCacheLocation(installer);
		if(cachePath != null && cachePath.toFile().exists()) {
			return checkFileHash(cachePath.toFile(), installer.getDownloadInfo().getHash());
		}
		return false;
	}
	/**
	 * False when there is nothing to delete or the delete fails.
	 */
	public boolean deleteFromCache(IComponentPackage installer) {
		IPath cachePath = getCacheLocation(installer);
		if(cachePath != null && cachePath.toFile().exists()) {
			return cachePath.toFile().delete();
		}
		
		return false;
	}
	
	
	public IStatus loadIntoCache(IComponentPackage installer, SubMonitor monitor) {
		IStatus status = null;
	
		monitor.beginTask(NLS.bind("Fetching {0}",installer.getPackageFile()),100);
		
		boolean needsDownload = true;
		IPath cachePath = getCacheLocation(installer);
		// A cached file that fails verification is removed so the download below can replace it.
		if(isInCache(installer)) {
			 monitor.subTask(NLS.bind("Verifying {0}...",installer.getPackageFile()));
			//validate 
			needsDownload = validateCache(installer)==false;
			if(needsDownload) {
				deleteFromCache(installer);
			}
		}
		
		monitor.worked(1);
		if(needsDownload) {
			 monitor.subTask(NLS.bind("Downloading {0}...",installer.getPackageFile()));
			//download to cache dir
			if(cachePath!=null) {
				File targetFile = cachePath.toFile();
				// E.g. ".../setup.exe" downloads to ".../setup.exe.partial". The cache name
				// appears only after verification, so an incomplete file never passes isInCache.
				IPath tempPath = cachePath.addFileExtension("partial");
				File tempFile = tempPath.toFile();
				// A leftover partial file, e.g. from a cancelled or failed earlier run, is cleared
				// first.
				if(tempFile.exists()) {
					if(!tempFile.delete()) {
						VelratorSoftwarePlugin.logMessage(MessageFormat.format("Unable to delete ''{0}''", tempFile.getAbsolutePath()));
					}
				}
				if(!tempFile.getParentFile().exists()) {
					tempFile.getParentFile().mkdirs();
				}
				try  {
					// A failure here is only logged, because the FileOutputStream below creates or
					// truncates the file anyway.
					boolean created = tempFile.createNewFile();
					if(!created) {
						VelratorSoftwarePlugin.logMessage(MessageFormat.format("Unable to create ''{0}''", tempFile.getAbsolutePath()));
					}
					
					IStatus downloadStatus = null;
					
					try (FileOutputStream outStream = new FileOutputStream(tempFile)) {
						try {
							// Cancellation becomes CANCEL_STATUS rather than propagating. The
							// download gets 90 of the 100 units.
							downloadStatus = transport.download(URI.create(installer.getDownloadInfo().getUri()), outStream, monitor.newChild(90));
						} catch (OperationCanceledException e) {
							downloadStatus = Status.CANCEL_STATUS;
						}
					}
					
					if(downloadStatus != null) {
						if(downloadStatus.isOK()) {
							 monitor.subTask(NLS.bind("Verifying {0}...",installer.getPackageFile()));
							if(checkFileHash(tempFile, installer.getDownloadInfo().getHash())) {
								// The old target is removed first because File.renameTo is
								// platform-dependent and may fail when the destination exists.
								if(targetFile.exists()) {
									if(!targetFile.delete()) {
										VelratorSoftwarePlugin.logMessage(MessageFormat.format("Unable to delete ''{0}''", targetFile.getAbsolutePath()));
									}
								}
								boolean renamed = tempFile.renameTo(targetFile);
								if(!renamed) {
									status = new Status(IStatus.ERROR,"com.velrator.software.installer",NLS.bind("Failed to rename download of {0}", installer.getDownloadInfo().getUri()));
								} else {
									installer.getDownloadInfo().setLocalLoc(cachePath.toOSString());
									status = Status.OK_STATUS;
								}
							} else {
								if(!tempFile.delete()) {
									VelratorSoftwarePlugin.logMessage(MessageFormat.format("Unable to delete ''{0}''", tempFile.getAbsolutePath()));
								}
								status = new Status(IStatus.ERROR,"com.velrator.software.installer",NLS.bind("Failed to verify download of {0}", installer.getDownloadInfo().getUri()));
							}
						} else {
							// Non-OK download results, including cancel, are returned as they are.
							// The partial file is left for the next attempt to delete.
							status = downloadStatus;
						}
					} else {
						status = new Status(IStatus.ERROR,"com.velrator.software.installer",NLS.bind("Unknown error downloading {0}", installer.getDownloadInfo().getUri()));
					}
				} catch (IOException e) {
					status = new Status(IStatus.ERROR,"com.velrator.software.installer",NLS.bind("Unknown error downloading {0}", installer.getDownloadInfo().getUri()));
				}
			} else {
				status = new Status(IStatus.ERROR,"com.velrator.software.installer",NLS.bind("Unable to get cache location for {0}", installer.getPackageFile()));
			}
		
		} else {
			// cachePath is non-null here because isInCache returned true for the same package.
			installer.getDownloadInfo().setLocalLoc(cachePath.toOSString());
			status = Status.OK_STATUS;
			monitor.worked(99);
		}
		
		monitor.subTask("");
		
		monitor.done();
		return status;
	}
	
	/**
	 * Streams the file through an 8 KB direct buffer, so large installers are never loaded whole.
	 * The loop stops at end of file (-1) or on a zero-byte read. The result is lowercase hex.
	 */
	protected String getHash(File file ) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-512");
		try (FileInputStream fis = new FileInputStream(file)) {
			FileChannel fc = fis.getChannel();
			ByteBuffer bbf = ByteBuffer.allocateDirect(8192);
			int b = fc.read(bbf);
			while ((b != -1) && (b != 0)) {
				bbf.flip();
				md.update(bbf);
				bbf.clear();
				b = fc.read(bbf);
			}
		}
		byte[] mdbytes = md.digest();
		
		return Hex.encodeHexString(mdbytes);
	}
}
