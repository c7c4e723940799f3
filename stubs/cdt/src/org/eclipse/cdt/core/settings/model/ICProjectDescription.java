/*
 * Stand-in for CDT's ICProjectDescription (CDT is served by no Maven registry): the configurations
 * read from a project's .cproject file.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {
	ICConfigurationDescription[] getConfigurations();
}
