package com.velrator.software.installer.ide.featureinstaller.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.velrator.software.installer.ide.featureinstaller.IdeProductList.IdeProductFeatureGroup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Accepts feature groups either as an object keyed by id or as a plain array. Each group keeps the
 * index of its place, by which groups are ordered; any other JSON shape gives an empty list.
 */
public class IdeProductFeatureGroupDeserializer implements JsonDeserializer<List<IdeProductFeatureGroup>>
{
    @Override
    public List<IdeProductFeatureGroup> deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException
    {
        List<IdeProductFeatureGroup> groups = new ArrayList<>();
        if (json.isJsonObject())
        {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet())
            {
                // Entries that deserialize to null are skipped and use up no index, so indexes
                // stay 0, 1, 2 with no gaps.
                IdeProductFeatureGroup group = context.deserialize(entry.getValue(), IdeProductFeatureGroup.class);
                if (group != null)
                {
                    // The object key overwrites any id inside the entry.
                    group.setId(entry.getKey());
                    // The index is the number of groups kept so far; for example, the third kept
                    // group gets 2.
                    group.setIndex(groups.size());
                    groups.add(group);
                }
            }
        }
        else if (json.isJsonArray())
        {
            for (JsonElement element : json.getAsJsonArray())
            {
                // Array entries keep whatever id their own fields carry.
                IdeProductFeatureGroup group = context.deserialize(element, IdeProductFeatureGroup.class);
                if (group != null)
                {
                    group.setIndex(groups.size());
                    groups.add(group);
                }
            }
        }
        return groups;
    }
}
