/*
 * Wraps a TableViewer that lists software entries in three columns: image, name and description.
 * The model is fed to an ArrayContentProvider, so it must be an array or a collection. Only
 * VelratorSoftware elements get an image or text; the selection is exposed as the first selected
 * entry.
 */
package com.velrator.software.installer.internal.wizard;

import com.velrator.software.installer.IVelratorSoftware;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class VelratorSoftwareViewer {

	private TableViewer fViewer;

	public VelratorSoftwareViewer(Composite parent, Object model) {
		super();
		createViewer(parent, model);
	}
	
	private void createViewer(Composite parent, Object model) {
		// MULTI allows several rows to be selected, but getSelection reports only the first.
		fViewer = new TableViewer(parent, 
				SWT.MULTI |
				SWT.H_SCROLL |
				SWT.V_SCROLL | 
				SWT.FULL_SELECTION |
				SWT.BORDER);		
		// The columns and their label providers exist before the input is set, so the first
		// rendering already has its labels.
		createColumns();
		
		final Table table = fViewer.getTable();
		
		table.setHeaderVisible(true);
		table.setLinesVisible(false);
		table.setHeaderBackground(Display.getDefault().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
		fViewer.setContentProvider(new ArrayContentProvider());
		fViewer.setInput(model);
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		fViewer.getControl().setLayoutData(gridData);
		
		// Packing runs after setInput so each column width fits the loaded rows.
		for (TableColumn tc : table.getColumns()) {
			tc.pack();
		}
	}
	
	private void createColumns() {
		TableViewerColumn col;
		
		// 1st column is for the image
		col = createTableViewerColumn();
		col.setLabelProvider(new ColumnLabelProvider() {
			
			// Holds one image per descriptor for all rows and repaints, and frees them all on
			// dispose.
			private ResourceManager fResources = new LocalResourceManager(JFaceResources.getResources());
			
			@Override
			public String getText(Object element) {
				return null;
			}
			
			@Override
			public Image getImage(Object element) {
				// Other IVelratorSoftware implementations fall through and show no image or text
				// in any column.
				if (element instanceof VelratorSoftware rs && rs.getImageDescriptor() != null) {
					// An entry without an image shows none.
					return fResources.get(rs.getImageDescriptor());
				}
				return null;
			}
			
			@Override
			public void dispose(ColumnViewer viewer, ViewerColumn column) {
				// Frees the cached images before the base class releases the column.
				fResources.dispose();
				super.dispose(viewer, column);
			}
		});
		
		// 2nd column is for the name of the product
		col = createTableViewerColumn();
		col.setLabelProvider(new ColumnLabelProvider() {	
			@Override
			public String getText(Object element) {
				if (element instanceof VelratorSoftware rs) {
					return rs.getName();
				}
				return null;
			}
		});
		
		// 3rd column is for the description of the product
		col = createTableViewerColumn();
		col.setLabelProvider(new ColumnLabelProvider() {		
			@Override
			public String getText(Object element) {
				if (element instanceof VelratorSoftware rs) {
					return rs.getDescription();
				}
				return null;
			}
		});	
	}
	
	private TableViewerColumn createTableViewerColumn() {
		final TableViewerColumn viewerColumn = new TableViewerColumn(fViewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setResizable(true);
		// Columns can be resized but not reordered, so the image, name and description order stays
		// fixed.
		column.setMoveable(false);
		return viewerColumn;
	}
	
	public Control getControl() {
		return fViewer.getControl();
	}
	
	public void addSelectionChangedListener(ISelectionChangedListener iSelectionChangedListener) {
		fViewer.addSelectionChangedListener(iSelectionChangedListener);
	}
	
	/**
	 * Returns null when nothing is selected.
	 */
	public IVelratorSoftware getSelection() {
		IVelratorSoftware retVal = null;
		if (fViewer != null) {
			IStructuredSelection sel = fViewer.getStructuredSelection();
			if (sel != null) {
				// The cast assumes the model holds only IVelratorSoftware elements.
				retVal = (IVelratorSoftware) sel.getFirstElement();
			}
		}
		return retVal;
	}
}
