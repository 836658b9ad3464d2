package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrDevice;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeriphGroup;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeripheral;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class SfrTreeSelectionListener implements SelectionListener{
	
	private SfrView view;

	public SfrTreeSelectionListener(SfrView view) {
		this.view = view;
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Object evData = e.item.getData();
		
		if (evData instanceof SfrDevice) {
			SfrDevice device = (SfrDevice) evData;
			view.showDetails(device);
			view.showBitButtons(false, null, null);  // clear bit buttons to prevent unsuitable display concerning the registers
			view.showRdButton(false);  // hide rd button, irrelevant at those levels
		} else if (evData instanceof SfrPeriphGroup) {
			SfrPeriphGroup grp = (SfrPeriphGroup) evData;
			view.showDetails(grp);
			view.showBitButtons(false, null, null);  // clear bit buttons to prevent unsuitable display concerning the registers
			view.showRdButton(false);  // hide rd button, irrelevant at those levels
		} else if (evData instanceof SfrPeripheral) {
			SfrPeripheral periph = (SfrPeripheral) evData;
			view.showDetails(periph);
			view.showBitButtons(false, null, null);  // clear bit buttons to prevent unsuitable display concerning the registers
			view.showRdButton(false);  // hide rd button, irrelevant at those levels
		} else if (evData instanceof SfrRegister) {
			SfrRegister reg = (SfrRegister) evData;
			view.showDetails(reg);
			view.showBitButtons(true, null, reg);
			view.showRdButton(true);  // show rd button for options on this register
		} else if (evData instanceof SfrBitField) {
			SfrBitField bitField = (SfrBitField) evData;
			view.showDetails(bitField);
			view.showBitButtons(true, bitField, (SfrRegister)bitField.getParent());
			view.showRdButton(true);  // show rd button for options on this bitfield
		}
	}
}
