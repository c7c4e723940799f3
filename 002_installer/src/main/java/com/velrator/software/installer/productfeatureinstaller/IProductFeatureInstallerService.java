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
	 * When reload is true the list is loaded again instead of reusing the earlier result.
	 */
	public List<IProductFeature> getMissingFeatures(boolean reload);
	public List<IProductFeature> getMissingFeatures(IProject project);
	public void openInstallWizard(Shell shell, List<IProductFeature> features);
}
