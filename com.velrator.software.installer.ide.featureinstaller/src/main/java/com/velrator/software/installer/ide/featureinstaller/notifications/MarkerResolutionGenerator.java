/*
 * Offers one quick fix for every marker, whichever marker is passed in. Choosing it opens a
 * cancelable progress dialog, and on a background thread asks the feature installer service for
 * the missing features and opens its install wizard for them. The marker given to the fix is not
 * read.
 */
package com.velrator.software.installer.ide.featureinstaller.notifications;

import com.velrator.software.installer.ide.featureinstaller.FeatureInstallerService;
import com.velrator.software.installer.productfeatureinstaller.IProductFeature;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.ServiceCaller;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

public class MarkerResolutionGenerator implements IMarkerResolutionGenerator {
	
	@Override
	public IMarkerResolution[] getResolutions(IMarker marker) {
		// A new fix object is built on each call, and it keeps no state of its own.
		IMarkerResolution resolution = new IMarkerResolution() {

			@Override
			public String getLabel() {
				return NotificationMessages.MarkerResolutionGenerator_Marker_Text;
			}

			@Override
			public void run(IMarker marker) {
				var dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
				try {
					// Forked and cancelable; the UNKNOWN beginTask total gives an indeterminate
					// progress bar. A failure inside the runnable surfaces as
					// InvocationTargetException and is only logged.
					dialog.run(true, true, monitor -> {
						monitor.beginTask(NotificationMessages.MarkerResolutionGenerator_Task_Name, IProgressMonitor.UNKNOWN);
						// Here getClass() is the anonymous fix class, and its bundle is used to
						// look up the service for this single call.
						ServiceCaller.callOnce(getClass(), FeatureInstallerService.class, svc -> {
							List<IProductFeature> missingFeatures = svc.getMissingFeatures(true);
							// The wizard is given the progress dialog's shell as its parent.
							svc.openInstallWizard(dialog.getShell(), missingFeatures);
						});
						monitor.done();
					});
				} catch (InvocationTargetException | InterruptedException e) {
					// An interrupt of the dialog's run also lands here, and it is only logged.
					Platform.getLog(getClass()).error(NotificationMessages.MarkerResolutionGenerator_Error, e);
				}
			}
			
		};
		return new IMarkerResolution[]{resolution};
	}
	
}
