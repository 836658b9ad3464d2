/*
 * A push-button action whose run asks the view to force a register read.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import org.eclipse.jface.action.Action;

public class SfrViewRdAction extends Action {

	SfrView view;
	
	public SfrViewRdAction(String name, SfrView view) {
		super(name, AS_PUSH_BUTTON);
		this.view=view;
	}
	
	@Override
	public void run() {
		view.forceReadRegister();
	}

}
