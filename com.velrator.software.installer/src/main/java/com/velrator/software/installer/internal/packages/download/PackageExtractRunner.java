/*
 * Extracts a package into the install root by creating a new PackageExtractStepRunner for each
 * call, bound to the package and this root. The step runner's status is returned after the monitor
 * is marked done. The class also offers a helper that builds an unstarted ProcessBuilder from a
 * command array.
 */
package com.velrator.software.installer.internal.packages.download;

import com.velrator.software.installer.internal.packages.ExtractablePackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Runner for extracting packages into the install location.
 *
 */
public class PackageExtractRunner {
	private final IPath fInstallLocation;

	public PackageExtractRunner(IPath installRootLocation) {
		fInstallLocation = installRootLocation;
	}
	
	/**
	 * The monitor is marked done here even though the step runner already received it.
	 */
	protected IStatus runPackageExtract(final String packageName, ExtractablePackage extractablePackage, boolean errorOnError, SubMonitor monitor) {
		PackageExtractStepRunner stepRunner = new PackageExtractStepRunner(extractablePackage, fInstallLocation);
		
		IStatus status = stepRunner.runExtract(monitor);
		
		monitor.done();
		
		return status;
	}
	
	
	/**
	 * Builds but does not start a process. The first element is the program, and the list is a
	 * mutable copy of the array.
	 */
	public ProcessBuilder createProcessBuilder(String[] args) {
		ProcessBuilder builder = new ProcessBuilder();		
		List<String> commands = new ArrayList<String>(Arrays.asList(args));
		builder.command(commands);  
		
		return builder;
	}
}
