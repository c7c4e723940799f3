/*
 * Runs a downloaded installer program with its configured arguments and turns its exit code into
 * an Eclipse status. runExternalInstaller takes the command from the package's download local
 * location, which ExternalInstallerCache.loadIntoCache records. It copies the run arguments and
 * replaces ${installLoc} in them with the install root. An admin user gets a child process started
 * here through ProcessBuilder, with its output sent to a log file. Any other user gets
 * NativeOS.shellExecuteRunProcess instead. Either way the package maps the exit code to an install
 * status: Error becomes an ERROR status naming the package and code, and any other status becomes
 * OK.
 */
package com.velrator.software.installer.internal.packages.download;

import com.velrator.software.installer.internal.NativeOS;
import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.internal.packages.InstallableComponentPackage;
import com.velrator.software.installer.provisional.IExternalInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * External runner for launching  external installers via command line. 
 *
 */
public class ExternalInstallRunner {
	/**
	 * OS-specific string form of the install root, put in place of ${installLoc} in the arguments.
	 */
	private final String fInstallLocation;

	public ExternalInstallRunner(IPath installRootLocation) {
		fInstallLocation = installRootLocation.toOSString();
	}
	
	/**
	 * The command array is cmd followed by args, e.g. "C:\dl\setup.exe" with ["/S"] gives
	 * ["C:\dl\setup.exe", "/S"], logged to "C:\dl\setup.exe.log". The starting CANCEL_STATUS is
	 * always replaced below.
	 */
	private IStatus runAsJavaProcess(InstallableComponentPackage installer, String cmd, String[] args) {
		IStatus toReturn = Status.CANCEL_STATUS;
		
		String[] cmds = new String[args.length+1];
		cmds[0] = cmd;
		for(int i=0; i<args.length; i++) {
			cmds[i+1] = args[i];
		}
		ProcessBuilder builder = createProcessBuilder(cmds);
		// Merges stderr into stdout, so the single stream read on failure holds both outputs. It
		// goes to a file beside the installer, not to a pipe that a long output would fill and so
		// block the installer.
		builder.redirectErrorStream(true);
		// The log path is the command path plus ".log", so it lands beside the installer, and a
		// rerun overwrites the earlier log.
		File output = new File(cmd + ".log");
		builder.redirectOutput(output);
		
		Process pro = runExternalInstall(builder);
		
		// If the process could not start or the wait was interrupted, pro is null. The result is
		// then Error with exit code -1, and no output is read.
		int exitCode = -1;
		IExternalInstaller.InstallStatus status = IExternalInstaller.InstallStatus.Error;
		if(pro != null) {
			// exitValue is only valid because runExternalInstall waited for the process to end.
			exitCode = pro.exitValue();
			status = installer.getStatusFromReturnCode(exitCode);
		}
		
		if(status == IExternalInstaller.InstallStatus.Error) {
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("Error installing ");
			messageBuilder.append(installer.getDisplayName());
			messageBuilder.append(": ");
			messageBuilder.append(Integer.toString(exitCode));
			if(pro != null) {
				// The output file is read only after the process has exited.
				try {
					// readStream closes this FileInputStream when it closes its readers.
					String installerOutput = readStream(new FileInputStream(output));
					if(installerOutput!=null && !installerOutput.isEmpty()) {
						messageBuilder.append("\n\t");
						messageBuilder.append(installerOutput);
					}
				} catch (FileNotFoundException e) {
					VelratorSoftwarePlugin.logException("Error reading stream from installer", e);
				}
			}
					
			// The exit code is also the status code, so callers can read it without parsing the
			// message.
			toReturn = new Status(IStatus.ERROR, "com.velrator.software.installer", exitCode, messageBuilder.toString(), null);
			
		} else {
			toReturn = Status.OK_STATUS;
		}
		
		return toReturn;
	}
	
	/**
	 * No output is captured on this path. A failed shell launch returns its own message and code,
	 * and the installer's return code is never consulted.
	 */
	private IStatus runAsShellExec(InstallableComponentPackage installer, String cmd, String[] args) {
		IStatus toReturn = Status.CANCEL_STATUS;
		IExternalInstaller.InstallStatus status = IExternalInstaller.InstallStatus.Error;
		
		IStatus shellExecStatus = NativeOS.shellExecuteRunProcess(cmd, args);
		if(!shellExecStatus.isOK()) {				
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("Error installing ");
			messageBuilder.append(installer.getDisplayName());
			messageBuilder.append(": ");
			messageBuilder.append(shellExecStatus.getMessage());
					
			return new Status(IStatus.ERROR, "com.velrator.software.installer", shellExecStatus.getCode(), messageBuilder.toString(), null);
		}
		
		// On success the shell status code carries the installer's exit code.
		int exitCode = shellExecStatus.getCode();
		status = installer.getStatusFromReturnCode(exitCode);
		if(status == IExternalInstaller.InstallStatus.Error) {
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("Error installing ");
			messageBuilder.append(installer.getDisplayName());
			messageBuilder.append(": ");
			messageBuilder.append(Integer.toString(exitCode));
					
			toReturn = new Status(IStatus.ERROR, "com.velrator.software.installer", exitCode, messageBuilder.toString(), null);
		} else {
			toReturn = Status.OK_STATUS;
		}
		return toReturn;
	}
	
	protected IStatus runExternalInstaller(final String packageName, InstallableComponentPackage installer, boolean errorOnError) {
		IStatus toReturn = Status.CANCEL_STATUS;
		String[] args = installer.getRunArgs();	
		// Copying keeps the placeholder substitution out of the array owned by the package.
		args = Arrays.copyOf(args, args.length);
		
		String cmd = "";
		if(installer.getDownloadInfo()!=null) {
			cmd = installer.getDownloadInfo().getLocalLoc();
			
			for(int i=0; i<args.length; i++) {
				// Every occurrence is replaced, e.g. "/D=${installLoc}" with root "C:\Tools"
				// becomes "/D=C:\Tools".
				args[i] = args[i].replace("${installLoc}", fInstallLocation);
			}
			
			if(NativeOS.isUserAdmin()) {
				toReturn = runAsJavaProcess(installer, cmd, args);
			} else {
				toReturn = runAsShellExec(installer, cmd, args);
			}			
			
		} else {
			// Without download info there is no command to run, so this fails with code -1 and
			// starts nothing.
			toReturn = new Status(IStatus.ERROR, "com.velrator.software.installer", -1, "Mis", null);
		}
		
		return toReturn;
	}
	
	/**
	 * The first element is the program and the rest are its arguments. The list is a mutable copy,
	 * so later changes to the builder's command do not touch the array.
	 */
	public ProcessBuilder createProcessBuilder(String[] args) {
		ProcessBuilder builder = new ProcessBuilder();		
		List<String> commands = new ArrayList<String>(Arrays.asList(args));
		builder.command(commands);  
		
		return builder;
	}
	
	/**
	 * Blocks until the installer exits. A start failure (e.g. missing file) or an interrupt is
	 * logged and gives null.
	 */
	protected Process runExternalInstall(ProcessBuilder builder) {
		try {
			Process pro = builder.start();
			
			pro.waitFor();			
			return pro;
		} catch (IOException | InterruptedException ex) {
			VelratorSoftwarePlugin.logException("Error running installer", ex);
		}
		return null;
	}
	
	/**
	 * Each line gets a trailing '\n', so non-empty output ends with a newline. Bytes are decoded
	 * with the platform default charset. A read error is logged and gives "".
	 */
	protected String readStream(InputStream stream) {
		StringBuilder cmdOutput = new StringBuilder(200);
		try (Reader inputReader = new InputStreamReader(stream); 
				BufferedReader reader = new BufferedReader(inputReader)) {
			String line = "";
			while((line = reader.readLine())!=null) {
				cmdOutput.append(line);
				cmdOutput.append('\n');
			}
			return cmdOutput.toString();
		} catch (IOException e) {
			VelratorSoftwarePlugin.logException("Error reading stream from installer", e);
		}
		return "";
	}
}
