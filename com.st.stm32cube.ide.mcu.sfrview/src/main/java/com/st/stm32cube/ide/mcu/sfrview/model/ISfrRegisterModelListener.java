/*
 * Told by SfrRegisterModel when its tree was loaded anew, e.g. for another project.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

public interface ISfrRegisterModelListener {
	void svdModelChanged();
}
