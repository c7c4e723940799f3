/*
 * Stand-in for CDT's IConfiguration (CDT is served by no Maven registry): a managed build
 * configuration read from a project's .cproject file.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
	IToolChain getToolChain();
}
