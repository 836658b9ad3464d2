/*
 * Holds the localized text of the model package, filled by NLS from this package's messages bundle.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.sfrview.model.messages"; //$NON-NLS-1$

	public static String SfrViewUtil_ErrorHeader_changeRegisterValue;
	public static String SfrViewUtil_ErrorHeader_ChangeBitfieldValue;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
