/*
 * Shows the update candidates as a scrollable list of checkable rows and records which ones the
 * user chose. createControl builds a three-column grid with a Select All button and a separator.
 * populateData then queues one row per package on the UI thread: a checkbox, an image label, a
 * bold name with a wrapped description, and a separator. Checking a box sets that package's
 * install flag, and Finish is enabled while any flag is set. getPackagesForUpdate returns the
 * flagged packages. populateData needs createControl to have run first.
 */
package com.velrator.software.installer.internal.update;

import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.packages.IComponentPackage;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class UpdaterWizardPage extends WizardPage {

	private ScrolledComposite scrolledComposite;
	private Composite contentComposite;
	private List<IComponentPackage> updateablePackages;

	protected UpdaterWizardPage() {
		super("updaterwizardspage");
		setTitle("Updates Avalible");
		setDescription("Please select Packages to be updated");
	}

	public List<IComponentPackage> getPackagesForUpdate() {
		// Reads the current install flags, keeping the order of the array given to populateData.
		return updateablePackages.stream().filter(IComponentPackage::isInstall).collect(Collectors.toList());
	}

	@Override
	public void createControl(Composite parent) {

		scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		scrolledComposite.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		scrolledComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// The minimum size uses the current client width and natural height, so
				// descriptions wrap to the visible width and vertical scrolling takes over when
				// rows are taller than the view.
				scrolledComposite.setMinSize(
						contentComposite.computeSize(scrolledComposite.getClientArea().width, SWT.DEFAULT));
			}
		});

		contentComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.horizontalSpacing = 20;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		contentComposite.setLayout(gridLayout);

		var selectAllButton = new Button(contentComposite, SWT.PUSH);
		selectAllButton.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));

		selectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Checks every sibling button except itself, that is each row checkbox.
				// setSelection fires no event, so the selection is sent explicitly to run the
				// checkbox listener that sets the install flag and page completion.
				for (var child : selectAllButton.getParent().getChildren()) {
					if (!child.equals(selectAllButton) && child instanceof Button) {
						var btn = (Button) child;
						if (!btn.getSelection()) {
							btn.setSelection(true);
							btn.notifyListeners(SWT.Selection, new Event());
						}

					}
				}
			}
		});
		selectAllButton.setText("Select All");

		var layoutComposite = new Composite(contentComposite, SWT.NONE);
		// filler
		layoutComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		layoutComposite.setLayout(new GridLayout(1, false));

		var separator = new Label(contentComposite, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_IN);
		// Spanning all three columns puts the separator on its own row below the header.
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		scrolledComposite.setContent(contentComposite);
		setControl(scrolledComposite);
		// Finish stays disabled until a checkbox is selected.
		setPageComplete(false);

	}

	public void addPackage(IComponentPackage packageToAdd) {
		// Each package adds one control per column and then a full-width separator, so the rows
		// stay aligned in the three-column grid.
		var installCheckbox = new Button(contentComposite, SWT.CHECK);
		installCheckbox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		installCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				packageToAdd.setInstall(installCheckbox.getSelection());
				// Re-evaluated over the whole list so that clearing the last checked box disables
				// Finish again.
				setPageComplete(updateablePackages.stream().anyMatch(IComponentPackage::isInstall));
			}
		});

		var imageLabel = new Label(contentComposite, SWT.NONE);
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		var descriptionComposite = new Composite(contentComposite, SWT.NONE);
		descriptionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		descriptionComposite.setLayout(new GridLayout(1, false));

		var nameLabel = new Label(descriptionComposite, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		FontData fontData = nameLabel.getFont().getFontData()[0];
		// The bold font is a new system resource, so it is disposed together with the label below.
		Font font = new Font(getShell().getDisplay(), new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD));
		nameLabel.setFont(font);
		nameLabel.setText(packageToAdd.getDisplayName());
		nameLabel.addDisposeListener((DisposeEvent event) -> font.dispose());

		var descriptionLabel = new Label(descriptionComposite, SWT.WRAP);
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		descriptionLabel.setText(packageToAdd.getDescription());

		var separator = new Label(contentComposite, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_IN);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

	}

	public void populateData(IComponentPackage[] updateablePackages) {
		try {
			// The list is stored before rows are queued, so it is in place for
			// getPackagesForUpdate and the checkbox listeners; Arrays.asList gives a fixed-size
			// view backed by the array.
			this.updateablePackages = Arrays.asList(updateablePackages);

			// Rows are created later on the UI thread, after the current event finishes.
			getShell().getDisplay().asyncExec(() -> {
				for (var packageToAdd : updateablePackages) {
					addPackage(packageToAdd);
				}

				// The scrolled minimum size is refreshed for the new rows, as on a resize.
				contentComposite.layout();
				scrolledComposite.setMinSize(
						contentComposite.computeSize(scrolledComposite.getClientArea().width, SWT.DEFAULT));
			});
		} catch (Exception e) {
			VelratorSoftwarePlugin.logException("Error populating update page", e);
		}
	}

}
