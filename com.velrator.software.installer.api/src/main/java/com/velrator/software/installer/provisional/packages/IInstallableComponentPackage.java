/*
 * Supplies installer run arguments and maps the installer's exit code to an install status.
 */
package com.velrator.software.installer.provisional.packages;

import com.velrator.software.installer.provisional.IExternalInstaller;

public interface IInstallableComponentPackage {
    String[] getRunArgs();
    
    IExternalInstaller.InstallStatus getStatusFromReturnCode(int returnCode);
}
