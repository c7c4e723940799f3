/*
 * Adds a list of p2 installable unit ids to component packages.
 */
package com.velrator.software.installer.provisional.packages;

import com.velrator.software.installer.packages.IComponentPackage;

public interface IP2ComponentPackage extends IComponentPackage {
    String[] getIus();
}
