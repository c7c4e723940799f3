/*
 * Holds a package's download source, hash and size, plus a settable local location.
 */
package com.velrator.software.installer.packages;

public interface IPackageDownloadInfo {
	
	/* Download methods */
	public abstract String getHash();
	public abstract long getSize();
	public abstract String getUri();
	public abstract String getLocalLoc();

	public abstract void setLocalLoc(String loc);
}
