/*
 * Describes one installable software item for display and lookup: an image, a name, a description,
 * a catalog URL and an identifier.
 */
package com.velrator.software.installer;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IVelratorSoftware {
    ImageDescriptor getImageDescriptor();
    
    String getName();
    String getDescription();
    URL getCatalogUrl();
    
    String getId();
}
