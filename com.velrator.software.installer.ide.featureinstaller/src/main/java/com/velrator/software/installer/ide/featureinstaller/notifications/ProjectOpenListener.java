package com.velrator.software.installer.ide.featureinstaller.notifications;

import com.velrator.software.installer.productfeatureinstaller.IProductFeature;
import com.velrator.software.installer.productfeatureinstaller.IProductFeatureInstallerService;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.mylyn.internal.commons.notifications.ui.NotificationsPlugin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This class provides functionality to notify a user that they have a missing feature. <br/>
 * There are two major code paths it goes through:
 * <ul>
 * <li>When a project is refreshed, check to see if that project has any missing features. <br/>
 * If it does, create a marker to indicate the problem
 * <li>When the listLoadedEvent is sent, <br/>
 * we scan all open projects in order to make sure that all projects have their missing feature marker created.
 * </ul>
 */
@Component(immediate = false, service = {IResourceChangeListener.class, EventHandler.class}, property = {
		"event.mask:Integer=" + (IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_REFRESH) ,
		"event.topics=" + IProductFeatureInstallerService.EVENT_TOPIC_LOAD_COMPLETE
})
@SuppressWarnings("restriction")
public class ProjectOpenListener implements IResourceChangeListener, EventHandler {

	// One worker thread serializes every access to knownProjects, which is a plain HashSet and
	// must only be touched from tasks submitted here.
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	// Names of projects already marked this session, so each project is marked and announced at
	// most once until it is closed.
	private Set<String> knownProjects = new HashSet<>();
	
	@Reference
	private IWorkspace workspace;
	
	@Reference
	private IWorkbench workbench;
	
	@Reference
	private IProductFeatureInstallerService installService;

	@Reference
	private ILog log;

	@Deactivate
	private void deactivate() {
		executor.shutdown();
	}
	
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Only PRE_CLOSE and PRE_REFRESH are subscribed, and both carry the project as the event
		// resource; other resources are ignored.
		if (event.getResource() instanceof IProject proj) {
			switch (event.getType()) {
			case IResourceChangeEvent.PRE_CLOSE:
				// Forgetting the project on close lets a later reopen check and notify again.
				executor.submit(() -> knownProjects.remove(proj.getName()));
				break;
			case IResourceChangeEvent.PRE_REFRESH:
				// The check waits for the refresh to end, so that it sees the project's files.
				executor.submit(() -> {
					workspace.run(monitor -> processProject(proj), null);
					return null;
				});
				break;
			}
		}
	}

	/**
	 * Checks a project for missing features, and creates a marker for it if it is missing features
	 * @param project - Project to check
	 */
	private void processProject(IProject project) {
		// The name is recorded only once the project is marked, so a project checked before the
		// feature lists were loaded is checked again by the scan that follows their loading.
		if (knownProjects.contains(project.getName()))
			return;
		
		if (project.isOpen()) {
			List<IProductFeature> features = installService.getMissingFeatures(project);
			// One ERROR feature makes the whole marker an error; otherwise it is a warning.
			boolean isError = features.stream().anyMatch(f -> f.getSeverity() == IProductFeature.SeverityType.ERROR);
			if (!features.isEmpty()) {
				knownProjects.add(project.getName());
				String missingFeatureNames = String.join(", ", features.stream().map(IProductFeature::getName).toList());
				// Message arguments: {0} is the project name, {1} the comma-joined feature names,
				// e.g. "A, B".
				String message = MessageFormat.format(NotificationMessages.ProjectOpenListener_Notification_Body, project.getName(), missingFeatureNames);
				try {
					IMarker marker = project.createMarker("com.velrator.softwareinstaller.ide.featureinstaller.missingFeatureMarker");
					marker.setAttribute(IMarker.SEVERITY, isError ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
					marker.setAttribute(IMarker.MESSAGE, message);
				} catch (CoreException e) {
					log.error(NotificationMessages.ProjectOpenListener_Error_Creating_Marker, e);
				}
				// Shown even when marker creation failed, so the user is still told.
				showInstallNotification(message);
			}
		}
	}

	/**
	 * Shows a popup located in the right corner of the workbench
	 * @param message - the message to display
	 */
	private void showInstallNotification(String message) {
		NotificationsPlugin.getDefault().getService().notify(List.of(
				new MissingFeatureNotification(NotificationMessages.ProjectOpenListener_Notification_Title, message)));
	}

	/**
	 * Goes through the list of all open projects and checks them for missing features
	 */
	private void scanAllProjects() {
		// Runs on the executor, so it shares the same dedupe set as refresh events and never
		// announces a project twice.
		for (IProject project : workspace.getRoot().getProjects()) {
			if (project.isOpen()) {
				processProject(project);
			}
		}
	}
	
	/**
	 * When the listLoadedEvent is sent off, we scan all open projects for missing features
	 */
	@Override
	public void handleEvent(Event event) {
		// The topic is checked again because the handler could be delivered other topics despite
		// its registration.
		if (IProductFeatureInstallerService.EVENT_TOPIC_LOAD_COMPLETE.equals(event.getTopic())) {
			executor.submit(this::scanAllProjects);
		}
	}
}
