package com.velrator.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The Windows Installer calls of msi.dll that JNA's platform library does not map.
 */
public interface RMsi extends StdCallLibrary {
	/**
	 * DEFAULT_OPTIONS supplies the String type and function-name mapping for the A or W variant of
	 * each call.
	 */
	RMsi INSTANCE = Native.load("msi", RMsi.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * @return the INSTALLSTATE of the product code, 5 (INSTALLSTATE_DEFAULT) when installed
	 */
	int MsiQueryProductState(String szProduct);
}
