/*
 * Stand-in for CDT's ManagedBuildManager (CDT is served by no Maven registry): the managed build
 * configuration of a .cproject cconfiguration is its "configuration" element, whose tool chain is
 * the first "toolChain" element in it.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManagedBuildManager {

	/**
	 * @return the configuration, or null when the description holds no managed build configuration
	 */
	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		if (!(cfgDes instanceof ICConfigurationDescription.Element description)) {
			return null;
		}
		NodeList configurations = description.cconfiguration().getElementsByTagName("configuration"); //$NON-NLS-1$
		if (configurations.getLength() == 0) {
			return null;
		}
		NodeList toolChains = ((Element) configurations.item(0)).getElementsByTagName("toolChain"); //$NON-NLS-1$
		IToolChain toolChain = toolChains.getLength() == 0 ? null
				: () -> ((Element) toolChains.item(0)).getAttribute("id"); //$NON-NLS-1$
		return () -> toolChain;
	}
}
