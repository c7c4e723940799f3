/*
 * Gson-bound model of the product index: display groups for features, and per product a map from
 * version string to primary and secondary feature list URIs. FeatureInstallerService looks up a
 * product by id, then a version by major.minor.micro, and resolves the returned URIs against the
 * index URI.
 */
package com.velrator.software.installer.ide.featureinstaller;

import com.google.gson.annotations.JsonAdapter;
import com.velrator.software.installer.ide.featureinstaller.gson.IdeProductFeatureGroupDeserializer;
import com.velrator.software.installer.productfeatureinstaller.IProductFeatureGroup;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IdeProductList
{
    public static class IdeProductFeatureGroup implements IProductFeatureGroup
    {
        /**
         * Index Integer.MAX_VALUE sorts it after every other indexed group; its id "misc" is the
         * default group for features from secondary lists.
         */
        public static final IdeProductFeatureGroup MISC_GROUP = new IdeProductFeatureGroup(Integer.MAX_VALUE, "misc", "Miscellaneous");

        private String id;
        private final String name;

        /**
         * transient, so Gson neither reads nor writes it; -1 means no index was given.
         */
        private transient int index = -1;

        public IdeProductFeatureGroup(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public IdeProductFeatureGroup(int index, String id, String name)
        {
            this(id, name);
            this.index = index;
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public void setIndex(int index)
        {
            this.index = index;
        }

        public int getIndex()
        {
            return index;
        }
    }

    public static class IdeProductVersion
    {
        private URI primaryFeatureList;

        /**
         * Empty rather than null when the JSON omits it.
         */
        private List<URI> secondaryFeatureLists = Collections.emptyList();

        public URI getPrimaryFeatureList()
        {
            return primaryFeatureList;
        }

        public List<URI> getSecondaryFeatureLists()
        {
            return secondaryFeatureLists;
        }
    }

    public static class IdeProduct
    {
        private String name;
        private Map<String, IdeProductVersion> versions;

        public String getName()
        {
            return name;
        }

        /**
         * Null when the product has no entry for that version string.
         */
        public IdeProductVersion getVersion(String version)
        {
            return versions.get(version);
        }
    }

    /**
     * Groups are read through a custom deserializer rather than Gson's default list handling.
     */
    @JsonAdapter(IdeProductFeatureGroupDeserializer.class)
    private List<IdeProductFeatureGroup> featureGroups = Collections.emptyList();

    private Map<String, IdeProduct> products;

    public List<IdeProductFeatureGroup> getFeatureGroups()
    {
        return Collections.unmodifiableList(featureGroups);
    }

    public IdeProduct getProduct(String id)
    {
        return products.get(id);
    }
}
