/*
 * A check-box action that flips whether the shared SfrRegisterModel handles selection-changed
 * events; the box is checked while those events are ignored.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;

import org.eclipse.jface.action.Action;

public class IgnoreSelectionChangedAction extends Action {

	
	public IgnoreSelectionChangedAction(String name) {
		super(name, Action.AS_CHECK_BOX);
	}
	
	public void run() {
		
		SfrRegisterModel model = SfrRegisterModel.getInstance();
		if(model!=null) {
			model.setHandleSelectionChangedEvents(!model.getHandleSelectionChangedEvents());
			// Reads the flag back after the toggle, so the check mark follows the model's actual
			// state.
			this.setChecked(!model.getHandleSelectionChangedEvents());
		}
		
	}
	
	public String getToolTipText() {
		return Messages.SfrView_IGNORE_SELECTION_CHANGED;
	}
	

}
