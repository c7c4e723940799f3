/*
 * Stand-in for Mylyn's notification service (Mylyn is served by no Maven registry): it shows each
 * notification in a popup of Eclipse's org.eclipse.jface.notifications and opens the notification
 * when its text is clicked.
 */
package org.eclipse.mylyn.internal.commons.notifications.ui;

import java.util.List;

import org.eclipse.jface.notifications.NotificationPopup;
import org.eclipse.mylyn.commons.notifications.ui.AbstractUiNotification;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class NotificationService {

	public void notify(List<? extends AbstractUiNotification> notifications) {
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			for (AbstractUiNotification notification : notifications) {
				NotificationPopup[] popup = new NotificationPopup[1];
				popup[0] = NotificationPopup.forDisplay(display).title(notification.getLabel(), true)
						.content(parent -> {
							Label text = new Label(parent, SWT.WRAP);
							text.setText(notification.getDescription());
							text.addListener(SWT.MouseUp, e -> {
								popup[0].close();
								notification.open();
							});
							return text;
						}).build();
				popup[0].open();
			}
		});
	}
}
