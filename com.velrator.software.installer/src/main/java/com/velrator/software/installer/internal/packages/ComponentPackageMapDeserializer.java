/*
 * Gson adapter for the catalog's "packages" value, producing a LinkedHashMap from package id to
 * package that follows the JSON order. It accepts an object keyed by id or an array of package
 * objects. Every element is dispatched on its "type" property to the matching concrete
 * AbstractComponentPackage subclass, and elements whose type is missing or unknown are left out.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velrator.software.installer.packages.IComponentPackage;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentPackageMapDeserializer implements JsonDeserializer<LinkedHashMap<String, IComponentPackage>> {

  @Override
  public LinkedHashMap<String, IComponentPackage> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    LinkedHashMap<String, IComponentPackage> deserializedPackages = new LinkedHashMap<>();
    
    if (json.isJsonObject()) {
      deserializeMap(json, context, deserializedPackages);
    } else if (json.isJsonArray()) {
      deserializeArray(json, context, deserializedPackages);
    }
    
    return deserializedPackages;
  }
  
  private void deserializeMap(JsonElement json, JsonDeserializationContext context, LinkedHashMap<String, IComponentPackage> deserializedPackages) {
    JsonObject jsonObject = json.getAsJsonObject();
    
    for (Map.Entry<String, JsonElement> entries : jsonObject.entrySet()) {
      String id = entries.getKey();
      // The JSON key is set as the package id, overriding any "id" inside the body, so the map key
      // and getId always agree in object form.
      AbstractComponentPackage deserializedPackage = deserialisePackage(entries.getValue(), context);
      
      if (deserializedPackage != null) {
        deserializedPackage.setId(id);
        deserializedPackages.put(id, deserializedPackage);
      }
    }
  }
  
  private void deserializeArray(JsonElement json, JsonDeserializationContext context, LinkedHashMap<String, IComponentPackage> deserializedPackages) {
    JsonArray jsonArray = json.getAsJsonArray();
    
    for (JsonElement entries : jsonArray) {
      AbstractComponentPackage deserializedPackage = deserialisePackage(entries, context);
      
      // Array entries with no id are dropped. A repeated id replaces the earlier package, but the
      // LinkedHashMap keeps that earlier position in the order.
      if (deserializedPackage != null && deserializedPackage.getId() !=  null) {
        deserializedPackages.put(deserializedPackage.getId(), deserializedPackage);
      }
    }
  }
  
  private AbstractComponentPackage deserialisePackage(JsonElement element, JsonDeserializationContext context) {
    // getAsJsonObject throws if an element is not a JSON object, and that failure ends the whole
    // catalog parse.
    JsonObject jsonObject = element.getAsJsonObject();
    if (jsonObject.has(AbstractComponentPackage.PROPERTY_TYPE)) {
      // The type is lowercased with the default locale, so "P2" or "Installer" also match;
      // anything unmatched falls through and returns null.
      switch (jsonObject.get(AbstractComponentPackage.PROPERTY_TYPE).getAsString().toLowerCase()) {
        case AbstractComponentPackage.TYPE_P2:
          return context.deserialize(element, P2ComponentPackage.class);
        case AbstractComponentPackage.TYPE_INSTALLER:
          return context.deserialize(element, InstallableComponentPackage.class);
        case AbstractComponentPackage.TYPE_EXTRACTABLE:
          return context.deserialize(element, ExtractablePackage.class);
      }
    }
    return null;
  }
}
