/*
 * Value object holding a software entry's id, name, description, catalog URL and optional image
 * descriptor, returned unchanged through the IVelratorSoftware getters. The fields are set only in
 * the constructors and have no setters.
 */
package com.velrator.software.installer.internal.wizard;

import com.velrator.software.installer.IVelratorSoftware;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

public class VelratorSoftware implements IVelratorSoftware {

	private ImageDescriptor fImageDescriptor;
	private String fName;
	private String fDescription;
	private URL fCatalogUrl;
	private String fId;

	/**
	 * The image descriptor may be left null by the other constructor, and the viewer then shows no
	 * image for the entry.
	 */
	public VelratorSoftware(ImageDescriptor imageDescriptor, String id, String name, String description, URL url) {   
		// Delegates the four text and URL fields to the other constructor, then adds the image.
		this(id, name, description, url);
		fImageDescriptor = imageDescriptor;
	}
	
	/**
	 * Leaves fImageDescriptor null.
	 */
	public VelratorSoftware(String id, String name, String description, URL url) {   
		fId = id;
		fName = name;
		fDescription = description;
		fCatalogUrl = url;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return fImageDescriptor;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public String getDescription() {
		return fDescription;
	}

	@Override
	public URL getCatalogUrl() {
		return fCatalogUrl;
	}

	@Override
	public String getId() {
		return fId;
	}
}
