/*
 * Describes one installable catalog entry, filled in by Gson from catalog JSON through the
 * @SerializedName keys. Each "_nl" key is read through NlStringDeserializer, and the getters
 * prefer that localized value whenever it is non-null. Filters are kept as raw LDAP strings and
 * parsed with ExpressionUtil only when an expression is asked for. The install selection flag is
 * transient, so it is set at runtime and never read from or written to JSON. Concrete subclasses
 * add their type-specific data and decide how installation is detected.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.velrator.software.installer.internal.catalog.NlStringDeserializer;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IPackageDownloadInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IFilterExpression;

public abstract class AbstractComponentPackage implements IComponentPackage {
  /**
   * These lowercase values are what ComponentPackageMapDeserializer compares the lowercased "type"
   * property against, so they must stay lowercase or no package of that kind will ever match.
   */
  public static final String TYPE_P2="p2"; //$NON-NLS-1$
  public static final String TYPE_INSTALLER="installer"; //$NON-NLS-1$
  public static final String TYPE_EXTRACTABLE="extractable"; //$NON-NLS-1$
  public static final String PROPERTY_TYPE="type"; //$NON-NLS-1$
  
  @SerializedName(PROPERTY_TYPE)
  private String fType;
  @SerializedName("id")
  private String fId;
  @SerializedName("name")
  private String fDisplayName;
  @SerializedName("name_nl")
  @JsonAdapter(NlStringDeserializer.class)
  private String fDisplayNameNl;
  @SerializedName("description")
  private String fDescription;
  @SerializedName("description_nl")
  @JsonAdapter(NlStringDeserializer.class)
  private String fDescriptionNl;
  @SerializedName("category")
  private String fCategoryId;
  @SerializedName("versionString")
  private String fVersionString;
  @SerializedName("file")
  private String fPackageFile;
  /**
   * Boxed Long so that a missing "installSize" key stays null instead of becoming 0;
   * getInstallSize turns that null into 0.
   */
  @SerializedName("installSize")
  private Long fInstallSize;
  @SerializedName("tempSize")
  private Long fTempSize;
  @SerializedName("licenseFile")
  private String fLicenseFile;
  @SerializedName("licenseUrl")
  private String fLicenseUrl;
  @SerializedName("licenseUrl_nl")
  @JsonAdapter(NlStringDeserializer.class)
  private String fLicenseUrlNl;
  @SerializedName("filter")
  private String fFilter;
  @SerializedName("projectFilter")
  private String fProjectFilter;
  
  @SerializedName("downloadInfo")
  private PackageDownloadInfo fDownloadInfo;
  @SerializedName("requires")
  private String[] fRequires;
  @SerializedName("attributes")
  private HashMap<String, String> fAttributes;
  

  /**
   * Transient, so Gson skips it: the user's install choice starts as false after loading and is
   * changed only through setInstall.
   */
  private transient boolean fInstall;
  
  public String getType() {
    return fType;
  }
  
  @Override
  public String getId() {
    return fId;
  }

  public void setId(String id) {
    fId = id;
  }
  
  @Override
  public String getDisplayName() {
    // A value stored by setDisplayName is hidden here while a localized name is present, because
    // the setter only writes the plain field.
    return fDisplayNameNl != null ? fDisplayNameNl : fDisplayName;
  }

  public void setDisplayName(String displayName) {
    this.fDisplayName = displayName;
  }

  @Override
  public String getDescription() {
    return fDescriptionNl != null ? fDescriptionNl : fDescription;
  }

  public void setDescription(String description) {
    this.fDescription = description;
  }
  
  public String getCategoryId() {
    return fCategoryId;
  }
  
  @Override
  public String getVersionString() {
    return fVersionString;
  }

  public void setVersionString(String version) {
      this.fVersionString = version;
  }
  
  @Override
  public String getPackageFile() {
    return fPackageFile;
  }

  public void setPackageFile(String packageFile) {
      this.fPackageFile = packageFile;
  }
  
  public long getInstallSize() {
    // Maps a missing size to 0 so callers can add sizes without checking for null first.
    return fInstallSize == null ? 0 : fInstallSize;
  }
  
  public void setInstallSize(long size) {
      this.fInstallSize = size;
  }
  
  @Override
  public IPackageDownloadInfo getDownloadInfo() {
    return fDownloadInfo;
  }
  
  @Override
  public String[] getRequires() {
    return fRequires;
  }
  
  public void setLicenseFile(String licenseFile) {
    this.fLicenseFile = licenseFile;
  }
  
  /**
   * Returns null when the file does not exist. Otherwise it decodes the file as UTF-8 and ends
   * every line, the last one included, with the platform separator, so "a\r\nb" is read as "a" +
   * sep + "b" + sep.
   */
  protected String readFile(IPath location) throws IOException {
    String toReturn = null;

    File file = location.toFile();
    if (file.exists()) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));

        StringBuilder buffer = new StringBuilder();
        String line;
        String separator = System.lineSeparator();
        while ((line = reader.readLine()) != null) {
          buffer.append(line).append(separator);
        }
        
        toReturn = buffer.toString();
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            //ignore
          }
        }
      }
    }
    return toReturn;
  }
  
  public String getLicenseUrl() {
    return fLicenseUrlNl != null ? fLicenseUrlNl : fLicenseUrl;
  }
  
  public String getFilter() {
    // Gives an empty string rather than null when the catalog has no "filter" key;
    // getFilterExpression still parses the raw field.
    return fFilter != null ? fFilter : ""; //$NON-NLS-1$
  }
  
  public IFilterExpression getFilterExpression() {
    return ExpressionUtil.parseLDAP(fFilter);
  }
  
  public String getProjectFilter() {
    return fProjectFilter != null ? fProjectFilter : ""; //$NON-NLS-1$
  }
  
  public IFilterExpression getProjectFilterExpression() {
    return ExpressionUtil.parseLDAP(fProjectFilter);
  }
  
  public void setFilter(String filter) {
    this.fFilter = filter;
  }
  
  @Override
  public boolean isInstall() {
    return fInstall;
  }
  
  @Override
  public void setInstall(boolean install) {
    this.fInstall = install;
  }
  
  /**
   * Returns null both when the entry has no "attributes" object at all and when the key is absent
   * from it.
   */
  public String getAttributeValue(String key) {
    if (fAttributes != null) {
      return fAttributes.get(key);
    }
    return null;
  }
}
