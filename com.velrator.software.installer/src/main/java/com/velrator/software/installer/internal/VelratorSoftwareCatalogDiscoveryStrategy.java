package com.velrator.software.installer.internal;

import com.velrator.software.installer.IVelratorSoftware;
import com.velrator.software.installer.internal.catalog.IVelratorSoftwareCatalog;
import com.velrator.software.installer.internal.catalog.IVelratorSoftwareCatalog.ICategory;
import com.velrator.software.installer.internal.packages.P2ComponentPackage;
import com.velrator.software.installer.packages.IComponentPackage;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.discovery.AbstractDiscoveryStrategy;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogCategory;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;

/**
 * The Velrator Software Catalog Discovery Strategy performs the discovery of available Velrator
 * Packages and their organization in P2 Categories.
 */
@SuppressWarnings("restriction")
public class VelratorSoftwareCatalogDiscoveryStrategy extends AbstractDiscoveryStrategy {

  /**
   * Enables the catalog override functionality. Set to {@code true} to allow the catalog URL to be
   * overridden.
   */
  private static final String OVERRIDE_CATALOG_OPTION =
      "com.velrator.software.installer.catalog.overrideDefault";

  /**
   * Names the system property whose value replaces the catalog URL; it is read only when the
   * override option is enabled.
   */
  private static final String OVERRIDE_CATALOG_URL_OPTION =
      "com.velrator.software.installer.catalog.overrideUrl";

  /**
   * Read once when the class is initialized, so changing the property later has no effect until
   * the class is reloaded.
   */
  private static final boolean OVERRIDE_CATALOG =
      "true".equals(System.getProperty(OVERRIDE_CATALOG_OPTION));

  /**
   * Stays null until setSoftwareChoices is called; discovery then only logs a message and adds no
   * categories or items.
   */
  private IVelratorSoftware fChosenSoftware = null;

  /**
   * Performs discovery
   */
  @Override
  public void performDiscovery(IProgressMonitor monitor) throws CoreException {
    SubMonitor progress = SubMonitor.convert(monitor);

    if (fChosenSoftware != null) {
      URL url = fChosenSoftware.getCatalogUrl();
      URI toQuery = getCatalogUri(url);

      // The fetch gets zero of the monitor's work, so all reported progress comes from converting
      // the catalog.
      IVelratorSoftwareCatalog cat = getCatalog(toQuery, progress.newChild(0));

      SubMonitor covertMonitor = progress.newChild(1);

      if (cat != null) {
        // One unit per category, so a catalog with 3 categories advances this child by 3 as each
        // one is converted.
        SubMonitor catConvertMon = covertMonitor.newChild(cat.getCategories().length);

        for (ICategory category : cat.getCategories()) {
          categories.add(convertToCatalogCategory(category));
          catConvertMon.worked(1);
        }

        IComponentPackage[] databases = cat.getAllDatabases();
        SubMonitor itemConvertMon = covertMonitor.newChild(databases.length);

        // Only P2ComponentPackage entries become catalog items; any other package type is skipped
        // without reporting work, so this monitor may never reach its full count.
        for (IComponentPackage db : cat.getAllDatabases()) {
          if (db instanceof P2ComponentPackage pDb) {
            items.add(convertToCatalogItem(pDb));
            itemConvertMon.worked(1);
          }
        }
      }
    } else {
      VelratorSoftwarePlugin.logMessage("No Velrator software to install");
    }
    // Reached on both branches, so the caller's monitor completes even when no software was chosen
    // or the catalog came back null.
    progress.worked(1);
    progress.done();
  }

  private IVelratorSoftwareCatalog getCatalog(URI toQuery, SubMonitor monitor) {
    return VelratorSoftwareInstallerManager.getDefault().getCatalogCache().getCatalog(toQuery,
        monitor);
  }

  protected CatalogCategory convertToCatalogCategory(ICategory db) {
    CatalogCategory category = new CatalogCategory();
    category.setId(db.getId());
    category.setName(db.getName());
    category.setDescription(db.getDescription());

    return category;
  }

  protected String resolveRepoUrl(IComponentPackage db) {
    return db.getPackageFile();
  }

  protected CatalogItem convertToCatalogItem(P2ComponentPackage db) {
    CatalogItem item = new CatalogItem();
    item.setId(db.getId());
    item.setCategoryId(db.getCategoryId());

    // For example, display name "Tools" with version string "1.2" yields "Tools (v1.2)".
    String nameWithVersion = MessageFormat.format("{0} (v{1})", //$NON-NLS-1$
        db.getDisplayName(), db.getVersionString());
    item.setName(nameWithVersion);

    String provider = ""; //$NON-NLS-1$

    item.setProvider(provider);
    item.setDescription(db.getDescription());

    item.setSiteUrl(resolveRepoUrl(db));

    item.getInstallableUnits().addAll(Arrays.asList(db.getIus()));

    return item;
  }

  /**
   * Returns the URI of the catalog that should be used from the given {@code url}. In nominal situations, this
   * URI will be exactly the given {@code url}. A catalog override can be enabled with the {@value #OVERRIDE_CATALOG_URL_OPTION}
   * and {@value #OVERRIDE_CATALOG_OPTION} system properties.
   *
   * @param url the default catalog URL to use, if no override is defined
   * @return the URI of the override catalog, the given {@code url}, or {@code null} if an error occurred while
   * converting the {@link URL} into an {@link URI}.
   */
  private URI getCatalogUri(URL url) {
    URI retVal = null;

    try {
      // If the conversion fails, retVal stays null and is returned unless an override replaces it.
      retVal = url.toURI();
    } catch (URISyntaxException e) {
      VelratorSoftwarePlugin.logException("Exception getting catalog URI", e);
    }

    if (OVERRIDE_CATALOG) {
      try {
        // The override takes effect only when the option is true and the URL property is set; when
        // only the option is set, the given URL is used.
        String overrideString = System.getProperty(OVERRIDE_CATALOG_URL_OPTION);

        if (overrideString != null) {
          // URI.create throws IllegalArgumentException on bad syntax; it is caught below, and the
          // value from the given URL is kept.
          retVal = URI.create(overrideString);
        }
      } catch (Exception ex) {
        VelratorSoftwarePlugin.logException("Exception parsing overriden catalgo URI", ex);
      }
    }

    return retVal;
  }

  public void setSoftwareChoices(IVelratorSoftware software) {
    fChosenSoftware = software;
  }
}
