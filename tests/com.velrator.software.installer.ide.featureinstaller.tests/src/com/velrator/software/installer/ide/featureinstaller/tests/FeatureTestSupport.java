/*
 * Helpers for tests that run off the UI thread. Reload restarts the service component through
 * Service Component Runtime and blocks until a load-complete event arrives. Project creation
 * writes files before the project exists, as an import does. The ui helper runs work on the UI
 * thread and hands back its result or exception. waitFor polls a condition for about thirty
 * seconds, and window finds an open JFace window by its class name through the shells' data.
 */
package com.velrator.software.installer.ide.featureinstaller.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import com.velrator.software.installer.ide.featureinstaller.FeatureInstallerService;
import com.velrator.software.installer.productfeatureinstaller.IProductFeatureInstallerService;

/**
 * Helpers of the feature installer tests, which run off the UI thread: projects, windows, and
 * reloading the feature lists by restarting the service's component.
 */
final class FeatureTestSupport {

	private FeatureTestSupport() {
	}

	static BundleContext context() {
		// Context of this test bundle, from which every service lookup and event handler
		// registration is made.
		return FrameworkUtil.getBundle(FeatureTestSupport.class).getBundleContext();
	}

	static <T> T service(Class<T> type) {
		// Reads the current registration, so after a component restart it returns the new
		// instance.
		return context().getService(context().getServiceReference(type));
	}

	/**
	 * Restarts the component of FeatureInstallerService and waits until it has loaded the lists.
	 */
	static IProductFeatureInstallerService reload() throws Exception {
		// The handler is registered before the restart so that a load finishing quickly cannot
		// send its event unseen.
		CountDownLatch loaded = new CountDownLatch(1);
		var registration = context().registerService(EventHandler.class, event -> loaded.countDown(),
				new java.util.Hashtable<>(
						Map.of(EventConstants.EVENT_TOPIC, IProductFeatureInstallerService.EVENT_TOPIC_LOAD_COMPLETE)));
		try {
			ServiceComponentRuntime runtime = service(ServiceComponentRuntime.class);
			ComponentDescriptionDTO description = runtime.getComponentDescriptionDTO(
					FrameworkUtil.getBundle(FeatureInstallerService.class), FeatureInstallerService.class.getName());
			// getValue waits on each returned promise, so the component is fully disabled before
			// it is enabled again.
			runtime.disableComponent(description).getValue();
			runtime.enableComponent(description).getValue();
			IProductFeatureInstallerService installer = service(IProductFeatureInstallerService.class);
			// 30 seconds; a load that never completes fails the test instead of hanging.
			if (!loaded.await(30, TimeUnit.SECONDS)) {
				fail("The feature lists did not load");
			}
			return installer;
		} finally {
			registration.unregister();
		}
	}

	/**
	 * Creates the project's files on disk first, then the project, as an import does.
	 */
	static IProject createProject(String name, Map<String, String> files) throws Exception {
		Path location = ResourcesPlugin.getWorkspace().getRoot().getLocation().toPath().resolve(name);
		for (var file : files.entrySet()) {
			// With an empty map no directory is made here and project.create makes it instead.
			Files.createDirectories(location);
			Files.writeString(location.resolve(file.getKey()), file.getValue());
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// A .project written among the files stays in place and gives the project its natures.
		project.create(null);
		project.open(null);
		return project;
	}

	static <T> T ui(Callable<T> call) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		// syncExec blocks the caller until the call ends; a thrown exception is carried back and
		// rethrown wrapped on the calling thread.
		Display.getDefault().syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw new IllegalStateException(failure.get());
		}
		return result.get();
	}

	static <T> T waitFor(Supplier<T> condition, String what) throws InterruptedException {
		// 300 polls 100 ms apart make about 30 seconds; a null value means not yet.
		for (int i = 0; i < 300; i++) {
			T value = condition.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		// fail always throws; the return only satisfies the type.
		return fail("Timed out waiting for " + what);
	}

	/**
	 * @return the data of the open shell whose data's class has the given simple name, or null
	 */
	static Object window(String simpleClassName) {
		return ui(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				// A JFace window stores itself as its shell's data, so the shell's data class
				// names the window type.
				if (!shell.isDisposed() && shell.getData() != null
						&& shell.getData().getClass().getSimpleName().equals(simpleClassName)) {
					return shell.getData();
				}
			}
			return null;
		});
	}
}
