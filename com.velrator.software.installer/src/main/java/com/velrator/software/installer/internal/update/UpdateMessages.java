/*
 * Loads localized text for the public static String fields when the class is initialized: NLS
 * fills each field from the key of the same name in the bundle named by BUNDLE_NAME.
 */
package com.velrator.software.installer.internal.update;

import org.eclipse.osgi.util.NLS;

public class UpdateMessages extends NLS {
	private static final String BUNDLE_NAME = "com.velrator.software.installer.internal.update"; //$NON-NLS-1$
	public static String UpdateMessages_Checkbox_Register_Text;

	public static String UpdateMessages_TableColumn_Name_Text;

	public static String UpdateMessages_TableColumn_Version_Text;

	public static String UpdateMessages_TableColumn_Description_Text;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, UpdateMessages.class);
	}

	private UpdateMessages() {
	}
}
