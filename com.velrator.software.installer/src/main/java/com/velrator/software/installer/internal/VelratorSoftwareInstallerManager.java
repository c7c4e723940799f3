/*
 * Reads two extension points of this plug-in: one describes installable software through id, name,
 * description, catalogUrl and an optional image, the other contributes fix-delegate factories tied
 * to a toolchain regex. A lazily created singleton owns a catalog cache and the list of fix
 * factories, which its private constructor loads once from the registry. Software descriptions, by
 * contrast, are read from the registry again on every request. Callers then ask which factories
 * apply to a project and look up the display name of a given factory.
 */
package com.velrator.software.installer.internal;

import com.velrator.software.installer.IVelratorSoftware;
import com.velrator.software.installer.delegate.ISoftwareFixDelegateFactory;
import com.velrator.software.installer.internal.catalog.ICatalogCache;
import com.velrator.software.installer.internal.catalog.VelratorSoftwareCatalogCache;
import com.velrator.software.installer.internal.wizard.VelratorSoftware;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Manager of IVelratorSoftware objects.
 *
 */
public class VelratorSoftwareInstallerManager {
  /**
   * Created on the first getDefault call; that method is synchronized, so concurrent first calls
   * still build a single instance.
   */
  private static VelratorSoftwareInstallerManager fInstance = null;

  private static final String EXT_POINT_PLUGIN = VelratorSoftwarePlugin.PLUGIN_ID;
  private static final String EXT_POINT_NAME = "velratorSoftware";
  private static final String EXT_POINT_NAME_SOFTWARE_FIX = "softwareFix";

  /**
   * One cache per manager, handed out unchanged by getCatalogCache so every caller shares it.
   */
  private ICatalogCache fCache = new VelratorSoftwareCatalogCache();

  /**
   * Assigned once by the constructor and holds only contributions whose toolchainMatch attribute
   * was present and compiled.
   */
  private List<SoftwareFixDelegateFactoryExtension> fFactoryExtensions;

  private VelratorSoftwareInstallerManager() {
    loadSoftwareFixDelegateFactory();
  }

  public static synchronized VelratorSoftwareInstallerManager getDefault() {
    if (fInstance == null) {
      fInstance = new VelratorSoftwareInstallerManager();
    }

    return fInstance;
  }

  /**
   * An element is kept only if id, name and description are non-empty and catalogUrl forms a valid
   * URL; otherwise it is dropped after logging. The checks are nested, so a missing id stops
   * before name is read and only that first missing attribute is logged.
   */
  public IVelratorSoftware[] getVelratorSoftwareProviders() {
    List<IVelratorSoftware> retVal = new ArrayList<>();

    IConfigurationElement config[] = Platform.getExtensionRegistry()
        .getConfigurationElementsFor(EXT_POINT_PLUGIN, EXT_POINT_NAME);

    for (IConfigurationElement element : config) {
      VelratorSoftware rs = null;
      String id = getAndCheckAttr(element, "id");

      if (id != null && !id.isEmpty()) {
        String name = getAndCheckAttr(element, "name");

        if (name != null && !name.isEmpty()) {
          String description = getAndCheckAttr(element, "description");

          if (description != null && !description.isEmpty()) {
            String strUrl = getAndCheckAttr(element, "catalogUrl");

            rs = getVelratorSoftwareProvider(element, id, name, description, strUrl);
          }
        }
      }

      if (rs != null) {
        retVal.add(rs);
      }
    }

    // The runtime array type is VelratorSoftware[], although the declared return type is the
    // interface array.
    return retVal.toArray(new VelratorSoftware[retVal.size()]);
  }

  /**
   * Returns null when strUrl is null or empty, when it is not a valid URL, or when an image
   * attribute is given but cannot be resolved; without an image attribute the software is built
   * without one.
   */
  private VelratorSoftware getVelratorSoftwareProvider(IConfigurationElement element, String id,
      String name, String description, String strUrl) {
    VelratorSoftware retVal = null;

    if (strUrl != null && !strUrl.isEmpty()) {
      try {
        URL url = new URL(strUrl);
        // Read directly rather than through getAndCheckAttr because the image is optional and its
        // absence should not be logged.
        String image = element.getAttribute("image");

        if (image != null && !image.isEmpty()) {
          // The image path is resolved inside the bundle that contributed the element, identified
          // by its namespace identifier.
          ImageDescriptor imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
              element.getNamespaceIdentifier(),
              image);

          if (imageDescriptor != null) {
            retVal = new VelratorSoftware(imageDescriptor, id, name, description, url);
          } else {
            VelratorSoftwarePlugin.logException(
                String.format(
                    "Error: malformed %s extension point attributes: attributeName=%s, value=%s. Image not found",
                    EXT_POINT_NAME, "image", image), null);
          }
        } else {
          retVal = new VelratorSoftware(id, name, description, url);
        }
      } catch (MalformedURLException e) {
        VelratorSoftwarePlugin.logException(String.format(
            "Error: malformed %s extension point attributes: attributeName=%s, value=%s",
            EXT_POINT_NAME, "catalogUrl", strUrl), e);
      }
    }

    return retVal;
  }

  /**
   * Returns the raw value, including null or empty; it only logs those cases and leaves rejecting
   * them to the caller.
   */
  private String getAndCheckAttr(IConfigurationElement element, String name) {
    String retVal = element.getAttribute(name);

    if (retVal == null || retVal.isEmpty()) {
      VelratorSoftwarePlugin.logException(String.format(
          "Error: malformed %s extension point attributes: attributeName=%s, value=%s",
          EXT_POINT_NAME, name, retVal), null);
    }

    return retVal;
  }

  /**
   * Returns the language code, except for Chinese, where the lowercased country is returned
   * instead: zh_TW gives "tw", zh_CN gives "cn", while en_US gives "en". A Chinese locale with no
   * country yields an empty string. Locale.ENGLISH keeps the lowercasing independent of the
   * default locale.
   */
  public String getCurrentLanguageCode() {
    Locale locale = Locale.getDefault();
    String lang = locale.getLanguage();
    if ("zh".equals(lang)) {
      return locale.getCountry().toLowerCase(Locale.ENGLISH);
    }
    return lang;
  }

  public ICatalogCache getCatalogCache() {
    return fCache;
  }

  /**
   * Immutable holder for one softwareFix contribution, built only through the static create
   * method.
   */
  public static class SoftwareFixDelegateFactoryExtension {
    private final Pattern toolchainMatch;
    private final ISoftwareFixDelegateFactory factory;
    private final String natureId;
    private final String name;

    private SoftwareFixDelegateFactoryExtension(Pattern toolchainMatch,
        ISoftwareFixDelegateFactory factory, String natureId, String name) {
      this.toolchainMatch = toolchainMatch;
      this.factory = factory;
      this.natureId = natureId;
      this.name = name;
    }

    /**
     * @return the pattern that identifies applicable toolchains
     */
    public Pattern getToolchainMatch() {
      return toolchainMatch;
    }

    /**
     * @return an instance of the factory
     */
    public ISoftwareFixDelegateFactory getFactoryInstance() {
      return factory;
    }

    /**
     * @return the natureId
     */
    public String getNatureId() {
      return natureId;
    }

    /**
     * @return the name
     */
    public String getName() {
      return name;
    }

    /**
     * Creates a new {@link SoftwareFixDelegateFactoryExtension} from the given configuration
     * element.
     *
     * @param configElement the configuration element describing the extension
     * @return the new extension
     * @throws CoreException if an exception occurs while creating the instance
     */
    public static SoftwareFixDelegateFactoryExtension create(IConfigurationElement configElement)
        throws CoreException {
      String toolchainMatchString = configElement.getAttribute("toolchainMatch");
      // A contribution without a pattern gets none and is skipped below; an invalid pattern throws
      // a PatternSyntaxException, which the caller logs like a CoreException.
      Pattern toolchainMatch = toolchainMatchString != null ? Pattern.compile(toolchainMatchString) : null;
      String natureId = configElement.getAttribute("natureId");
      String name = configElement.getAttribute("name");
      // The factory class is instantiated before the pattern check, so a contribution without
      // toolchainMatch still loads and creates its class before null is returned.
      ISoftwareFixDelegateFactory factory = (ISoftwareFixDelegateFactory) configElement
          .createExecutableExtension("class");

      if (toolchainMatch != null) {
        return new SoftwareFixDelegateFactoryExtension(toolchainMatch, factory, natureId, name);
      }

      return null;
    }
  }

  /**
   * Walks every extension, keeps only elements named softwareFix, and skips any whose create
   * returns null; the field is assigned only after the list is fully built.
   */
  private void loadSoftwareFixDelegateFactory() {

    final IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
        .getExtensionPoint(EXT_POINT_PLUGIN, EXT_POINT_NAME_SOFTWARE_FIX);

    if (extensionPoint == null) {
      return;
    }

    List<SoftwareFixDelegateFactoryExtension> loadedExtensions = new ArrayList<>();

    for (final IExtension extension : extensionPoint.getExtensions()) {

      for (final IConfigurationElement config : extension.getConfigurationElements()) {
        if ("softwareFix".equals(config.getName())) {
          SoftwareFixDelegateFactoryExtension extn = create(config);
          if (extn != null) {
            loadedExtensions.add(extn);
          }
        }
      }
    }

    fFactoryExtensions = loadedExtensions;
  }

  /**
   * Catches both exceptions so that a single bad contribution, such as a class that fails to load
   * or an invalid regex, is logged and skipped instead of aborting the loading loop.
   */
  private SoftwareFixDelegateFactoryExtension create(IConfigurationElement config) {
    SoftwareFixDelegateFactoryExtension extn = null;
    try {

      extn = SoftwareFixDelegateFactoryExtension.create(config);

    } catch (CoreException | PatternSyntaxException e) {
      ILog.get().error("Error loading Software Fix Delegate Factory extension", e);
    }

    return extn;
  }

  /**
   * Applicability is decided only by each factory's isApplicable; the toolchain pattern is not
   * consulted here. The result keeps registry order and, coming from Stream.toList, cannot be
   * modified.
   */
  public List<ISoftwareFixDelegateFactory> getFixDelegateFactories(IProject project) {
    return fFactoryExtensions.stream().map(SoftwareFixDelegateFactoryExtension::getFactoryInstance)
        .filter(f -> f.isApplicable(project)).toList();
  }

  /**
   * Matches factories by equals; the first matching extension with a non-null name wins, and an
   * empty string is returned when none qualifies.
   */
  public String getProviderName(ISoftwareFixDelegateFactory factory) {
    return fFactoryExtensions.stream().filter(e -> e.getFactoryInstance().equals(factory))
        .map(SoftwareFixDelegateFactoryExtension::getName).filter(n -> n != null).findFirst()
        .orElse("");
  }
}
