/*
 * Gson-bound model of one feature list: features with their IUs, an optional platform filter and a
 * requirement tree, plus named shared requirements and a repository URI. After parsing,
 * updateParents must be called so each feature and requirement node holds a link to its list;
 * SHARED checks and getRepoUri read through that link. getApplicableFeatures evaluates each
 * feature's requirement tree against a project, while getAllFeatures applies only the platform
 * filter. setDefaultGroup fills in the group for features that name none.
 */
package com.velrator.software.installer.ide.featureinstaller;

import com.google.common.collect.Maps;
import com.google.gson.annotations.JsonAdapter;
import com.velrator.software.installer.ide.featureinstaller.gson.IdeFeaturePlatformFilterDeserializer;
import com.velrator.software.installer.productfeatureinstaller.IProductFeature;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Filter;

public class IdeFeatureList
{
    private List<AvailableFeature> features = new ArrayList<>();
    /**
     * Named requirements that SHARED nodes refer to by putting the name in their data field.
     */
    private Map<String, FeatureRequirement> sharedApplicabilityChecks = Collections.emptyMap();
    private URI repoUri;

    /**
     * One node of a requirement tree: AND and OR combine children, while NATURE, FILE and
     * MBS_TOOLCHAIN test the project against data.
     */
    private static class FeatureRequirement
    {
        public enum RequirementType
        {
            AND, OR, NATURE, FILE, MBS_TOOLCHAIN, SHARED
        }

        private RequirementType type;
        private String data;

        private List<FeatureRequirement> children = Collections.emptyList();

        private IdeFeatureList parent;

        /**
         * Evaluates recursively; by allMatch and anyMatch, an AND with no children is true and an
         * OR with none is false. A CoreException makes this node false. A SHARED name missing from
         * the map, or a node whose parent was never set, is false.
         */
        public boolean isMatch(IProject project)
        {
            try
            {
                switch (type)
                {
                case AND:
                    return children.stream().allMatch(r -> r.isMatch(project));
                case OR:
                    return children.stream().anyMatch(r -> r.isMatch(project));
                case NATURE:
                    return project.hasNature(data);
                case FILE:
                    // data is a path relative to the project, e.g. "Makefile".
                    return project.getFile(data).exists();
                case MBS_TOOLCHAIN:
                    return matchesMbsToolchainId(project);
                case SHARED:
                    if (parent != null && parent.sharedApplicabilityChecks.containsKey(data))
                    {
                        return parent.sharedApplicabilityChecks.get(data).isMatch(project);
                    }
                    else
                    {
                        return false;
                    }
                default:
                    return false;
                }
            }
            catch (CoreException e)
            {
                Platform.getLog(this.getClass()).error("Error checking if feature required", e);
                return false;
            }
        }

        /**
         * Follows project description, then the managed-build configuration, then its toolchain; a
         * missing link at any step gives false.
         */
        private boolean matchesMbsToolchainId(IProject project)
        {
            ICProjectDescription desc = CCorePlugin.getDefault().getProjectDescription(project, false);
            IConfiguration config = null;
            if (desc != null)
            {
                ICConfigurationDescription[] configDescs = desc.getConfigurations();
                // Only the first configuration is checked
                config = ManagedBuildManager.getConfigurationForDescription(configDescs[0]);
            }
            IToolChain tc = null;
            if (config != null)
            {
                tc = config.getToolChain();
            }
            if (tc != null)
            {
                // data is a regular expression that must match the whole id, e.g. "gnu.*" matches
                // "gnu.cross.exe" but "cross" does not.
                return tc.getId().matches(data);
            }
            else
            {
                return false;
            }
        }

        /**
         * Recursive, so every node below this one gets the same list.
         */
        private void setParentList(IdeFeatureList parent)
        {
            this.parent = parent;
            for (FeatureRequirement child : children)
            {
                child.setParentList(parent);
            }
        }
    }

    public static class AvailableFeature implements IProductFeature
    {
        /**
         * Snapshot of the system properties taken once at class initialisation; properties set
         * later are not seen by platform filters.
         */
        private static final Map<String, String> systemPropertiesMap;

        static
        {
            Map<String, String> convertedMap = null;
            try
            {
                // Guava throws ClassCastException for a non-String key and NullPointerException
                // for a null key or value; then no filter can match any property.
                convertedMap = Maps.fromProperties(System.getProperties());
            }
            catch (ClassCastException | NullPointerException e)
            {
                convertedMap = Collections.emptyMap();
                Platform.getLog(IdeFeatureList.class).error("Error parsing System properties", e);
            }
            systemPropertiesMap = convertedMap;
        }

        private String name;

        /**
         * Default used when the JSON gives no severity.
         */
        private SeverityType severity = SeverityType.WARN;

        private Set<String> p2Ius = Collections.emptySet();

        private FeatureRequirement requirementChecks;

        private IdeFeatureList parent;

        /**
         * Null until setDefaultGroup fills it, unless the JSON sets it.
         */
        private String groupId = null;

        @JsonAdapter(IdeFeaturePlatformFilterDeserializer.class)
        private Filter platformFilter = null;

        @Override
        public String getName()
        {
            return name;
        }

        public String getGroupId()
        {
            return groupId;
        }

        @Override
        public SeverityType getSeverity()
        {
            return severity;
        }

        public boolean isPlatformSupported()
        {
            // No filter means every platform is supported; otherwise the OSGi LDAP filter is
            // matched against the property snapshot, e.g. (os.name=Linux).
            return platformFilter != null ? platformFilter.matches(systemPropertiesMap) : true;
        }

        @Override
        public Set<String> getIus()
        {
            return Collections.unmodifiableSet(p2Ius);
        }

        /**
         * A feature with no requirement checks is never applicable to a project, though
         * getAllFeatures still lists it.
         */
        public boolean isApplicable(IProject project)
        {
            if (!isPlatformSupported())
            {
                return false;
            }
            if (requirementChecks != null)
            {
                return requirementChecks.isMatch(project);
            }
            else
            {
                return false;
            }
        }

        private void setParentList(IdeFeatureList parent)
        {
            this.parent = parent;
            if (requirementChecks != null)
            {
                requirementChecks.setParentList(parent);
            }
        }

        @Override
        public URI getRepoUri()
        {
            // Relies on setParentList having run; before updateParents the parent is null.
            return parent.repoUri;
        }
    }

    /**
     * Must be called once after Gson parsing and before any query on this list.
     */
    public void updateParents()
    {
        for (AvailableFeature feature : features)
        {
            feature.setParentList(this);
        }
        for (FeatureRequirement check : sharedApplicabilityChecks.values())
        {
            check.setParentList(this);
        }
    }

    public List<IProductFeature> getApplicableFeatures(IProject project)
    {
        // Copied into an ArrayList because Stream.toList is unmodifiable, so callers may change
        // the result.
        return new ArrayList<>(features.stream().filter(f -> f.isApplicable(project)).toList());
    }

    public List<IProductFeature> getAllFeatures()
    {
        return new ArrayList<>(features.stream().filter(AvailableFeature::isPlatformSupported).toList());
    }

    /**
     * Groups named in the JSON win; only features still without a group take this id.
     */
    public void setDefaultGroup(String groupId)
    {
        for (AvailableFeature feature : features)
        {
            if (feature.groupId == null)
            {
                feature.groupId = groupId;
            }
        }
    }
}
