package com.velrator.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The advapi32.dll calls that JNA's platform library does not map.
 */
public interface RAdvapi32 extends StdCallLibrary {
	/**
	 * Native.load throws UnsatisfiedLinkError when the library cannot be loaded, for example off
	 * Windows.
	 */
	RAdvapi32 INSTANCE = Native.load("Advapi32", RAdvapi32.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * A null machine name targets the local computer, and dwTimeout is in seconds.
	 */
	boolean InitiateSystemShutdown(String lpMachineName, String lpMessage, int dwTimeout, boolean bForceAppsClosed,
			boolean bRebootAfterShutdown);

	/**
	 * A null token checks the token of the calling thread.
	 */
	boolean CheckTokenMembership(WinNT.HANDLE TokenHandle, WinNT.PSID SidToCheck, WinDef.BOOLByReference IsMember);
}
