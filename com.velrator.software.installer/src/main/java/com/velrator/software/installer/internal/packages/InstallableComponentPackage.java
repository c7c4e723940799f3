/*
 * Package of type "installer", run as an external installer with the given arguments and an
 * optional admin requirement. The "nativePackageId" value is used to ask the operating system
 * whether the package is already present.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.annotations.SerializedName;
import com.velrator.software.installer.internal.NativeOS;
import com.velrator.software.installer.provisional.IExternalInstaller;
import com.velrator.software.installer.provisional.packages.IInstallableComponentPackage;

public class InstallableComponentPackage extends AbstractComponentPackage implements IInstallableComponentPackage {

  @SerializedName("requiresAdmin")
  private boolean fRequiresAdmin;
  @SerializedName("runArgs")
  private String[] fRunArgs = new String[] {};
  @SerializedName("nativePackageId")
  private String fNativePackageId;
  
  public boolean requireAdmin() {
    return fRequiresAdmin;
  }
  
  public void setRequireAdmin(boolean requireAdmin) {
    this.fRequiresAdmin = requireAdmin;
  }

  public String[] getRunArgs() {
    return fRunArgs;
  }
  
  public void setRunArgs(String[] runArgs) {
    this.fRunArgs = runArgs;
  }
  
  public IExternalInstaller.InstallStatus getStatusFromReturnCode(int exitCode) {
    // Maps every exit code, zero or not, to InstallStatus.Sucess.
    return IExternalInstaller.InstallStatus.Sucess;
  }

  @Override
  public boolean isInstalled() {
    // Without "nativePackageId" the package is never reported as installed.
    if (fNativePackageId == null) {
      return false;
    }
    
    return NativeOS.isNativePackageInstalled(fNativePackageId);
  }
}
