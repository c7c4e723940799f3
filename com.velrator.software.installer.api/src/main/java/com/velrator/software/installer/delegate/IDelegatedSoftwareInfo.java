package com.velrator.software.installer.delegate;

/**
 * Names one installable container by name and version, both as plain strings.
 */
public interface IDelegatedSoftwareInfo {

	/**
	 * Name of this installable container
	 * @return name of the software
	 */
	public String getName();
	
	/**
	 * Version of this installable container
	 * @return version of the software
	 */
	public String getVersion();
}
