/*
 * Fake delegates for the installer tests. The install factory reads name=version lines from a
 * project file, and its delegate adds whatever it is asked to install to a shared list. The fix
 * factory offers two fixed fixes and adds each applied fix to another shared list. The tests
 * assert on these static lists, which are never cleared.
 */
package com.velrator.software.installer.tests;

import com.velrator.software.installer.delegate.IDelegatedFixInfo;
import com.velrator.software.installer.delegate.IDelegatedSoftwareInfo;
import com.velrator.software.installer.delegate.ISoftwareFixDelegate;
import com.velrator.software.installer.delegate.ISoftwareFixDelegateFactory;
import com.velrator.software.installer.delegate.ISoftwareInstallerDelegate;
import com.velrator.software.installer.delegate.ISoftwareInstallerDelegateFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The tests' callers of the installer API: software listed in a project file as name=version
 * lines, and fixes that change the version of software A.
 */
final class TestSoftware {

	/**
	 * The record components are named like getters, so their accessors implement the interface's
	 * methods directly.
	 */
	record Software(String getName, String getVersion) implements IDelegatedSoftwareInfo {
	}

	record Fix(String getSummary, List<IDelegatedSoftwareInfo> getSoftware) implements IDelegatedFixInfo {
	}

	/**
	 * Written by delegate calls and read by the test thread; the copy-on-write list lets these
	 * threads share it without locking.
	 */
	static final List<IDelegatedSoftwareInfo> installed = new CopyOnWriteArrayList<>();
	static final List<IDelegatedFixInfo> applied = new CopyOnWriteArrayList<>();

	private TestSoftware() {
	}

	/**
	 * Applies to the projects that hold its file, and offers the software listed there.
	 */
	static class Factory implements ISoftwareInstallerDelegateFactory {
		private final String file;

		Factory(String file) {
			this.file = file;
		}

		@Override
		public List<IDelegatedSoftwareInfo> getAvailableSoftware(IProgressMonitor monitor) {
			// Software is offered only through the delegate that create returns, never through
			// this method.
			return List.of();
		}

		@Override
		public boolean isApplicable(IProject project) {
			// A project qualifies only if it holds this factory's file.
			return project.getFile(file).exists();
		}

		@Override
		public ISoftwareInstallerDelegate create(IProject project) {
			List<IDelegatedSoftwareInfo> listed = new ArrayList<>();
			// The file is read once, when the delegate is created. A line "A=1.0" gives
			// Software("A", "1.0"), and an empty file gives no lines and so no software. A line
			// without "=" throws.
			for (String line : read(project.getFile(file)).lines().toList()) {
				listed.add(new Software(line.split("=")[0], line.split("=")[1]));
			}
			return new ISoftwareInstallerDelegate() {
				@Override
				public List<IDelegatedSoftwareInfo> getApplicableSoftware() {
					return listed;
				}

				@Override
				public IStatus installSoftware(List<IDelegatedSoftwareInfo> software, IProgressMonitor monitor) {
					// Records every item requested and always reports success.
					installed.addAll(software);
					return Status.OK_STATUS;
				}
			};
		}

		/**
		 * Reads the whole file as UTF-8 and wraps either checked failure in IllegalStateException.
		 */
		private static String read(IFile file) {
			try (InputStream in = file.getContents()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException | CoreException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Contributed to the softwareFix extension point; offers to use A 2.0 or A 3.0 in the projects
	 * that hold a file "needs".
	 */
	public static class FixFactory implements ISoftwareFixDelegateFactory {
		@Override
		public boolean isApplicable(IProject project) {
			// This is the same "needs" file the installer factory keys on.
			return project.getFile("needs").exists();
		}

		@Override
		public ISoftwareFixDelegate create(IProject project) {
			return new ISoftwareFixDelegate() {
				@Override
				public List<IDelegatedFixInfo> getFixes() {
					// Each call builds the two fixes anew; as records they still compare equal by
					// summary and software.
					return List.of(new Fix("Use A 2.0", List.of(new Software("A", "2.0"))),
							new Fix("Use A 3.0", List.of(new Software("A", "3.0"))));
				}

				@Override
				public IStatus applyFix(IDelegatedFixInfo fix, IProgressMonitor monitor) {
					// Records the fix and reports success without changing anything.
					applied.add(fix);
					return Status.OK_STATUS;
				}
			};
		}
	}
}
