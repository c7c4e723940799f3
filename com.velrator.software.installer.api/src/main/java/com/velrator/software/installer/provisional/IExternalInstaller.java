/*
 * Lists the outcomes an external installer run can report, including needing restart.
 */
package com.velrator.software.installer.provisional;

public interface IExternalInstaller {

	enum InstallStatus {
		Sucess,
		Error,
		RequiresRestart,
	}

}
