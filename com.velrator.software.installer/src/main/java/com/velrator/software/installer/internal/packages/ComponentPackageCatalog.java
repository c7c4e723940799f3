/*
 * Root of a package catalog as read by Gson: "categories" and "packages" each go through a custom
 * adapter that accepts either a JSON object keyed by id or a JSON array. The packages map is keyed
 * by package id, and the adapter builds it as a LinkedHashMap, so the catalog's order carries
 * through every query here. Callers look up packages by id or by class, filter them for device
 * families, collect their direct requirements, and can remove entries in place through an
 * IPackageFilter. The display name is transient and is set after loading.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.velrator.software.installer.internal.VelratorSoftwarePlugin;
import com.velrator.software.installer.packages.IComponentPackage;
import com.velrator.software.installer.packages.IComponentPackageCatalog;
import com.velrator.software.installer.packages.IComponentPackageCategory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComponentPackageCatalog implements IComponentPackageCatalog {
  @SerializedName("categories")
  @JsonAdapter(ComponentPackageCatalogCategoryDeserializer.class)
  private List<ComponentPackageCatalogCategory> fCategories;
  @SerializedName("packages")
  @JsonAdapter(ComponentPackageMapDeserializer.class)
  private Map<String, IComponentPackage> fPackages;
  private transient String fName;
  
  @Override
  public IComponentPackage getPackage(String id) {
    return fPackages.get(id);
  }
  
  public Set<IComponentPackage> getAllPackages() {
    // Returns a copy in catalog order, so callers can change the returned set without touching the
    // catalog.
    return new LinkedHashSet<>(fPackages.values());
  }
  
  public String getName() {
    return fName != null ? fName : "Other"; //$NON-NLS-1$
  }
  
  public void setName(String name) {
    this.fName = name;
  }
  
  /**
   * Starts from the plugin's base filter properties. It then adds "family" as every id followed by
   * ';', so {"a","b"} gives "a;b;", and sets "userSelectable" to "true".
   */
  protected Map<String, String> getFilterMap(String[] deviceFamilies) {
    Map<String, String> toReturn = VelratorSoftwarePlugin.getBaseFilterMap();
    
      StringBuilder builder = new StringBuilder();
      for(String id : deviceFamilies){
        builder.append(id).append(';');
      }
      toReturn.put("family", builder.toString()); //$NON-NLS-1$
      toReturn.put("userSelectable", "true"); //$NON-NLS-1$ //$NON-NLS-2$
      
      return toReturn;
  }
  
  public IComponentPackage[] getFilteredPackages(String[] deviceFamilies) {
    Map<String, String> filter = getFilterMap(deviceFamilies);
    
    ArrayList<IComponentPackage> found = new ArrayList<>();
    for (IComponentPackage software : fPackages.values()) {
      // A package is offered only when its filter matches these properties and it is not already
      // installed.
      if (software.matchesFilter(filter) && !software.isInstalled()) {
        found.add(software);
      }
    }
    
    return found.toArray(new IComponentPackage[found.size()]);
  }
  
  /**
   * Resolves one level only: for A→B→C, passing {A} yields {B}, not C. Required ids that are not
   * in the catalog are skipped, and the input packages are not added unless another input requires
   * them.
   */
  public Set<IComponentPackage> resolveRequired(Set<IComponentPackage> toResolve) {
    Set<IComponentPackage> resolved = new LinkedHashSet<>();
    for (IComponentPackage component : toResolve) {
      if (component.getRequires() != null) {
        for (String requiredId : component.getRequires()) {
          if (fPackages.containsKey(requiredId)) {
            resolved.add(fPackages.get(requiredId));
          }
        }
      }
    }
    
    return resolved;
  }

  public IComponentPackageCategory[] getCategories() {
    return fCategories != null ? fCategories.toArray(new IComponentPackageCategory[0])
        : new IComponentPackageCategory[0];
  }

  @SuppressWarnings("unchecked")
  public <T extends IComponentPackage> Set<T> getPackages(Class<T> clazz) {
    Set<T> packages = new LinkedHashSet<>();
    for (IComponentPackage software : fPackages.values()) {
      if (clazz.isInstance(software)) {
        packages.add((T) software);
      }
    }
    return packages;
  }
  
  public void filterPackages(IPackageFilter filter) {
    List<String> toRemove = new ArrayList<>();
    // Keys are gathered first and removed afterwards, because removing from the map inside its own
    // forEach would fail with a concurrent modification error.
    fPackages.forEach((k, v) -> {
      if (filter.removePackage(v)) {
        toRemove.add(k);
      }
    });
    toRemove.forEach(v -> fPackages.remove(v));
  }
  
  @FunctionalInterface
  public interface IPackageFilter {
    boolean removePackage(IComponentPackage p);
  }
}
