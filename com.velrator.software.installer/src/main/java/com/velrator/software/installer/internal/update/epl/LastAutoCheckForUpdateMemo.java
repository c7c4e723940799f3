package com.velrator.software.installer.internal.update.epl;

import com.velrator.software.installer.internal.VelratorSoftwarePlugin;

import java.util.Date;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Remembers the date of the last automatic update check in the plug-in's preferences.
 */
public class LastAutoCheckForUpdateMemo {

	private static final String LAST_CHECK_KEY = "lastAutoCheckForUpdate"; //$NON-NLS-1$

	/**
	 * @return the stored date of the last check, or {@code now} once stored when none is stored yet
	 */
	public Date readAndStoreIfAbsent(Date now) {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(VelratorSoftwarePlugin.PLUGIN_ID);
		// -1 marks no stored value; any stored negative value is also treated as absent and
		// overwritten.
		long lastCheck = prefs.getLong(LAST_CHECK_KEY, -1);
		if (lastCheck >= 0) {
			return new Date(lastCheck);
		}
		prefs.putLong(LAST_CHECK_KEY, now.getTime());
		try {
			// If flushing fails, the value stays in memory only, and now is still returned.
			prefs.flush();
		} catch (BackingStoreException e) {
			VelratorSoftwarePlugin.logException("Error storing the last update check", e);
		}
		return now;
	}
}
