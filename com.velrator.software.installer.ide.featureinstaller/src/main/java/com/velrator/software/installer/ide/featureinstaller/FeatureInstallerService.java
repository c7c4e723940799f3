/*
 * Loads a JSON product index and the feature lists it points to, then reports which features are
 * not yet installed. Activation starts loadFeatureList on a single-thread executor. The load reads
 * the installed IUs through P2Helper and parses the index with Gson to find the running product's
 * version entry. It then resolves the primary and secondary list URIs against the index URI,
 * publishes the parsed lists and a status, and sends EVENT_TOPIC_LOAD_COMPLETE. The query methods
 * read featureLists, installedIus and groups, so getMissingFeatures returns an empty list until
 * the load assigns featureLists. openInstallWizard hands the chosen features to InstallRunner.
 */
package com.velrator.software.installer.ide.featureinstaller;

import com.google.gson.Gson;
import com.velrator.software.installer.productfeatureinstaller.IProductFeature;
import com.velrator.software.installer.productfeatureinstaller.IProductFeatureGroup;
import com.velrator.software.installer.productfeatureinstaller.IProductFeatureInstallerService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component(service = { FeatureInstallerService.class, IProductFeatureInstallerService.class }, scope = ServiceScope.SINGLETON)
public class FeatureInstallerService implements IProductFeatureInstallerService
{
    private P2Helper p2Utils = new P2Helper();
    // Replaced as a whole at the end of the load and never mutated, so readers see either the
    // empty set or the finished lists.
    private Set<IdeFeatureList> featureLists = Collections.emptySet();
    // Goes from this warning to "started", then to OK, warning or error as the load proceeds;
    // getLoadStatus returns it as it stands.
    private IStatus loadStatus = Status.warning("Feature list loading not started");

    // Read once when the class loads; the system property, when set, replaces the default index
    // location.
    private static final String INDEX_URI_STRING = System.getProperty("com.velrator.software.installer.ide.featureinstaller.indexUri",
            "https://packages.example/ide/products/index.json");

    private URI getListUri()
    {
        return URI.create(INDEX_URI_STRING);
    }

    // Falls back to "UNKNOWN" when no product is running, so the index lookup then finds nothing
    // unless it has a product under that key.
    private String getProductId()
    {
        IProduct p = Platform.getProduct();
        if (p != null)
        {
            return p.getId();
        }
        else
        {
            return "UNKNOWN";
        }
    }

    private String getProductName()
    {
        IProduct p = Platform.getProduct();
        if (p != null)
        {
            return p.getName();
        }
        else
        {
            return "IDE";
        }
    }

    // Drops the qualifier, e.g. a bundle version 2.4.1.qualifier gives "2.4.1"; this string is the
    // key looked up in the product's versions map. Null when there is no product or defining
    // bundle.
    private String getProductVersion()
    {
        IProduct p = Platform.getProduct();
        Bundle b = p != null ? p.getDefiningBundle() : null;
        if (b != null)
        {
            Version v = b.getVersion();
            return String.format("%d.%d.%d", v.getMajor(), v.getMinor(), v.getMicro());
        }
        else
        {
            return null;
        }
    }

    @Reference
    private IWorkspace workspace;
    @Reference
    private EventAdmin eventAdmin;
    @Reference
    private ILog log;
    // One thread, so the load runs off the activating thread and tasks run one at a time.
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // IU ids already installed; a feature counts as missing unless every one of its IUs is in this
    // set.
    private Set<String> installedIus = Collections.emptySet();

    @Activate
    private void activate()
    {
        // Runs asynchronously so activation doesn't wait on network reads; clients learn of
        // completion from the load-complete event.
        executor.submit(this::loadFeatureList);
    }

    @Deactivate
    private void deactivate()
    {
        // Lets a load already running finish but accepts no new tasks.
        executor.shutdown();
    }

    // Insertion order is display order: the running product's group first, then the index's
    // groups, then MISC_GROUP last. Synchronized, as getGroups copies it while the load adds to it.
    private Set<IProductFeatureGroup> groups = Collections.synchronizedSet(new LinkedHashSet<>());

    // Each call builds a new group from the running product's id and name; its id becomes the
    // default group for primary-list features.
    private IdeProductList.IdeProductFeatureGroup generateProductGroup()
    {
        return new IdeProductList.IdeProductFeatureGroup(getProductId(), getProductName());
    }

    // Builds every feature list and sets loadStatus. A missing, unreadable, empty or malformed
    // index or primary list gives an error status with an empty list in its place. A failed
    // secondary list only downgrades an OK status to a warning, so an earlier error is kept. The
    // load event is sent in every case.
    private void loadFeatureList()
    {
        loadStatus = Status.warning("Feature list loading started");
        // Set before any list is read, so it is in place when the completion event prompts clients
        // to query.
        installedIus = Collections.unmodifiableSet(p2Utils.getInstalledFeatures(new NullProgressMonitor()));
        Gson gson = new Gson();
        URI mainListUri = getListUri();
        URI featureListUri = null;
        List<URI> secondaryUris = new ArrayList<>();
        IdeProductList.IdeProductFeatureGroup productGroup = generateProductGroup();
        if (mainListUri != null)
        {
            try (Reader reader = new InputStreamReader(mainListUri.toURL().openStream()))
            {
                IdeProductList productList = gson.fromJson(reader, IdeProductList.class);
                // An index without a products map makes this throw a NullPointerException, which
                // the catch below logs.
                IdeProductList.IdeProduct product = productList.getProduct(getProductId());
                productGroup = generateProductGroup();
                // Added ahead of the index's groups so the running product's group is listed
                // first.
                groups.add(productGroup);
                groups.addAll(productList.getFeatureGroups());

                if (product != null)
                {
                    IdeProductList.IdeProductVersion version = product.getVersion(getProductVersion());
                    // A relative entry resolves against the index URI's directory, e.g. an index
                    // at /ide/products/index.json and entry v2/features.json give
                    // /ide/products/v2/features.json.
                    featureListUri = version != null ? mainListUri.resolve(version.getPrimaryFeatureList()) : null;
                    if (version != null && version.getSecondaryFeatureLists() != null)
                    {
                        for (URI features : version.getSecondaryFeatureLists())
                        {
                            secondaryUris.add(mainListUri.resolve(features));
                        }
                    }
                }
                else
                {
                    log.error("Unable to get product feature list - No running product");
                }
            }
            catch (IOException | RuntimeException e)
            {
                log.error("Unable to get product feature list URI", e);
            }
        }
        // Outside the try, so the misc group is still added when the index could not be read.
        groups.add(IdeProductList.IdeProductFeatureGroup.MISC_GROUP);

        Set<IdeFeatureList> featureLists = new LinkedHashSet<>();
        IdeFeatureList mainFeatureList;
        // Null when the index failed or has no entry for this product or version.
        if (featureListUri != null)
        {
            try (Reader reader = new InputStreamReader(featureListUri.toURL().openStream()))
            {
                mainFeatureList = gson.fromJson(reader, IdeFeatureList.class);
                // updateParents must run before any query so SHARED checks and getRepoUri can
                // reach this list; setDefaultGroup only fills features that name no group.
                mainFeatureList.updateParents();
                mainFeatureList.setDefaultGroup(productGroup.getId());
                loadStatus = Status.OK_STATUS;
            }
            catch (IOException | RuntimeException e)
            {
                mainFeatureList = new IdeFeatureList();
                loadStatus = Status.error("Unable to load feature list", e);
            }
        }
        else
        {
            mainFeatureList = new IdeFeatureList();
            loadStatus = Status.error("Unable to load product feature list");
        }

        // Added even when empty, so the primary list always comes first in the LinkedHashSet.
        featureLists.add(mainFeatureList);

        for (URI extraListUri : secondaryUris)
        {
            try (Reader reader = new InputStreamReader(extraListUri.toURL().openStream()))
            {
                IdeFeatureList extraFeatureList = gson.fromJson(reader, IdeFeatureList.class);
                extraFeatureList.updateParents();
                extraFeatureList.setDefaultGroup(IdeProductList.IdeProductFeatureGroup.MISC_GROUP.getId());
                featureLists.add(extraFeatureList);
            }
            catch (IOException | RuntimeException e)
            {
                // With several failing secondary lists, the warning keeps the first failure's
                // exception, since later failures find the status no longer OK.
                if (loadStatus.isOK())
                {
                    loadStatus = Status.warning("Unable to load secondary feature list", e);
                }
            }
        }

        this.featureLists = featureLists;
        if (!loadStatus.isOK())
        {
            log.log(loadStatus);
        }
        // sendEvent delivers synchronously, so handlers run on the loader thread before this
        // method returns.
        eventAdmin.sendEvent(new Event(EVENT_TOPIC_LOAD_COMPLETE, new HashMap<>()));
    }

    // With the flag set, collects the features applicable to any project in the workspace root;
    // otherwise every platform-supported feature. The HashSet merges a feature matched by several
    // projects; the order of the result is not defined.
    public List<IProductFeature> getMissingFeatures(boolean filterForWorkspace)
    {
        Set<IProductFeature> missing = new HashSet<>();
        if (filterForWorkspace)
        {
            for (IProject project : workspace.getRoot().getProjects())
            {
                for (IdeFeatureList list : featureLists)
                {
                    missing.addAll(list.getApplicableFeatures(project));
                }
            }
        }
        else
        {
            for (IdeFeatureList list : featureLists)
            {
                missing.addAll(list.getAllFeatures());
            }
        }

        // A feature with no IUs never counts as missing, since containsAll of an empty set is
        // true.
        return missing.stream().filter(f -> !installedIus.containsAll(f.getIus())).toList();
    }

    @Override
    public List<IProductFeature> getMissingFeatures(IProject project)
    {
        // Keeps list order, with primary-list features first, because featureLists is a
        // LinkedHashSet.
        return featureLists.stream().collect(Collectors.flatMapping(l -> l.getApplicableFeatures(project).stream(),
                Collectors.filtering(f -> !installedIus.containsAll(f.getIus()), Collectors.toList())));
    }

    public List<IProductFeatureGroup> getGroups()
    {
        // The ArrayList constructor copies via the synchronized set's toArray, so callers get a
        // stable snapshot while the load may still add groups.
        return new ArrayList<>(groups);
    }

    public IStatus getLoadStatus()
    {
        return loadStatus;
    }

    public void openInstallWizard(Shell shell, List<IProductFeature> toInstall)
    {
        InstallRunner runner = new InstallRunner(toInstall);
        runner.openInstallWizard(shell);
    }
}
