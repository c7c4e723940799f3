/*
 * Turns a JSON string into an OSGi Filter, and reports a filter with bad syntax as a Gson parse
 * error with the syntax error attached as its cause.
 */
package com.velrator.software.installer.ide.featureinstaller.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Reads a feature's platform filter from its LDAP filter string, for example
 * "(osgi.os=linux)".
 */
public class IdeFeaturePlatformFilterDeserializer implements JsonDeserializer<Filter>
{
    @Override
    public Filter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
    {
        try
        {
            return FrameworkUtil.createFilter(json.getAsString());
        }
        catch (InvalidSyntaxException e)
        {
            // The element's JSON text is put into the message, so the rejected filter appears in
            // the log.
            throw new JsonParseException("Invalid platform filter " + json, e);
        }
    }
}
