/*
 * A radio-button action that, when run, switches the view's value format to the code it was
 * created with.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import org.eclipse.jface.action.Action;

public class SfrViewValueFormatAction extends Action {

	int valueFormat; 
	SfrView view;
	
	public SfrViewValueFormatAction(String name, int valueFormat, SfrView view) {
		super(name, AS_RADIO_BUTTON);
		this.valueFormat = valueFormat;
		this.view = view;
	}
	
	public void run() {
		view.setValueFormat(valueFormat);
	}

}
