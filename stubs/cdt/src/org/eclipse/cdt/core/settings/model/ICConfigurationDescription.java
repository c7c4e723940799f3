/*
 * Stand-in for CDT's ICConfigurationDescription (CDT is served by no Maven registry): one
 * cconfiguration element of a project's .cproject file.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {

	/**
	 * The cconfiguration element that the stand-in reads the configuration from.
	 */
	record Element(org.w3c.dom.Element cconfiguration) implements ICConfigurationDescription {
	}
}
