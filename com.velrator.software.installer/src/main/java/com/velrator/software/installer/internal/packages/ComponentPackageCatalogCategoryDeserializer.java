/*
 * Gson adapter for the catalog's "categories" value, accepting either an object whose keys are
 * category ids or an array of category objects. Each element is handed back to the Gson context to
 * be built as a ComponentPackageCatalogCategory, and null results are dropped. Any other kind of
 * JSON element yields an empty list rather than an error.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComponentPackageCatalogCategoryDeserializer
    implements JsonDeserializer<List<ComponentPackageCatalogCategory>> {
  @Override
  public List<ComponentPackageCatalogCategory> deserialize(JsonElement json, Type typeOfT,
      JsonDeserializationContext context) throws JsonParseException {
    List<ComponentPackageCatalogCategory> deserializedCategories = new ArrayList<>();
    if (json.isJsonObject()) {
      deserializeMap(json, context, deserializedCategories);
    } else if (json.isJsonArray()) {
      deserializeArray(json, context, deserializedCategories);
    }

    return deserializedCategories;
  }

  private void deserializeMap(JsonElement json, JsonDeserializationContext context,
      List<ComponentPackageCatalogCategory> deserializedCategories) {
    // In object form the key is written into the category with setId, overriding any id given
    // inside the body, and the list keeps the JSON key order.
    JsonObject jsonObject = json.getAsJsonObject();
    for (Map.Entry<String, JsonElement> entries : jsonObject.entrySet()) {
      String id = entries.getKey();
      ComponentPackageCatalogCategory deserialized = context.deserialize(entries.getValue(),
          ComponentPackageCatalogCategory.class);
      if (deserialized != null) {
        deserialized.setId(id);
        deserializedCategories.add(deserialized);
      }
    }
  }
  
  private void deserializeArray(JsonElement json, JsonDeserializationContext context,
      List<ComponentPackageCatalogCategory> deserializedCategories) {
    // In array form each category's id comes only from its own body, and unlike the package
    // adapter, entries without an id are still kept.
    JsonArray jsonArray = json.getAsJsonArray();
    for (JsonElement entries : jsonArray) {
      ComponentPackageCatalogCategory deserialized = context.deserialize(entries,
          ComponentPackageCatalogCategory.class);
      if (deserialized != null) {
        deserializedCategories.add(deserialized);
      }
    }
  }
}
