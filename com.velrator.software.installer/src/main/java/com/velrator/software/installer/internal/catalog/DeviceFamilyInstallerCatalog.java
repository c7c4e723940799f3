package com.velrator.software.installer.internal.catalog;

import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.internal.packages.DeviceFamilyPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.expression.IFilterExpression;

/**
 * InstallerCatalog representation for Device families
 *
 */
public class DeviceFamilyInstallerCatalog {

	private String p2RepoUri;

	private Map<String, DeviceFamilyPackage> deviceFamilies;

	private Map<String, List<String>> requirements;

	public String getRepoUri() {
		return p2RepoUri;
	}

	/*
	 * Remove any device families that are not allowed by the filters of the
	 * current installation
	 */
	public void filterInstallableDeviceFamilies() {
		if (deviceFamilies != null) {
			Map<String, String> filterMap = VelratorSoftwarePlugin.getBaseFilterMap();
			// Iterates over a copy so entries can be removed from the live map without a
			// ConcurrentModificationException; a family with no filter expression is always kept.
			for (Map.Entry<String, DeviceFamilyPackage> deviceFamily : new HashMap<>(deviceFamilies).entrySet()) {
				IFilterExpression fe = deviceFamily.getValue().getFilterExpression();
				if (fe != null && !fe.matches(filterMap)) {
					deviceFamilies.remove(deviceFamily.getKey());
				}
			}
		}
	}

	public List<DeviceFamilyPackage> getDeviceFamilies() {
		// A null map yields an empty list; the list is a fresh copy, so callers may change it
		// without touching the catalog.
		return deviceFamilies != null ? new ArrayList<>(deviceFamilies.values()) : new ArrayList<>();
	}

	/*
	 * Remove every entry holding the given device family from this catalog.
	 */
	public void removeDeviceFamily(DeviceFamilyPackage deviceFamily) {
		if (deviceFamilies != null) {
			// Walks a copy because the same package may sit under several keys, and every such key
			// is removed.
			for (Map.Entry<String, DeviceFamilyPackage> entry : new HashMap<>(deviceFamilies).entrySet()) {
				if (entry.getValue().equals(deviceFamily)) {
					deviceFamilies.remove(entry.getKey());
				}
			}
		}
	}

	/*
	 * get requirements as key-value set: per group tool or parent group exists a
	 * list of required sub packages
	 */
	public Map<String, List<String>> getRequirements() {
		// Returns a shallow copy of the map: the inner lists are shared with the catalog.
		return requirements != null ? new HashMap<>(requirements) : new HashMap<>();
	}

}
