/*
 * A push-button action whose run asks the SfrRegisterModel singleton to refresh its data.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;

import org.eclipse.jface.action.Action;

public class RefreshAction extends Action {

	public RefreshAction(String name, SfrView view) {
		super(name, AS_PUSH_BUTTON);
	}
	
	public void run() {
		SfrRegisterModel.getInstance().refresh();
	}

}
