/*
 * Stand-in for Mylyn's AbstractUiNotification (Mylyn is served by no Maven registry): a
 * notification that NotificationService shows in a popup and opens when the popup is clicked.
 */
package org.eclipse.mylyn.commons.notifications.ui;

import java.util.Date;

import org.eclipse.swt.graphics.Image;

public abstract class AbstractUiNotification {

	/**
	 * @param eventId the id under which Mylyn groups the notification; the stand-in shows every one
	 */
	public AbstractUiNotification(String eventId) {
	}

	public abstract <T> T getAdapter(Class<T> adapter);

	public abstract Image getNotificationImage();

	public abstract Image getNotificationKindImage();

	public abstract Date getDate();

	public abstract String getDescription();

	public abstract String getLabel();

	public abstract void open();
}
