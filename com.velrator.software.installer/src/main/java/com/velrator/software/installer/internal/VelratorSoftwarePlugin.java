/*
 * Static helpers locate this plug-in's OSGi bundle by its id, cache it, and send statuses and
 * messages to that bundle's platform log, doing nothing when the bundle cannot be found. They also
 * build the platform property map used when filtering p2 installable units.
 */
package com.velrator.software.installer.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.Nullable;
import org.osgi.framework.Bundle;

/**
 * Velrator Software Update Plugin
 *
 */
public class VelratorSoftwarePlugin {
  static private VelratorSoftwarePlugin fInstance;
  public static final String PLUGIN_ID = "com.velrator.software.installer";
  /**
   * Cached only once a lookup succeeds; a null result is retried on the next call.
   */
  private static Bundle fBundle;

  private VelratorSoftwarePlugin() {
    getBundle();
  }

  public static VelratorSoftwarePlugin getDefault() {
    if (fInstance == null) {
      fInstance = new VelratorSoftwarePlugin();
    }

    return fInstance;
  }

  public static @Nullable Bundle getBundle() {
    if (fBundle == null) {
      fBundle = Platform.getBundle(PLUGIN_ID);
    }
    return fBundle;
  }

  private static @Nullable ILog getLog() {
    Bundle bdl = getBundle();
    if (bdl != null) {
      return Platform.getLog(bdl);
    }
    return null;
  }

  public static void logException(String string, Throwable ex) {
    ILog log = getLog();
    if (log != null) {
      log.log(new Status(IStatus.ERROR, PLUGIN_ID, string, ex));
    }
  }

  public static void logStatus(IStatus downloadStatus) {
    ILog log = getLog();
    if (log != null) {
      log.log(downloadStatus);
    }
  }

  /**
   * Goes through logException, so a plain message is recorded at ERROR severity with no exception
   * attached.
   */
  public static void logMessage(String message) {
    VelratorSoftwarePlugin.logException(message, null);
  }

  /**
   * Returns a map with Platform information to be used when creating a filter for p2 ius
   *
   * @return the map of platform filter properties
   */
  public static Map<String, String> getBaseFilterMap() {
    // A new mutable map is built on every call, holding only the nl, os and arch keys, so callers
    // can add their own entries.
    Map<String, String> filterMap = new HashMap<>();

    filterMap.put("nl", Platform.getNL());
    filterMap.put("os", Platform.getOS());
    filterMap.put("arch", Platform.getOSArch());

    return filterMap;
  }
}
