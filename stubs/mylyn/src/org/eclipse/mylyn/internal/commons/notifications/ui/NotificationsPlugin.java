/*
 * Stand-in for Mylyn's NotificationsPlugin (Mylyn is served by no Maven registry): it hands out
 * the notification service.
 */
package org.eclipse.mylyn.internal.commons.notifications.ui;

public class NotificationsPlugin {

	private static final NotificationsPlugin INSTANCE = new NotificationsPlugin();

	private final NotificationService service = new NotificationService();

	public static NotificationsPlugin getDefault() {
		return INSTANCE;
	}

	public NotificationService getService() {
		return service;
	}
}
