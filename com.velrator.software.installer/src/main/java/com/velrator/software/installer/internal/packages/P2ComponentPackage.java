/*
 * Package of type "p2", listing the IU ids to provision; it never asks for admin rights.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.annotations.SerializedName;
import com.velrator.software.installer.provisional.packages.IP2ComponentPackage;

public class P2ComponentPackage extends AbstractComponentPackage implements IP2ComponentPackage {
  
  @SerializedName("ius")
  private String[] fIus;
  
  /**
   * Returns the stored array itself, which is null when "ius" is absent.
   */
  public String[] getIus() {
    return fIus;
  }
  
  public void setIus(String[] ius) {
    this.fIus = ius;
  }
  
  public boolean requireAdmin() {
    return false;
  }
  
}
