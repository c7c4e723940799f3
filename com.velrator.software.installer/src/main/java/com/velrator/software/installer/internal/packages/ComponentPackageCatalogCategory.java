package com.velrator.software.installer.internal.packages;

import com.google.gson.annotations.SerializedName;
import com.velrator.software.installer.packages.IComponentPackageCategory;

/**
 * A catalog category read by Gson; in the keyed form of "categories" the id comes from the key.
 */
public class ComponentPackageCatalogCategory implements IComponentPackageCategory {
  @SerializedName("id")
  private String fId;
  @SerializedName("name")
  private String fName;
  @SerializedName("description")
  private String fDescription;

  @Override
  public String getId() {
    return fId;
  }

  /**
   * Lets the id be filled from the map key in the keyed form of "categories", where the JSON
   * object itself may carry no "id".
   */
  public void setId(String id) {
    fId = id;
  }

  @Override
  public String getName() {
    return fName;
  }

  @Override
  public String getDescription() {
    return fDescription;
  }
}
