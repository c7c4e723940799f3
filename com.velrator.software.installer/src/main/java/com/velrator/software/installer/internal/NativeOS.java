/*
 * Platform helpers for the installer. They check whether native packages, .NET 4 and Visual C++
 * runtimes are installed, report the real OS architecture and user details, restart the machine,
 * block shutdown during installs, and launch processes through the Windows shell and wait for them
 * to end. Package ids are parsed into a type and a value, and the type picks the check. Native
 * bindings are loaded once in the static initializer; if the OS is not Windows or loading fails,
 * they stay null, and the methods that use those fields return false instead of calling them. Most
 * checks log failures and return false or null rather than throwing.
 */
package com.velrator.software.installer.internal;

import com.velrator.jna.platform.win32.RAdvapi32;
import com.velrator.jna.platform.win32.RMsi;
import com.velrator.jna.platform.win32.RUser32;
import com.velrator.software.installer.internal.packages.download.PackageDownloadUtils;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Msi;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

@SuppressWarnings("nls")
public final class NativeOS {
	
	/**
	 * Default means the id has no "$" prefix; Invalid covers a malformed id or any prefix other
	 * than the three exact strings matched in parseType; the other values name the check to run.
	 */
	private static enum NativePackageIdType {
		Default,
		WinMsi,
		WinRegHklm,
		Invalid,
		File
	}
	
	private static class NativePackageIdInfo {
		private NativePackageIdType type;
		private String value;
		
		private NativePackageIdInfo(NativePackageIdType type, String value) {
			this.type = type;
			this.value = value;
		}
		
		public NativePackageIdType getType() {
			return type;
		}

		public String getValue() {
			return value;
		}	
		
		private static NativePackageIdType parseType(String typeString) {
			
			switch (typeString) {
			case "$msi":
				return NativePackageIdType.WinMsi;
			case "$winRegHklm":
				return NativePackageIdType.WinRegHklm;
			case "$file":
				return NativePackageIdType.File;
			}
			
			return NativePackageIdType.Invalid;
		}
		
		/**
		 * Splits at the first colon only, so the value may itself contain colons. For example,
		 * "abc" gives Default/"abc"; "$file:tools/a.exe" gives File/"tools/a.exe"; "$x:y" gives
		 * Invalid/"y"; "$msi" with no colon gives Invalid with the whole id as its value.
		 */
		public static NativePackageIdInfo parse(String packageId) {
			
			if (!packageId.startsWith("$")) {
				return new NativePackageIdInfo(NativePackageIdType.Default, packageId);
			}
			
			final String[] splitId = packageId.split(":", 2);
			
			if (splitId.length == 2) {
				return new NativePackageIdInfo(parseType(splitId[0]), splitId[1]);
			} else {
				return new NativePackageIdInfo(NativePackageIdType.Invalid, packageId);
			}
		}
	}
	
	private static RMsi MSI_INSTANCE;
	
	private static RAdvapi32 ADVAPI32_INSTANCE;
	
	private static RUser32 USER32_INSTANCE;
	
	private static final boolean isWindows = "win32".equals(Platform.getOS());
	
	private static final boolean isLinux = "linux".equals(Platform.getOS());
	
	static {
		// UnsatisfiedLinkError is an Error, not an Exception, so it is caught separately; a failed
		// load leaves all three bindings null.
		if (isWindows) {
			try {
				MSI_INSTANCE = RMsi.INSTANCE;
				ADVAPI32_INSTANCE = RAdvapi32.INSTANCE;
				USER32_INSTANCE = RUser32.INSTANCE;
			} catch(Exception | UnsatisfiedLinkError ex) {
				MSI_INSTANCE = null;
				ADVAPI32_INSTANCE = null;
				USER32_INSTANCE = null;
				VelratorSoftwarePlugin.logException("Error initalising native libraries", ex);
			}
		} else {
			MSI_INSTANCE = null;
			ADVAPI32_INSTANCE = null;
			USER32_INSTANCE = null;
		}
	}
	
	private NativeOS() {		
	}
	
	/**
	 * On Windows, Default and msi ids are looked up as MSI product codes and winRegHklm ids as
	 * registry keys; file ids are checked on every OS. Default ids on other systems, Invalid ids
	 * and null all return false.
	 */
	public static boolean isNativePackageInstalled(String packageId) {
		
		if (packageId == null) {
			return false;
		}
		
		final NativePackageIdInfo info = NativePackageIdInfo.parse(packageId);
		
		if (isWindows && (info.getType() == NativePackageIdType.WinMsi || info.getType() == NativePackageIdType.Default)) {
			return isPackageInstalledWinMsi(info.getValue());
		} else if (isWindows && info.getType() == NativePackageIdType.WinRegHklm) {
			return isPackageInstalledWinRegHklm(info.getValue());
		} else if (info.getType() == NativePackageIdType.File){
			return isPackageInstalledFile(info.getValue());
		}
		
		return false;
	}
	
	private static boolean isPackageInstalledFile(String value) {
		try {
			// Portable strings use '/' as the separator. A relative path such as "tools/a.exe" is
			// resolved under the package download area; an absolute path is checked as given.
			IPath filePath = Path.fromPortableString(value);
			
			if (!filePath.isAbsolute()) {
				filePath = PackageDownloadUtils.getDownloadAreaPath().append(filePath);
			}
			
			return filePath.toFile().exists();
		} catch(Exception ex) {
			VelratorSoftwarePlugin.logException("Error checking if package installed", ex);
		}
		
		return false;
	}

	private static boolean isPackageInstalledWinMsi(String msiId) {
		if (!isWindows || MSI_INSTANCE == null) {
			return false;
		}
		
		try {
			long installed =  MSI_INSTANCE.MsiQueryProductState(msiId);
			
			// Only INSTALLSTATE_DEFAULT counts as installed; any other state, such as advertised,
			// absent or unknown, gives false.
			if (installed == Msi.INSTALLSTATE_DEFAULT) {
				return true;
			}
		} catch(Exception ex) {
			VelratorSoftwarePlugin.logException("Error querying MSI packages", ex);
		}
		
		return false;
	}
	
	public static boolean isPackageInstalledWinRegHklm(String key) {
		boolean keyExists =  false;
		if(isWindows) {		
			try {
				keyExists = Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, key);			
			} catch(Exception ex) {
				VelratorSoftwarePlugin.logException("Error checking Registry key", ex);
			}
		}
		return keyExists;
	}

	private static boolean is64BitWindows() {
		boolean is64Bit =  false;
		if(isWindows) {
			is64Bit = System.getenv("ProgramFiles(x86)") != null;
		}
		return is64Bit;
	}
	
	public static String getTrueOSArch() {
		String arch =  Platform.getOSArch();
		// Platform.getOSArch reports the JVM's architecture. A 32-bit JVM on 64-bit Windows still
		// sees the ProgramFiles(x86) variable, so x86 is upgraded to x86_64 there; other values
		// pass through unchanged.
		if("x86".equals(arch) && is64BitWindows()) {
			arch = "x86_64";
		}
		return arch;
	}

	private final static String DOT_NET_REG_PATH = "SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full";
	
	public static boolean isDotNetInstalled() {
		boolean isInstalled =  false;
		if(isWindows) {
			try {	
				boolean keyExists =  Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, DOT_NET_REG_PATH);		
				if (keyExists) {
					WinReg.HKEYByReference dotNetKey =  Advapi32Util.registryGetKey(WinReg.HKEY_LOCAL_MACHINE, DOT_NET_REG_PATH, WinNT.KEY_READ);
					if(dotNetKey != null) {
						try {
							// An Install value of 1 means .NET Framework 4 is installed; the key
							// handle is closed in finally even if the read throws.
							int installed =  Advapi32Util.registryGetIntValue(dotNetKey.getValue(), "Install");
							isInstalled =  (installed == 1);
						} finally {
							Advapi32Util.registryCloseKey(dotNetKey.getValue());
						}
					}
				}			
			} catch(Exception ex) {
				VelratorSoftwarePlugin.logException("Error checking .NET Version", ex);
			}
		}
		return isInstalled;		
	}

	private final static String VCPP_REG_PATH = "SOFTWARE\\WOW6432Node\\Microsoft\\VisualStudio\\vs-version\\VC\\Runtimes\\X86";
	private final static String VCPP_REG_PATH_X64 = "SOFTWARE\\Microsoft\\VisualStudio\\vs-version\\VC\\Runtimes\\X64";
	
	public static Version getInstalledVisualCppVersion(String vsVersion, boolean is64Bit) {
		Version installedVersion =  null;
		if(isWindows) {
			try {
				String vsKeyPath = is64Bit ? VCPP_REG_PATH_X64:VCPP_REG_PATH;
				// The version segment is substituted into the path; for example, vsVersion "14.0"
				// with is64Bit gives SOFTWARE\Microsoft\VisualStudio\14.0\VC\Runtimes\X64, while
				// the x86 path sits under WOW6432Node.
				vsKeyPath = vsKeyPath.replace("vs-version", vsVersion);
				boolean keyExists =  Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, vsKeyPath);	
				if (keyExists) {
					WinReg.HKEYByReference vcppKey =  Advapi32Util.registryGetKey(WinReg.HKEY_LOCAL_MACHINE, vsKeyPath, WinNT.KEY_READ);
					if(vcppKey != null) {
						try {
							String version =  Advapi32Util.registryGetStringValue(vcppKey.getValue(), "Version");		
							if(version != null) {
								// Strips the "v" before OSGi parsing, so "v14.29.30133.00" becomes
								// major 14, minor 29, micro 30133, qualifier 00; a string that
								// still fails to parse is caught and logged, leaving null.
								installedVersion =  Version.parseVersion(version.replace("v", ""));
							}
						} finally {
							Advapi32Util.registryCloseKey(vcppKey.getValue());
						}
					}
				}			
			} catch(Exception ex) {
				VelratorSoftwarePlugin.logException("Error checking .NET Version", ex);
			}
		}
		return installedVersion;		
	}
	
	public static boolean restartMachine() {

		boolean sucess = false;
		if (isWindows && ADVAPI32_INSTANCE != null) {
			try {
				// Requests a restart of the local machine with no message, a zero timeout and no
				// forced closing of applications; true means the request was accepted.
				sucess =  ADVAPI32_INSTANCE.InitiateSystemShutdown(null, null, 0, false, true);
			} catch(Exception ex) {
				VelratorSoftwarePlugin.logException("Error restarting machine", ex);
			}
		}		
		return sucess;
	}
	
	public static boolean startBlockingShutdown(String reason) {

		AtomicBoolean sucess =  new AtomicBoolean(false);
		if (isWindows && USER32_INSTANCE != null) {
			// The active shell can only be read on the UI thread, so the call runs through
			// syncExec and passes its result back through an AtomicBoolean; if no shell is active,
			// the exception is logged and false is returned.
			Display.getDefault().syncExec(() -> {
				try {
					WinDef.HWND windowHandle =  new WinDef.HWND(new Pointer(Display.getDefault().getActiveShell().handle));
					sucess.set(USER32_INSTANCE.ShutdownBlockReasonCreate(windowHandle, "Installation in progress"));
				} catch(Exception ex) {
					VelratorSoftwarePlugin.logException("Error blocking shutdown", ex);
				}
			});
		}
		return sucess.get();
	}
	
	public static boolean stopBlockingShutdown() {

		AtomicBoolean sucess =  new AtomicBoolean(false);
		if (isWindows && USER32_INSTANCE != null) {
			Display.getDefault().syncExec(() -> {
				try {
					WinDef.HWND windowHandle =  new WinDef.HWND(new Pointer(Display.getDefault().getActiveShell().handle));
					sucess.set(USER32_INSTANCE.ShutdownBlockReasonDestroy(windowHandle));
				} catch(Exception ex) {
					VelratorSoftwarePlugin.logException("Error unblocking shutdown", ex);
				}
			});
		}
		return sucess.get();
	}
	
	private static Boolean fIsUserAdmin = null;
	private static String fUsername = null;

	public static boolean isUserAdmin() {	
		// The result is cached after the first call, including false on other systems or when the
		// SID or membership check fails.
		if(fIsUserAdmin != null) {
			return fIsUserAdmin.booleanValue();
		}
		
		if(isWindows) { 

			WinNT.PSID sid = new WinNT.PSID( WinNT.SECURITY_MAX_SID_SIZE );  
			IntByReference cbSid = new IntByReference();  
			cbSid.setValue( WinNT.SECURITY_MAX_SID_SIZE );
			
			boolean gotAdminSid = Advapi32.INSTANCE.CreateWellKnownSid( WinNT.WELL_KNOWN_SID_TYPE.WinBuiltinAdministratorsSid, null, sid, cbSid );    
			  
			if (gotAdminSid) {        
				
				WinDef.BOOLByReference result = new WinDef.BOOLByReference();        
			
				// A null token makes CheckTokenMembership test the calling thread's token against
				// the built-in Administrators SID; its return value only says that the check ran,
				// and the answer is in result.
				if ( RAdvapi32.INSTANCE.CheckTokenMembership( null, sid, result ) ) {          
					fIsUserAdmin = result.getValue().booleanValue();
					return fIsUserAdmin.booleanValue();
				} 
			}  
		} 
		
		fIsUserAdmin = false;
		return fIsUserAdmin.booleanValue();
	}
	
	public static String getUserName() {
		// Cached like fIsUserAdmin; on other systems it falls back to the user.name property, or
		// "unknown" when that is unset.
		if(fUsername != null) {
			return fUsername;
		}
		
		if(isWindows) {
			fUsername = Advapi32Util.getUserName();
		} else {
			fUsername = System.getProperty("user.name", "unknown");
		}			
		return fUsername;
	}

	/**
	 * Wraps each parameter in double quotes unless it already starts or ends with one, then joins
	 * them with spaces; for example, {"a b", "\"c\""} gives "a b" "c", and an empty parameter adds
	 * only a space.
	 */
	private static String getParamsString(String[] params) {
		// Qualify each param
		StringBuilder builder = new StringBuilder();
		for(String param: params) {
			if(!param.isEmpty() && !param.startsWith("\"")) {
				builder.append('"');
			}	
			builder.append(param);
			if(!param.isEmpty() && !param.endsWith("\"")) {
				builder.append('"');
			}
			builder.append(' ');
		}	
		return builder.toString().trim();
	}
	
	public static IStatus shellExecuteRunProcess(String executablePath, String[] params, boolean forceAdmin) {
		Kernel32 kernel32 =  Kernel32.INSTANCE;  
		IntByReference exitCode =  new IntByReference();
		WinDef.HWND windowHandle =  new WinDef.HWND();
		
		// The first shell on the display becomes the owner window for any prompt, so at least one
		// shell must be open.
		Display.getDefault().syncExec(() -> {			
			Shell[] shells = Display.getCurrent().getShells();
			Shell shell = shells[0];
			windowHandle.setPointer(new Pointer(shell.handle));
		});
		
		ShellAPI.SHELLEXECUTEINFO info = new ShellAPI.SHELLEXECUTEINFO();
		info.hwnd = windowHandle;
		// runas asks Windows for elevation, so a UAC prompt may appear; open runs with the current
		// rights.
		info.lpVerb = forceAdmin ? "runas" : "open";
		info.fMask = Shell32.SEE_MASK_NOCLOSEPROCESS;
		info.lpFile = executablePath;
		info.lpParameters = getParamsString(params);
		info.nShow = WinUser.SW_SHOW;
		// write copies the Java fields into native memory before the call, and read afterwards
		// pulls back hProcess, which SEE_MASK_NOCLOSEPROCESS makes the shell fill in.
		info.write();

		if (Shell32.INSTANCE.ShellExecuteEx(info)) {
			info.read();
			// Blocks the calling thread with no timeout until the process exits. The OK status
			// carries the exit code as its code, so callers must check getCode to learn how the
			// process ended.
			kernel32.WaitForSingleObject(info.hProcess, WinBase.INFINITE);
			kernel32.GetExitCodeProcess(info.hProcess, exitCode);
			kernel32.CloseHandle(info.hProcess);
			return new Status(IStatus.OK, "unknown", exitCode.getValue(), "OK", null);
		}
		
		// When the shell cannot start the process, for example because the user declines
		// elevation, the status holds the Win32 error code and its system message.
		int lastError = kernel32.GetLastError();
		return new Status(IStatus.ERROR, "unknown", lastError, Kernel32Util.formatMessageFromLastErrorCode(lastError), null);
	}
	
	/**
	 * Runs without requesting elevation.
	 */
	public static IStatus shellExecuteRunProcess(String executablePath, String[] params) {
		return shellExecuteRunProcess(executablePath, params , false);
	}
}
