/*
 * Property tester that answers true only when the product feature installer service can be reached
 * and reports an OK load status, so UI expressions can wait until the feature list is available.
 * The receiver, property, arguments and expected value are not consulted.
 */
package com.velrator.software.installer.handlers;

import com.velrator.software.installer.productfeatureinstaller.IProductFeatureInstallerService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.ServiceCaller;

public class ProductFeatureInstallerTester extends PropertyTester {

    // Service caller to get the product feature installer service
    private ServiceCaller<IProductFeatureInstallerService> installerServiceCaller = new ServiceCaller<>(getClass(),
            IProductFeatureInstallerService.class);

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

        AtomicBoolean listLoaded = new AtomicBoolean(false);

        // call returns false when no service is registered; in that case the lambda never runs and
        // listLoaded stays false.
        boolean serviceCalled = installerServiceCaller.call((s) -> {
            listLoaded.set(s.getLoadStatus().isOK());
        });

        if (!serviceCalled) {
            Platform.getLog(getClass()).warn("Unable to call Product Feature Installer Service");
        }

        if (serviceCalled && listLoaded.get() == true) {
            return true;
        }
        return false;
    }
}
