/*
 * Stand-in for CDT's CCorePlugin (CDT is served by no Maven registry): it reads the configurations
 * of a project from the .cproject file in which CDT keeps them.
 */
package org.eclipse.cdt.core;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CCorePlugin {

	private static final CCorePlugin INSTANCE = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return INSTANCE;
	}

	/**
	 * @return the description of the project's .cproject file, or null when the project has none
	 *         or it cannot be read
	 */
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		IFile file = project.getFile(".cproject"); //$NON-NLS-1$
		if (!file.exists()) {
			return null;
		}
		try (InputStream in = file.getContents(true)) {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("cconfiguration"); //$NON-NLS-1$
			List<ICConfigurationDescription> configurations = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				configurations.add(new ICConfigurationDescription.Element((Element) nodes.item(i)));
			}
			ICConfigurationDescription[] result = configurations.toArray(new ICConfigurationDescription[0]);
			return () -> result;
		} catch (Exception e) {
			ILog.of(getClass()).error("Unable to read " + file.getFullPath(), e); //$NON-NLS-1$
			return null;
		}
	}
}
