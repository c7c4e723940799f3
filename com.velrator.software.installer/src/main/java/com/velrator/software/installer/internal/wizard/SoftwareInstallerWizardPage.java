/*
 * Lists the software that is missing for a project and installs it. The constructor looks up every
 * ISoftwareInstallerDelegateFactory service in the OSGi registry, keeps those applicable to the
 * project, and creates one delegate from each. createControl fills a name and version table from
 * the software each delegate reports. performFinish then runs installSoftware inside the
 * container's forked, cancelable operation and shows the merged status in a dialog and the log.
 */
package com.velrator.software.installer.internal.wizard;

import com.velrator.software.installer.delegate.IDelegatedSoftwareInfo;
import com.velrator.software.installer.delegate.ISoftwareInstallerDelegate;
import com.velrator.software.installer.delegate.ISoftwareInstallerDelegateFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public class SoftwareInstallerWizardPage extends WizardPage {

	private IProject project;
	
	/**
	 * Starts as an empty list, so a failed service lookup leaves the page with an empty table and
	 * nothing to install. After a successful lookup it holds the unmodifiable list from
	 * Stream.toList().
	 */
	private List<ISoftwareInstallerDelegate> delegates;

	protected SoftwareInstallerWizardPage(IProject project) {
		super(Messages.SofwareInstallerWizard_Title);
		delegates = new ArrayList<>();

		setTitle(Messages.SofwareInstallerWizardPage_Title);
		setDescription(Messages.SofwareInstallerWizardPage_Description);
		this.project = project;
		// computeInstallCache reads the project field, so it runs only after the assignment above.
		computeInstallCache();
	}

	private void computeInstallCache() {
		BundleContext bundelContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
		try {
			// A null filter matches every registered service of the factory class. Factories are
			// dropped before create is called when isApplicable returns false.
			delegates = 
					bundelContext.getServiceReferences(ISoftwareInstallerDelegateFactory.class, null)
					.stream()
					.map(bundelContext::getService)
					.filter(f -> f.isApplicable(project))
					.map(f -> f.create(project))
					.toList();
		} catch (IllegalStateException | InvalidSyntaxException e) {
			// On failure the error is only logged, and delegates keeps its earlier empty list.
			ILog.of(this.getClass()).error(Messages.SoftwareInstallerWizardPage_FailToGetInstallerServices, e);
		}
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		
		Label label = new Label(container, SWT.NONE);
		label.setText("Software missing:");
		
		Table table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] columns = new String[] {"Software", "Version"};
		for (String col : columns){
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(col);
			column.setWidth(200);
		}

		// Rows follow the order of the delegates and then each delegate's own list.
		// installSoftware asks the delegates again instead of reading these rows.
		for (IDelegatedSoftwareInfo installInfo : delegates.stream().flatMap(d -> d.getApplicableSoftware().stream()).toList()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, installInfo.getName());
			item.setText(1, installInfo.getVersion());
		}
		
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label instructionLable =  new Label(container, SWT.NONE);
		instructionLable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		instructionLable.setText(Messages.SoftwareInstallerWizardPage_Instruction);
		
		// The page is always complete, so Finish is enabled even when the table is empty.
		setPageComplete(true);
		setControl(container);
	}

	public boolean performFinish() {
		MultiStatus status = new MultiStatus(this.getClass(), IStatus.OK, Messages.SoftwareInstallerWizardPage_InstallationStatus);
		try {
			getContainer().run(true, true, monitor -> {
				status.merge(installSoftware(monitor));
			});
		} catch (InvocationTargetException | InterruptedException e) {
			status.add(Status.error(Messages.ErrorInstallingSoftware, e));
		}
		
		// Any merged child above OK severity, whether INFO, WARNING or ERROR, shows the error
		// dialog and logs the full status.
		if (!status.isOK()) {
			MessageDialog.openError(getShell(), 
					Messages.SoftwareInstallerWizardPage_InstallationFailed,
					"Please try to install software manually.");
			ILog.of(this.getClass()).error(Messages.SoftwareInstallerWizardPage_InstallationFailed,
										   new CoreException(status));
		} else {
			MessageDialog.open(MessageDialog.INFORMATION, getShell(), 
					Messages.SoftwareInstallerWizardPage_InstallationCompleted,
					"The installation is completed! Re-build the project for it to take effect.", 1);
		}
		
		// The result is true whether or not installation failed, so the wizard closes in both
		// cases.
		return true;
	}
	
	private MultiStatus installSoftware(IProgressMonitor monitor) {
		MultiStatus finalstatus = new MultiStatus(this.getClass(), 
				IStatus.OK, Messages.SoftwareInstallerWizardPage_InstallationCompleted);
		monitor.beginTask("Installing software...", IProgressMonitor.UNKNOWN);
		// Each delegate gets one tick. With 4 delegates, each one's work covers a quarter of the
		// bar, and split throws OperationCanceledException once the user cancels.
		SubMonitor loopMonitor = SubMonitor.convert(monitor, delegates.size());
		for (ISoftwareInstallerDelegate delegate : delegates) {
			SubMonitor delegateMonitor = loopMonitor.split(1);
			List<IDelegatedSoftwareInfo> swToInstall = delegate.getApplicableSoftware();
			// A delegate with nothing to install is skipped, but its tick is already used by
			// split, so progress still advances.
			if (!swToInstall.isEmpty()) {
				finalstatus.merge(delegate.installSoftware(swToInstall, delegateMonitor));
			}
		}
		monitor.done();
		return finalstatus;			
	}

}
