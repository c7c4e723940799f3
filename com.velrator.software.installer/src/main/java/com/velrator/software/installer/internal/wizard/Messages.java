/*
 * Holds the localized strings for the installer wizards. The static initializer has NLS load the
 * properties bundle named by BUNDLE_NAME and copy each entry into the public static String field
 * whose name equals its key. The fields are filled once, when the class is first loaded, and
 * callers read them directly, often as MessageFormat patterns with a {0} argument. The private
 * constructor keeps the class from being instantiated.
 */
package com.velrator.software.installer.internal.wizard;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velrator.software.installer.internal.wizard.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match its key in the bundle exactly, including any spelling in the
	 * name, so renaming a field means renaming its key as well.
	 */
	public static String VelratorSoftwareViewerNameHeading;
	public static String VelratorSoftwareViewerDescriptionHeading;

	public static String SoftwareToInstallPageTitle;
	public static String SoftwareToInstallPageMessage;
	

	public static String ProductFeatureInstallerWizard_Title;
	public static String ProductFeatureInstallerWizardPage_Description;
	public static String ProductFeatureInstallerWizardPage_Title;

	public static String SoftwareFixingWizard_Title;
	public static String SoftwareInstallerWizardDialog_ApplyAndClose;
	public static String SoftwareFixingWizardPage_Title;
	public static String SoftwareFixingWizardPage_Description;
	public static String SoftwareFixingWizardPage_FailToApplyFixes;
	public static String SoftwareFixingWizardPage_FixCompleted;
	public static String SoftwareFixingWizardPage_FixCompletedMessage;
	public static String SoftwareFixingWizardPage_FixStatus;
	public static String SoftwareFixingWizardPage_GroupAvailableFixes;
	public static String SoftwareFixingWizardPage_Instruction;
	public static String SoftwareFixingWizardPage_Provider;
	
	public static String SofwareInstallerWizard_Title;
	public static String SofwareInstallerWizardPage_Title;
	public static String SofwareInstallerWizardPage_Description;
	public static String SoftwareInstallerWizardPage_FailToGetInstallerServices;
	public static String SoftwareInstallerWizardPage_Instruction;
	public static String SoftwareInstallerWizardPage_InstallationCompleted;
	public static String SoftwareInstallerWizardPage_InstallationFailed;
	public static String SoftwareInstallerWizardPage_InstallationStatus;
	public static String UpdateProjectManually;
	public static String ErrorInstallingSoftware;
	public static String ErrorProjectIsCloseOrNotExisted;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
