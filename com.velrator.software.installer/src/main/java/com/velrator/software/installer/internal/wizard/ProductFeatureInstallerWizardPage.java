package com.velrator.software.installer.internal.wizard;

import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.productfeatureinstaller.IProductFeature;
import com.velrator.software.installer.productfeatureinstaller.IProductFeatureGroup;
import com.velrator.software.installer.productfeatureinstaller.IProductFeatureInstallerService;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ServiceCaller;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class ProductFeatureInstallerWizardPage extends WizardPage {

	private final String productName;
	private CheckboxTreeViewer treeViewer;
	/**
	 * Looks up the installer service from this class's bundle on each call, and runs the given
	 * consumer only when a service is found.
	 */
	private ServiceCaller<IProductFeatureInstallerService> installerServiceCaller = new ServiceCaller<>(getClass(),
			IProductFeatureInstallerService.class);
	private Composite contentComposite;

	public ProductFeatureInstallerWizardPage(String productName) {
		super("productFeatureInstallerWizardPage"); //$NON-NLS-1$
		this.productName = productName;
		setTitle(MessageFormat.format(Messages.ProductFeatureInstallerWizardPage_Title, productName));
		setDescription(MessageFormat.format(Messages.ProductFeatureInstallerWizardPage_Description, productName));
	}

	@Override
	public void createControl(Composite parent) {
		contentComposite = new Composite(parent, SWT.NONE);
		contentComposite.setLayout(new FillLayout());
		treeViewer = new CheckboxTreeViewer(contentComposite);
		treeViewer.setContentProvider(new ITreeContentProvider() {

			// Caches the group-to-feature-list map so that getChildren can resolve a group's
			// features without receiving the input.
			private Map<?, ?> input;

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				if (newInput instanceof Map<?,?> inputMap) {
					input = inputMap;
				} else {
					input = null;
				}
			}

			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof Map<?,?> inputMap) {
					// The top-level rows are the map's keys, which are the feature groups.
					return inputMap.keySet().toArray();
				}
				return null;
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if (input != null && parentElement instanceof IProductFeatureGroup group) {
					 Object children = input.get(group);
					 if(children instanceof Collection<?> collection) {
						 return collection.toArray();
					 }
				}
				return null;
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				// Only groups can expand, and features are always leaves.
				return element instanceof IProductFeatureGroup;
			}
		});
		treeViewer.setLabelProvider(LabelProvider
				.createTextProvider(e -> {
					if (e instanceof IProductFeatureGroup group) {
						return group.getName();
					} else if (e instanceof IProductFeature feature) {
						return feature.getName();
					}
					return "";
				}));

		// Selection changes and check changes both set page completion.
		treeViewer.addSelectionChangedListener(s -> {
			// Both listeners recompute completion, so Finish is enabled as soon as one group or
			// feature is checked.
			setPageComplete(treeViewer.getCheckedElements().length > 0);
		});

		treeViewer.addCheckStateListener(e -> {
			//Refresh to re-evaluate grey state of parent element
			if (treeViewer.getContentProvider() instanceof ITreeContentProvider treeProvider) {
				// Checking or unchecking a group applies that state to all of its features; a
				// feature has no children, so this step does nothing for it.
				Object[] children  = treeProvider.getChildren(e.getElement());
				if(children != null) {
					for (Object child: children) {
						treeViewer.setChecked(child, e.getChecked());
					}
				}
			}
			// The refresh makes the check state provider recompute each group's checked and grayed
			// state from its features.
			treeViewer.refresh();
			setPageComplete(treeViewer.getCheckedElements().length > 0);
		});
		
		treeViewer.setCheckStateProvider(new ICheckStateProvider() {
			
			@Override
			public boolean isGrayed(Object element) {
				// A group is grayed unless all its features are checked. For example, 1 of 3
				// checked gives grayed and checked (isChecked finds one), and 0 of 3 gives grayed
				// and unchecked.
				if (treeViewer.getContentProvider() instanceof ITreeContentProvider treeProvider) {
					Object[] children  = treeProvider.getChildren(element);
					if(children != null) {
						boolean allChecked = true;
						for (Object child: children) {
							allChecked &= treeViewer.getChecked(child);
						}
						return !allChecked;
					}
				}
				return false;
			}
			
			@Override
			public boolean isChecked(Object element) {
				if (treeViewer.getContentProvider() instanceof ITreeContentProvider treeProvider) {
					Object[] children  = treeProvider.getChildren(element);
					if(children != null) {
						boolean anyChecked = false;
						for (Object child: children) {
							anyChecked |= treeViewer.getChecked(child);
						}
						return anyChecked;
					}	
				}
				// Leaves keep whatever check state the widget holds.
				return treeViewer.getChecked(element);
			}
		});

		treeViewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Groups are ordered by getIndex; any other pair, such as two features, falls back
				// to the default label-based sort.
				if (e1 instanceof IProductFeatureGroup fg1 && e2 instanceof IProductFeatureGroup fg2) {
					return Integer.compare(fg1.getIndex(), fg2.getIndex());
				}
				return super.compare(viewer, e1, e2);
			}
		});

		setControl(contentComposite);
		setPageComplete(false);
	}

	public void populateData() {
		try {
			// The runnable is forked off the UI thread and can be cancelled, so every widget
			// update inside it goes through asyncExec.
			getContainer().run(true, true, progressMonitor -> {
				installerServiceCaller.call(s -> {
					if (!s.getLoadStatus().isOK()) {
						getShell().getDisplay().asyncExec(() -> {
							setErrorMessage(s.getLoadStatus().getMessage());
						});
					} else {
						// Collectors.toMap throws IllegalStateException if two groups share an id.
						Map<String, IProductFeatureGroup> groups = s.getGroups().stream()
								.collect(Collectors.toMap(IProductFeatureGroup::getId, Function.identity()));
						Map<IProductFeatureGroup, List<IProductFeature>> featureMap = s.getMissingFeatures(false)
								.stream()
								.collect(Collectors.groupingBy(f -> groups.get(f.getGroupId())));
						getShell().getDisplay().asyncExec(() -> {
							treeViewer.setInput(featureMap);
							treeViewer.expandAll();
						});
					}
				});
			});
		} catch (InvocationTargetException | InterruptedException e1) {
			// On failure the error is only logged, and the tree keeps no input.
			VelratorSoftwarePlugin.logException(MessageFormat.format("Error loading {0} feature information", productName),
					e1);
		}
	}

	public boolean performFinish() {
		List<IProductFeature> selectedFeatures = new ArrayList<>();
		// Checked groups are skipped, so only IProductFeature elements reach the service.
		for (var ele : treeViewer.getCheckedElements()) {
			if (ele instanceof IProductFeature feature) {
				selectedFeatures.add(feature);
			}
		}
		// With nothing checked this returns false and the wizard stays open.
		if (!selectedFeatures.isEmpty()) {
			try {
				getContainer().run(true, true, progressMonitor -> {
					installerServiceCaller.call(s -> {
						s.openInstallWizard(getShell(), selectedFeatures);
					});
				});
				// Reached only when the runnable finishes without an exception.
				return true;
			} catch (InvocationTargetException | InterruptedException e1) {
				VelratorSoftwarePlugin.logException(
						MessageFormat.format("Error loading {0} feature information", productName), e1);
			}
		}
		return false;
	}
}
