/*
 * Stand-in for CDT's IToolChain (CDT is served by no Maven registry): a toolChain element of a
 * project's .cproject file.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {
	String getId();
}
