/*
 * For each product feature, collects its repository and the newest unit for each listed id. It
 * then resolves one p2 install of all those units against all those repositories and opens the
 * install wizard with the resolved operation. Insertion-ordered sets keep the features' order, and
 * a repeated repository or unit is added only once. A failure while loading, querying or resolving
 * is logged, and then no wizard opens.
 */
package com.velrator.software.installer.ide.featureinstaller;

import com.velrator.software.installer.productfeatureinstaller.IProductFeature;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens p2's install wizard for the installable units of product features, taken from the features'
 * repositories. It is run off the UI thread: the repositories are loaded and the install resolved
 * there, and the wizard is opened on the display thread of the given shell.
 */
public class InstallRunner
{
    /**
     * The features' order sets the order of the repositories and units passed to p2.
     */
    private final List<IProductFeature> features;

    public InstallRunner(List<IProductFeature> features)
    {
        this.features = features;
    }

    public void openInstallWizard(Shell shell)
    {
        ProvisioningUI ui = ProvisioningUI.getDefaultUI();
        ProvisioningSession session = ui.getSession();
        NullProgressMonitor monitor = new NullProgressMonitor();
        Set<URI> repositories = new LinkedHashSet<>();
        Set<IInstallableUnit> units = new LinkedHashSet<>();
        try
        {
            for (IProductFeature feature : features)
            {
                URI repository = feature.getRepoUri();
                // Only a repository not seen before is registered with the tracker, but the
                // metadata load below runs for every feature, even one sharing a repository.
                if (repositories.add(repository))
                {
                    ui.getRepositoryTracker().addRepository(repository, null, session);
                }
                IMetadataRepository metadata = ui.loadMetadataRepository(repository, false, monitor);
                for (String id : feature.getIus())
                {
                    // The id query is wrapped in a latest query, so each id adds at most its
                    // highest version, and an id the repository lacks adds nothing.
                    metadata.query(QueryUtil.createLatestQuery(QueryUtil.createIUQuery(id)), monitor)
                            .forEach(units::add);
                }
            }
            InstallOperation operation = ui.getInstallOperation(units, repositories.toArray(new URI[0]));
            IStatus status = operation.resolveModal(monitor);
            // Severity above WARNING means ERROR or CANCEL. OK, INFO and WARNING resolutions go on
            // to the wizard.
            if (status.getSeverity() > IStatus.WARNING)
            {
                throw new CoreException(status);
            }
            // asyncExec returns at once, and the wizard opens later with the same unit set and the
            // operation already resolved here.
            shell.getDisplay().asyncExec(() -> ui.openInstallWizard(units, operation, null));
        }
        catch (CoreException e)
        {
            ILog.of(getClass()).error("Unable to prepare the install of product features", e);
        }
    }
}
