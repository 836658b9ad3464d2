package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SfrRegisterBitWidget extends Composite {

	private SfrView view;
	private List<Button> bitButtons;
	private SfrRegister activeRegister = null;
	
	/**
	 * Constructs the Bit-Widget.
	 * 
	 * Bit Buttons are initialized, but not shown. To add button to SfrRegister,
	 * it is necessary to call showBitButtons().
	 * 
	 * @param parent
	 * @param style
	 */
	public SfrRegisterBitWidget(Composite parent, int style, SfrView view) {
		
		super(parent, style);
		
		this.view = view;
		bitButtons = new ArrayList<Button>();

		GridLayoutFactory.swtDefaults().numColumns(6).margins(0, 3).spacing(3, 0).applyTo(this);
		this.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(false, false).minSize(-1,50).applyTo(this);
		
		Label msbLabel=new Label(this, SWT.NONE);
		msbLabel.setText(Messages.MSB);
		msbLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		
		Composite[] byteGrps = {new Composite(this, SWT.NONE),new Composite(this, SWT.NONE),new Composite(this, SWT.NONE),new Composite(this, SWT.NONE)};
		for(Composite grp: byteGrps)
		{
			GridLayoutFactory.fillDefaults().numColumns(8).margins(0, 0).spacing(0, 0).applyTo(grp);
			GridDataFactory.swtDefaults().grab(false, true).applyTo(grp);
		}
		
		Label lsbLabel=new Label(this, SWT.NONE);
		lsbLabel.setText(Messages.LSB);
		lsbLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		for (int i=0; i<32; i++) {
			
			Button btn=new Button(byteGrps[i/8], SWT.TOGGLE);
			btn.setText(" ");
			btn.setSize(10, 10);
			btn.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button btnPressed=(Button)e.getSource();
					for(int i=0; i<bitButtons.size(); i++) {
						if(btnPressed.equals(bitButtons.get(i))) {
							bitButtonPressed(i);
						}
					}
				}
			});
			
			bitButtons.add(btn);
		}
		Collections.reverse(bitButtons);
		
	}

	/**
	 * Is called if the corresponding Bit Button has been pressed.
	 * @param index
	 */
	private void bitButtonPressed(int index) {
		if (index >= 0 && index < 32 && activeRegister != null) {
			long value = 0;
			if (activeRegister.getAccessPermission().equals("WO")) {
				value = 1L << index;
				commitChange(activeRegister, value);
			} else if (activeRegister.getAccessPermission().equals("RW")) {
				try{	
					value = activeRegister.getValue().longValue();	
					value ^= 1L << index;
					commitChange(activeRegister, value);
				} catch (Exception e) {
					return;
				}
			}
		}
		
	}
	
	/**
	 * Changes visibility and actions of buttons in this row when the selection in the table is changed by the user.
	 * @param bitField
   	 * Selected bitField.
	 * @param register
	 * Activated register.
	 */
	public void showBitButtons(SfrBitField bitField, SfrRegister register) {
		activeRegister=register;
		//decide what to do depending on selected element.
		if (register != null) { 
			for(Button btn: bitButtons) {
				btn.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
			}
			if (bitField == null) {
				enableBitButtons(false); //set everything disabled;
			
				for (SfrTreeNode child : register.getChildren()) {
					if (child instanceof SfrBitField) {
						SfrBitField bf = (SfrBitField) child;
						switch (bf.getAccessPermission()) {
						case "RW":
						case "WO":
							int lsb = bf.getLsb().intValue();
							int msb = bf.getMsb().intValue();
							for(int i=lsb ; i<=msb; i++) {
								bitButtons.get(i).setEnabled(true);
							}
							break;
						default:
							break;
						}
					}
				}
					
			} 
			
			SfrHexOrDecimal registerValue = register.getValue();
			Long value = registerValue != null ? registerValue.longValue() : null;
			if (value == null) {
				for (Button btn : bitButtons) {
					btn.setText(" ");
				}
			} else {
				for (int i=0; i<bitButtons.size(); i++) {
					boolean isSet = (value & (1 << i)) != 0;
					bitButtons.get(i).setText(isSet ? "1" : "0");
				}
			}
		}
		
		if(bitField != null) {
			enableBitButtons(false);
			int start = bitField.getLsb().intValue();
			int end = bitField.getMsb().intValue();
			for(int i=start;i<=end;i++) {
				bitButtons.get(i).setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
			}
			if (bitField.getAccessPermission().equals("RW")) {
				for(int i=start;i<=end;i++) {
					bitButtons.get(i).setEnabled(true);
				}
			}
			
		}
	}
	
	
	
	/**
	 * Helper method to set the enablement of all bitbuttons at once. 
	 * @param enable
	 */
	private void enableBitButtons(boolean enable) {
		for(Button btn: bitButtons) {
			btn.setEnabled(enable);
		}
	}

	/**
	 * Sets the enablement for the SfrRegisterBitWidget.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		enableBitButtons(enabled);
		super.setEnabled(enabled);
	}
	
	/**
	 * Is called from bitButtons Listener to change the value of the Register.
	 * @param reg Editded SfrRegister.
	 * @param newValInDec New value in decimal format.
	 */
	private void commitChange(SfrRegister reg, long newValInDec) {
		view.requestWriteRegister(reg, newValInDec);
	}
	
}
