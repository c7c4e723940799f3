package com.velrator.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The user32.dll calls that JNA's platform library does not map.
 */
public interface RUser32 extends StdCallLibrary {
	RUser32 INSTANCE = Native.load("user32", RUser32.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * Windows shows the reason during shutdown, and the window must belong to the calling thread.
	 */
	boolean ShutdownBlockReasonCreate(WinDef.HWND hWnd, String pwszReason);

	boolean ShutdownBlockReasonDestroy(WinDef.HWND hWnd);
}
