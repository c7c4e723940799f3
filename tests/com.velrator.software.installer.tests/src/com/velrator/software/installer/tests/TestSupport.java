/*
 * Shared helpers for the tests. Some build files, zip and tar.xz archives and SHA-512 digests. One
 * serves text over a local HttpServer, and one creates workspace projects from files already on
 * disk. The rest run work on the SWT display thread and find the workbench's open windows and
 * their controls. ui is the bridge: the widget helpers must run inside it, and waitFor polls
 * through it.
 */
package com.velrator.software.installer.tests;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.FrameworkUtil;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Helpers of the tests: files and archives, OSGi services, a local web server, projects and the
 * windows that the workbench opens. The tests run off the UI thread.
 */
final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Takes the first reference the registry gives for the type and returns its service.
	 */
	static <T> T service(Class<T> type) {
		var context = FrameworkUtil.getBundle(TestSupport.class).getBundleContext();
		return context.getService(context.getServiceReference(type));
	}

	/**
	 * Writes the text in UTF-8 and returns the same path, so a call can feed straight into a load.
	 */
	static Path write(Path file, String text) throws IOException {
		return Files.writeString(file, text);
	}

	/**
	 * Entries are written in the map's iteration order, each as UTF-8 text.
	 */
	static Path zip(Path file, Map<String, String> entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
			for (var entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	static Path tarXz(Path file, Map<String, String> entries) throws IOException {
		// Closing the tar stream also closes the XZ stream wrapped inside it, which finishes the
		// compressed data.
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(
				new XZOutputStream(Files.newOutputStream(file), new LZMA2Options()))) {
			for (var entry : entries.entrySet()) {
				byte[] content = entry.getValue().getBytes(StandardCharsets.UTF_8);
				TarArchiveEntry tarEntry = new TarArchiveEntry(entry.getKey());
				// The tar header holds the entry size, so it is set from the encoded bytes before
				// the entry is put.
				tarEntry.setSize(content.length);
				out.putArchiveEntry(tarEntry);
				out.write(content);
				out.closeArchiveEntry();
			}
		}
		return file;
	}

	static String sha512(Path file) throws Exception {
		// Reads the whole file into memory and gives the digest as lowercase hex.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file)));
	}

	/**
	 * Serves the given text at each path on localhost until the server is stopped.
	 */
	static HttpServer serve(int port, Map<String, String> files) throws IOException {
		// A backlog of 0 lets the system choose the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// A context matches every request path that starts with its path, and each one answers 200
		// with the exact body length.
		files.forEach((path, text) -> server.createContext(path, exchange -> {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}));
		server.start();
		return server;
	}

	/**
	 * Creates the project's files on disk first, then the project, as an import does: opening it
	 * refreshes it from disk.
	 */
	static IProject createProject(String name, Map<String, String> files) throws Exception {
		Path location = ResourcesPlugin.getWorkspace().getRoot().getLocation().toPath().resolve(name);
		for (var file : files.entrySet()) {
			// Parent folders are created so keys holding nested paths work.
			Files.createDirectories(location.resolve(file.getKey()).getParent());
			Files.writeString(location.resolve(file.getKey()), file.getValue());
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		return project;
	}

	/**
	 * Runs the call on the display thread and blocks until it is done. An exception there is
	 * caught and rethrown on the caller's thread wrapped in IllegalStateException, and a null
	 * result is passed through.
	 */
	static <T> T ui(Callable<T> call) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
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

	/**
	 * Polls up to 300 times, 100 ms apart, so for about 30 seconds. Both null and Boolean.FALSE
	 * count as not ready. fail throws, and its generic return type only lets the method compile.
	 */
	static <T> T waitFor(Supplier<T> condition, String what) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			T value = ui(condition::get);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		return fail("Timed out waiting for " + what);
	}

	/**
	 * Walks the tree depth first, adding the root before its children. It must run on the display
	 * thread.
	 */
	static <T extends Control> List<T> controls(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(controls(child, type));
			}
		}
		return found;
	}

	/**
	 * @return the open window of the given type, or null
	 */
	static <T extends Window> T window(Class<T> type) {
		// JFace stores each Window as its shell's data, so the first open shell whose data has the
		// type gives the window.
		for (Shell shell : Display.getDefault().getShells()) {
			if (!shell.isDisposed() && type.isInstance(shell.getData())) {
				return type.cast(shell.getData());
			}
		}
		return null;
	}
}
