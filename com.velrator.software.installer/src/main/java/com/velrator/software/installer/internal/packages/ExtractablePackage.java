/*
 * Package of type "extractable", carrying the extract steps that other code runs, an optional file
 * used to detect an existing install, and an updates flag. It never asks for admin rights.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.annotations.SerializedName;
import com.velrator.software.installer.internal.NativeOS;
import com.velrator.software.installer.provisional.packages.IPackageExtractSteps;

public class ExtractablePackage extends AbstractComponentPackage {

  @SerializedName("extractSteps")
  private PackageExtractStep[] fExtractSteps;
  @SerializedName("installCheckFile")
  private String fInstallCheckFile;
  @SerializedName("supportsUpdates")
  private boolean fSupportsUpdates = false;
  
  public boolean requireAdmin() {
    return false;
  }

  public IPackageExtractSteps[] getExtractSteps() {
    // Returns an empty array instead of null when "extractSteps" is absent.
    return fExtractSteps != null ? fExtractSteps : new IPackageExtractSteps[0];
  }

  public void setExtractSteps(PackageExtractStep[] steps) {
    this.fExtractSteps = steps;
  }

  @Override
  public boolean isInstalled() {
    // Without "installCheckFile" the package is never reported as installed, so
    // getFilteredPackages always keeps offering it.
    if (fInstallCheckFile == null) {
      return false;
    }

    // The path goes to the same NativeOS query that InstallableComponentPackage uses, marked with
    // a "$file:" prefix instead of being a plain package id.
    return NativeOS.isNativePackageInstalled("$file:" + fInstallCheckFile);
  }
  
  public boolean supportsUpdates() {
    return fSupportsUpdates;
  }
}
