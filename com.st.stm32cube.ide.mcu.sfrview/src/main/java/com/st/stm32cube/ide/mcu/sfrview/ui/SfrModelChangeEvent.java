/*
 * Event object for SfrRegisterModel change notifications; listeners can read only the source given
 * to the constructor.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import java.util.EventObject;

/**
 * Notifies changes in the SfrRegisterModel.
 *
 */
public class SfrModelChangeEvent extends EventObject {
	private static final long serialVersionUID = 3134324045935679449L;
	
	public SfrModelChangeEvent( Object source, int eventType ) {
        super(source);
    }
}
