package com.velrator.software.installer.ide.featureinstaller;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ServiceCaller;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Reads the installable units of the running p2 profile.
 */
public class P2Helper
{
    /**
     * @return the ids of all units installed in the running profile; empty when the running
     *         application has no p2 agent or profile
     */
    public Set<String> getInstalledFeatures(IProgressMonitor monitor)
    {
        Set<String> installed = new HashSet<>();
        // callOnce runs the lambda only when an agent service is registered; with no agent the set
        // stays empty.
        ServiceCaller.callOnce(getClass(), IProvisioningAgent.class, agent -> {
            IProfileRegistry registry = agent.getService(IProfileRegistry.class);
            // SELF is the profile of the running application.
            IProfile profile = registry != null ? registry.getProfile(IProfileRegistry.SELF) : null;
            if (profile != null)
            {
                // Only ids are kept, so several installed versions of one IU give a single entry.
                profile.query(QueryUtil.createIUAnyQuery(), monitor).forEach(iu -> installed.add(iu.getId()));
            }
        });
        return installed;
    }
}
