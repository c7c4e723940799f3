package com.velrator.software.installer.productfeatureinstaller;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

public interface IProductFeatureInstallerService {
	/**
	 * Event topic posted when the feature list finishes loading; getLoadStatus reports the
	 * outcome.
	 */
	public static final String EVENT_TOPIC_LOAD_COMPLETE = "com/velrator/softwareinstaller/productfeatureinstaller/listLoadedEvent";
	/**
	 * Returns the status representing the load complete event 
	 * @return load status
	 */
	public IStatus getLoadStatus();
	public List<IProductFeatureGroup> getGroups();
	/**
	 * When filterForWorkspace is true only the features that the workspace's projects need are
	 * returned, else all the features of this platform; installed features are left out.
	 */
	public List<IProductFeature> getMissingFeatures(boolean filterForWorkspace);
	public List<IProductFeature> getMissingFeatures(IProject project);
	public void openInstallWizard(Shell shell, List<IProductFeature> features);
}
