/*
 * Watches project refreshes and deletions in the workspace. For each project seen for the first
 * time, it asks every registered installer delegate factory whether the project needs software
 * that is missing, and if any does, it shows a popup that opens the installer wizard.
 * resourceChanged only hands work to a single-thread executor, so knownProjects is read and
 * written by that one thread and project checks run one after another. A name stays in
 * knownProjects until a pre-delete event removes it, so a later project with the same name is
 * checked again.
 */
package com.velrator.software.installer.handlers;

import com.velrator.software.installer.delegate.ISoftwareInstallerDelegate;
import com.velrator.software.installer.delegate.ISoftwareInstallerDelegateFactory;
import com.velrator.software.installer.internal.popup.MissingSoftwareNotificationPopup;
import com.velrator.software.installer.internal.wizard.Messages;
import com.velrator.software.installer.internal.wizard.SoftwareInstallerWizard;
import com.velrator.software.installer.internal.wizard.SoftwareInstallerWizardDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * The event.mask property limits delivery to pre-refresh and pre-delete events; immediate=false
 * delays creating the component until the listener is first needed.
 */
@Component(service=IResourceChangeListener.class, property="event.mask:Integer=" + (IResourceChangeEvent.PRE_REFRESH | IResourceChangeEvent.PRE_DELETE), immediate=false)
public class ProjectImportListener implements IResourceChangeListener{

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        // Events whose resource is not a project, including a null resource, are ignored.
        if(!(event.getResource() instanceof IProject proj)) {
            return;
        }
        if(IResourceChangeEvent.PRE_DELETE == event.getType()) {
            executor.submit(()->knownProjects.remove(proj.getName()));
        }else if(IResourceChangeEvent.PRE_REFRESH == event.getType()) {       
            executor.submit(()-> processProject(proj));
        }       
    }
    
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Set<String> knownProjects = new HashSet<>();

    @Deactivate
    private void deactivate() {
        // Stops accepting new tasks; checks already queued still run.
        executor.shutdown();
    }
    
    private void processProject(IProject project) {
        if(knownProjects.contains(project.getName())) {
            return;
        }
        // The name is recorded before the open check, so a project that is closed on its first
        // refresh is not checked again on later refreshes until it is deleted.
        knownProjects.add(project.getName());
        if(!project.isOpen()) {
            return;
        }
        try {
            // The check runs inside a workspace operation, so resource change notifications raised
            // meanwhile are deferred until it finishes; a failure is logged rather than thrown to
            // the executor.
            ResourcesPlugin.getWorkspace().run((monitor)->installSoftware(project),null);
        } catch (CoreException e) {
            ILog.get().error("Fail to run project check", e);
        }
    }
    
    private void installSoftware(IProject project) {
        List<ISoftwareInstallerDelegate> delegates = new ArrayList<>();
        
        BundleContext bundelContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        try {
            ServiceReference<?>[] refs = bundelContext.getServiceReferences(ISoftwareInstallerDelegateFactory.class.getName(), null);
            // null when no factory service is registered
            if(refs == null) {
                return;
            }
            // Each factory decides applicability on its own. A delegate is kept only if it reports
            // at least one applicable software item, and the list is used only to decide whether
            // to notify.
            for(ServiceReference<?> ref: refs) {
                ISoftwareInstallerDelegateFactory delegateFactory = (ISoftwareInstallerDelegateFactory) bundelContext.getService(ref);
                if(delegateFactory.isApplicable(project)) {
                    ISoftwareInstallerDelegate delegate = delegateFactory.create(project);
                    if(!delegate.getApplicableSoftware().isEmpty()) {
                        delegates.add(delegate);
                    }
                }
            }   
            
            if(!delegates.isEmpty()) {
                // Widgets must be created on the UI thread, so the popup is queued with asyncExec
                // instead of being built on the executor thread.
                Display.getDefault().asyncExec(()->{
                    MissingSoftwareNotificationPopup popup = new MissingSoftwareNotificationPopup(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Missing Software", MessageFormat.format("Imported project {0} requires software that is not currently installed", project.getName())) {

						@Override
						public void performInstall() {
							// The user may act on the popup after the project has been closed or
							// removed, so its state is checked again before the wizard opens.
							if (!project.isOpen()) {
								IStatus status = Status.error(
										MessageFormat.format(Messages.ErrorProjectIsCloseOrNotExisted, project.getName()));
								ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null, null,
										status);
								return;
							}

							WizardDialog installDialog = new SoftwareInstallerWizardDialog(
									PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									new SoftwareInstallerWizard(project));
							installDialog.setHelpAvailable(false);
				            installDialog.setMinimumPageSize(700, 400);
							installDialog.open();
						}
						
					};
					popup.open();
                });
            }
            
        }catch(IllegalStateException | InvalidSyntaxException e) {
            ILog.of(getClass()).error("Fail to get installer services", e);
        }
        
    }
    
    
}
