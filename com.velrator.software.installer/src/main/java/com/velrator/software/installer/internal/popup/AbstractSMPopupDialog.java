package com.velrator.software.installer.internal.popup;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the installer's notification popups: a popup that does not take focus, with the title
 * as its title text and the message as its info text, placed at the bottom right of its parent.
 */
public abstract class AbstractSMPopupDialog extends PopupDialog {

	private static final int MARGIN = 10;

	protected AbstractSMPopupDialog(Shell parentShell, String title, String message) {
		// The five false flags turn off focus on open, saved size, saved location, the dialog menu
		// and persist actions; ON_TOP keeps it above other windows.
		super(parentShell, PopupDialog.INFOPOPUP_SHELLSTYLE | SWT.ON_TOP, false, false, false, false, false, title,
				message);
	}

	@Override
	protected Point getDefaultLocation(Point initialSize) {
		Rectangle bounds = getParentShell() != null ? getParentShell().getBounds()
				: getShell().getDisplay().getPrimaryMonitor().getClientArea();
		// E.g. parent at x 100, width 800, popup width 300: x = 100 + 800 - 300 - 10 = 590.
		return new Point(bounds.x + bounds.width - initialSize.x - MARGIN,
				bounds.y + bounds.height - initialSize.y - MARGIN);
	}
}
