/*
 * Opens the project property dialog on the SVD settings page for the project that the SFR register
 * model currently tracks, and does nothing when no project is current.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.dialogs.PropertyDialog;

public class SvdConfigureAction extends Action {
	
	public SvdConfigureAction(String name) {
		super(name, IAction.AS_PUSH_BUTTON);
	}
	
	@Override
	public void run() {
		IProject currentProject = SfrRegisterModel.getInstance().getCurrentProject();
		if (currentProject != null) {
			// The page id picks which property page the dialog shows first, and the current
			// project is the element whose properties are edited.
			PreferenceDialog dialog = PropertyDialog.createDialogOn(Display.getDefault().getActiveShell(),
					"com.st.stm32cube.ide.mcu.sfrview.svdpage", currentProject); //$NON-NLS-1$
			dialog.open();
		}
	}
	
	@Override
	public String getToolTipText() {
		return Messages.SvdConfigureAction_TOOLTIP_CONFIGURE_SVD_SETTINGS;
	}

}
