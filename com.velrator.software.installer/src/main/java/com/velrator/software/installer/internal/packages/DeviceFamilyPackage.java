/*
 * Device family description read by Gson, with display text, an icon, a filter and three lists of
 * IU ids. Localized "_nl" name and description take precedence when present. The two transient
 * flags are set by runtime code and never come from JSON.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.velrator.software.installer.internal.catalog.NlStringDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IFilterExpression;

public class DeviceFamilyPackage {

  private String name;

  @SerializedName("name_nl")
  @JsonAdapter(NlStringDeserializer.class)
  private String nameNl;

  private String icon;

  private String description;

  @SerializedName("description_nl")
  @JsonAdapter(NlStringDeserializer.class)
  private String descriptionNl;
  
  private List<String> ius;
  private List<String> iusAdditional;
  private List<String> iusDotNet;
  private String filter;
  /**
   * Transient, so both flags start as false after loading, regardless of the catalog contents.
   */
  private transient boolean isPartiallyInstalled = false;
  private transient boolean isInstall = false;

  public String getName() {
    return nameNl != null ? nameNl : name;
  }

  public String getIcon() {
    return icon;
  }

  public String getDescription() {
    return descriptionNl != null ? descriptionNl : description;
  }

  public List<String> getIUs() {
    // Each call returns a fresh list, empty when the key is missing, so callers may change it
    // without altering the family; the next two getters follow the same rule.
    return ius != null ? new ArrayList<>(ius) : new ArrayList<>();
  }

  public List<String> getAdditionalIUs() {
    return iusAdditional != null ? new ArrayList<>(iusAdditional) : new ArrayList<>();
  }
  
  public List<String> getDotNetIUs(){
    return iusDotNet != null ? new ArrayList<>(iusDotNet) : new ArrayList<>();
  }

  /**
   * Unlike AbstractComponentPackage.getFilter, this returns null rather than "" when no filter is
   * given.
   */
  public String getFilter() {
    return filter;
  }

  public IFilterExpression getFilterExpression() {
    return ExpressionUtil.parseLDAP(filter);
  }
  
  public boolean isPartiallyInstalled() {
    return isPartiallyInstalled;
  }
  
  public void setPartiallyInstalled(boolean isPartiallyInstalled) {
    this.isPartiallyInstalled = isPartiallyInstalled;
  }

  public boolean isInstall() {
    return isInstall;
  }

  public void setInstall(boolean isInstall) {
    this.isInstall = isInstall;
  }
}
