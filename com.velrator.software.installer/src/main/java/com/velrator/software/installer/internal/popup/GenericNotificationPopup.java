package com.velrator.software.installer.internal.popup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Popup whose body and text label run performInstall, then closeActions, and close when clicked,
 * while the link's anchor only runs closeActions and closes.
 */
abstract public class GenericNotificationPopup extends AbstractSMPopupDialog {


	private MouseAdapter clickListener;
	private String text;

	public GenericNotificationPopup(Shell parentShell, String title, String text) {
		// The message is passed as null here and shown instead as a label in the dialog area.
		super(parentShell, title, null);

		this.text = text;
		clickListener = new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				performInstall();
				closeActions();
				close();
			}
		};
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		container.addMouseListener(clickListener);

		Label label = new Label(container, SWT.NONE);
		label.setText(text);
		label.addMouseListener(clickListener);
		new Label(container, SWT.NONE);

		Link link = new Link(container, SWT.NONE);
		link.setText("New updates are available.\nClick to install or <a>dismiss</a>.");
		// Selecting the link dismisses the popup without installing.
		link.addListener(SWT.Selection, sel -> {
			closeActions();
			close();
		});
		

		return container;
	}
	
	/**
	 * Does nothing by default; subclasses override it to act when the popup is clicked or the link
	 * dismisses it.
	 */
	public void closeActions() {
	}
	
	public abstract void performInstall();

}
