/*
 * Shows the fixes each fix delegate offers for a project and applies the ones the user picks. The
 * constructor asks the manager for fix delegate factories, creates one delegate per factory, and
 * stores that delegate's fixes in a set sorted by summary. It also keeps the factory so the
 * provider name can be looked up later. createControl draws one radio button and summary label per
 * fix, grouped by provider, and the selection listener keeps at most one chosen fix per delegate
 * in selectedFixes. performFinish runs applyFix for each chosen fix in the container's forked,
 * cancelable operation and reports the merged status in a dialog and the log.
 */
package com.velrator.software.installer.internal.wizard;

import com.velrator.software.installer.delegate.IDelegatedFixInfo;
import com.velrator.software.installer.delegate.ISoftwareFixDelegate;
import com.velrator.software.installer.delegate.ISoftwareFixDelegateFactory;
import com.velrator.software.installer.internal.VelratorSoftwareInstallerManager;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class SoftwareFixingWizardPage extends WizardPage {
	
	private IProject project;
	/* Underlying cache of fixes, sorted by summary */
	private Map<ISoftwareFixDelegate, SortedSet<IDelegatedFixInfo>> fixCache;
	/* Selected fixes */
	private Map<ISoftwareFixDelegate, IDelegatedFixInfo> selectedFixes;
	/* Buttons groups for selecting fixes */
	private Map<ISoftwareFixDelegate, List<Button>> buttons;
	/* Cache of factories, used for obtaining provider name */
	private Map<ISoftwareFixDelegate, ISoftwareFixDelegateFactory> factoriesCache;

	/**
	 * The project must be assigned before computeFixCache runs, because that method reads the
	 * field, not the parameter.
	 */
	protected SoftwareFixingWizardPage(IProject project) {
		super(Messages.SoftwareFixingWizard_Title);
		fixCache = new HashMap<>();
		selectedFixes = new HashMap<>();
		buttons = new HashMap<>();
		factoriesCache = new HashMap<>();

		setTitle(Messages.SoftwareFixingWizardPage_Title);
		setDescription(MessageFormat.format(Messages.SoftwareFixingWizardPage_Description, project.getName()));
		this.project = project;
		computeFixCache();
	}

	private void computeFixCache() {
		Comparator<IDelegatedFixInfo> sortBySummary = Comparator.comparing(IDelegatedFixInfo::getSummary);
		List<ISoftwareFixDelegateFactory> factories = VelratorSoftwareInstallerManager.getDefault()
				.getFixDelegateFactories(project);
		for (ISoftwareFixDelegateFactory factory : factories) {
			ISoftwareFixDelegate delegate = factory.create(project);
			factoriesCache.put(delegate, factory);
			// A TreeSet treats fixes whose summaries compare equal as duplicates, so within one
			// delegate only the first fix with a given summary is kept.
			fixCache.computeIfAbsent(delegate, k -> new TreeSet<>(sortBySummary)).addAll(delegate.getFixes());
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		// With no fix delegates the page shows only the instruction text, and selectedFixes stays
		// empty.
		if (!fixCache.isEmpty()) {
			Group group = new Group(container, SWT.NONE);
			group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.verticalSpacing = 0;
			group.setLayout(gridLayout);
			group.setText(Messages.SoftwareFixingWizardPage_GroupAvailableFixes);

			// HashMap iteration gives the provider groups no fixed order, while the fixes inside
			// each group follow summary order.
			for (Entry<ISoftwareFixDelegate, SortedSet<IDelegatedFixInfo>> entry : fixCache.entrySet()) {

				Composite comp = new Composite(group, SWT.NONE);
				// Two columns hold the radio button and its summary label, and the provider label
				// spans both columns.
				comp.setLayout(new GridLayout(2, false));

				String providerName = VelratorSoftwareInstallerManager.getDefault()
						.getProviderName(factoriesCache.get(entry.getKey()));
				Label name = new Label(comp, SWT.NONE);
				name.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
				name.setText(MessageFormat.format(Messages.SoftwareFixingWizardPage_Provider, providerName));

				for (IDelegatedFixInfo fix : entry.getValue()) {
					Button button = new Button(comp, SWT.RADIO);
					button.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
					// The fix is stored on the button so the shared selection logic can recover it
					// from the event widget.
					button.setData(fix);
					Label summary = new Label(comp, SWT.NONE);
					summary.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
					summary.setText(String.join(System.lineSeparator(), fix.getSummary()));
					// Clicking the summary text toggles the radio button as if the button itself
					// had been clicked.
					addMouseUpSelector(summary, button);
					button.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							IDelegatedFixInfo selectedFix = (IDelegatedFixInfo) e.widget.getData();
							ISoftwareFixDelegate fixDelegate = getFixDelegate(selectedFix);
							// Trace: if the label of fix A is clicked while nothing is chosen, A
							// is stored and its siblings are cleared. If the label is clicked
							// again, the stored value equals A, so the button is cleared and the
							// entry removed, which lets the user undo a choice.
							if (!selectedFix.equals(selectedFixes.get(fixDelegate))) {
								deselectOthers(buttons.get(fixDelegate), (Button) e.widget);
								selectedFixes.put(fixDelegate, selectedFix);
							} else {
								((Button) e.widget).setSelection(false);
								selectedFixes.remove(fixDelegate, selectedFix);
							}
							setPageComplete(isPageComplete());
						}
					}); 
					// The buttons are kept per delegate so deselectOthers only touches buttons of
					// the same provider.
					buttons.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(button);
				}
			}
		} else {
			Label instruction = new Label(container, SWT.NONE);
			instruction.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
			instruction.setText(Messages.SoftwareFixingWizardPage_Instruction);
		}
		setControl(container);
	}

	private void addMouseUpSelector(Control source, Button receiver) {
		source.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				setSelectionAndNotify(receiver, !receiver.getSelection());
			}
		});
	}
	
	/**
	 * In SWT, setSelection sends no selection event, so notifyListeners is needed to make the
	 * listener update selectedFixes.
	 */
	private void setSelectionAndNotify(Button button, boolean selected) {
		button.setSelection(selected);
		button.notifyListeners(SWT.Selection, new Event());
	}

	private void deselectOthers(List<Button> allButtons, Button selected) {
		// Buttons are compared by identity, and every other button in the list is cleared.
		allButtons.stream().filter(b -> b != selected).forEach(b -> b.setSelection(false));
	}

	public boolean performFinish() {
		MultiStatus status = new MultiStatus(this.getClass(), IStatus.OK,
				Messages.SoftwareFixingWizardPage_FixStatus);
		try {
			// The runnable runs on a forked thread and reads selectedFixes, so no selection can
			// change while it runs. With nothing selected, the loop does nothing and the status
			// stays OK.
			getContainer().run(true, true, monitor -> {
				for (Entry<ISoftwareFixDelegate, IDelegatedFixInfo> entry : selectedFixes.entrySet()) {
					status.merge(entry.getKey().applyFix(selectedFixes.get(entry.getKey()), monitor));
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			status.add(Status.error(Messages.SoftwareFixingWizardPage_FailToApplyFixes, e));
		}
		
		// isOK is true only for OK severity, so a child reporting INFO or WARNING also leads to
		// the error dialog.
		if (status.isOK()) {
			MessageDialog.open(MessageDialog.INFORMATION, getShell(), Messages.SoftwareFixingWizardPage_FixCompleted,
					Messages.SoftwareFixingWizardPage_FixCompletedMessage, 1);
		} else {
			MessageDialog.openError(getShell(), Messages.SoftwareFixingWizardPage_FailToApplyFixes,
					Messages.UpdateProjectManually);
			ILog.of(this.getClass()).error(Messages.SoftwareFixingWizardPage_FailToApplyFixes,
					new CoreException(status));
		}
		
		// Returns true even after a failure, so the wizard closes either way.
		return true;
	}
	
	/**
	 * Scans every delegate's set in turn and returns null when no set holds this exact fix object.
	 */
	private ISoftwareFixDelegate getFixDelegate(IDelegatedFixInfo fix) {
		for (Entry<ISoftwareFixDelegate, SortedSet<IDelegatedFixInfo>> entry : fixCache.entrySet()) {
			// Matched by identity, not by the summary comparator of each set, so a fix whose summary
			// equals one of another delegate is still matched to its own delegate.
			if (entry.getValue().stream().anyMatch(f -> f == fix)) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	@Override
	public boolean isPageComplete() {
		// ignore this if page is not currently shown - in case of finish being called
		if (getContainer().getCurrentPage() != this) {
			return true;
		}
		// While this page is shown, Finish is enabled only once at least one fix is selected.
		return !selectedFixes.isEmpty();
	}

}
