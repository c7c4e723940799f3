package com.velrator.software.installer.ide.featureinstaller.notifications;

import org.eclipse.osgi.util.NLS;

/**
 * Holds all messages used in the plugin
 */
public class NotificationMessages extends NLS {

	/**
	 * Resolves to a properties file named notificationmessages in this package; each public static
	 * field below is filled from the key of the same name.
	 */
	private static final String BUNDLE_NAME = NotificationMessages.class.getPackageName() + ".notificationmessages";
	
	/* Labels */
	public static String MissingFeatureNotification_Task_Name;
	public static String MissingFeatureNotification_Error_OpeningWizard;

	public static String MarkerResolutionGenerator_Task_Name;
	public static String MarkerResolutionGenerator_Marker_Text;
	public static String MarkerResolutionGenerator_Error;

	public static String ProjectOpenListener_Notification_Title;
	public static String ProjectOpenListener_Notification_Body;
	public static String ProjectOpenListener_Error_Creating_Marker;
	
	//Hide the constructor in case of messing up the static members by instantiating the class
	private NotificationMessages() {
	}
	
	static {
		// Must run before any field is read; a key missing from the bundle leaves its field with a
		// placeholder text rather than null.
		NLS.initializeMessages(BUNDLE_NAME, NotificationMessages.class);
	}

	
	
}
