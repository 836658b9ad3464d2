/*
 * Stand-in for the folder names of the host IDE's MCU product database, which is not published: SVD
 * files lie under resources/CMSIS/SVD/ in the database bundle (here: this stand-in bundle).
 */
package com.st.stm32cube.ide.mcu.productdb.debug;

public class MCUProductDbDebugResources {
	public static final String CMSIS_DIR = "CMSIS"; //$NON-NLS-1$
	public static final String STM_CMSIS_SVD_DIR = "SVD"; //$NON-NLS-1$
}
