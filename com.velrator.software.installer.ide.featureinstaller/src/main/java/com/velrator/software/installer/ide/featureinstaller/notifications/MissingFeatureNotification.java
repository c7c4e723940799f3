/*
 * A popup notification about missing features, built from a fixed label and description. Its date
 * is taken fresh on each call, and its description is wrapped to lines of about 70 characters.
 * Opening it runs the same flow as the marker quick fix: a progress dialog, then a service lookup,
 * then the install wizard for the reported missing features.
 */
package com.velrator.software.installer.ide.featureinstaller.notifications;

import com.velrator.software.installer.ide.featureinstaller.FeatureInstallerService;
import com.velrator.software.installer.productfeatureinstaller.IProductFeature;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.ServiceCaller;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.mylyn.commons.notifications.ui.AbstractUiNotification;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class MissingFeatureNotification extends AbstractUiNotification {

	private String label;
	private String description;
	
	public MissingFeatureNotification(String label, String description) {
		// The string is the event id handed to the base notification class.
		super("com.velrator.softwareinstaller.ide.notifications.missingFeatureEvent");
		this.label = label;
		this.description = description;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public Image getNotificationImage() {
		return null; //TODO create popup window image?
	}

	@Override
	public Image getNotificationKindImage() {
		return null; //TODO create popup window image?
	}

	@Override
	public Date getDate() {
		// A new Date is made on every call, so the time shown is when it is asked for, not when
		// the notification was built.
		return new Date();
	}

	@Override
	public String getDescription() {
		// WordUtils.wrap breaks lines at spaces near 70 characters and leaves single longer words
		// whole. A null description gives null.
		return WordUtils.wrap(description, 70);
	}

	@Override
	public String getLabel() {
		return label;
	}

	/**
	 * When this event is opened there will be a progress indicator loading the install wizard
	 */
	@Override
	public void open() {
		var dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
		try {
			// The first true runs the lambda off the UI thread, and the second shows a Cancel
			// button.
			dialog.run(true, true, monitor -> {
				monitor.beginTask(NotificationMessages.MissingFeatureNotification_Task_Name, IProgressMonitor.UNKNOWN);
				ServiceCaller.callOnce(getClass(), FeatureInstallerService.class, svc -> {
					List<IProductFeature> missingFeatures = svc.getMissingFeatures(true);
					svc.openInstallWizard(dialog.getShell(), missingFeatures);
				});
				monitor.done();
			});
		} catch (InvocationTargetException | InterruptedException e) {
			// Anything thrown inside the runnable arrives wrapped in an InvocationTargetException.
			// Both that and an interrupt are only logged, and the user sees no message.
			Platform.getLog(getClass()).error(NotificationMessages.MissingFeatureNotification_Error_OpeningWizard, e);
		}
	}

}
