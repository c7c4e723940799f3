/*
 * Abstract popup that shows a message and a detail link; a mouse-down on the body, the label or
 * the link calls the subclass's performInstall and closes it. open also starts a timer on the
 * default display that closes the popup after DELAY_TIME if it is still showing.
 */
package com.velrator.software.installer.internal.popup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

abstract public class MissingSoftwareNotificationPopup extends AbstractSMPopupDialog {

	private MouseAdapter clickListener;
	private String text;
	
	/**
	 * timerExec takes milliseconds, so the popup closes itself after 10 seconds.
	 */
	private static final int DELAY_TIME = 10000;

	protected MissingSoftwareNotificationPopup(Shell parentShell, String title, String text) {
		super(parentShell, title, text);

		this.text = text;
		clickListener = new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				performInstall();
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
		link.setText("<a>Click to view detail</a>");
		// The link gets the mouse listener instead of a selection listener, so a press anywhere on
		// it triggers performInstall.
		link.addMouseListener(clickListener);

		return container;
	}
	
	public abstract void performInstall();

	@Override
	public int open() {
		int result = super.open();


		Display.getDefault().timerExec(DELAY_TIME, () -> {
			// Skips close when the popup has already been closed or its shell disposed before the
			// timer fires.
			if (getShell() != null && !getShell().isDisposed())
			{
				close();
			}
		});

		return result;
	}

}
