/*
 * Holds the localized text of the SVD property page. The static initializer has NLS fill each
 * public static String field from the key with the same name in this package's messages bundle. A
 * field and its key must therefore be renamed together. The private constructor keeps the class
 * from being instantiated.
 */
package com.st.stm32cube.ide.mcu.sfrview.properties;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.sfrview.properties.messages"; //$NON-NLS-1$

	public static String SVD_PropertyPage_browse;
	public static String SVD_PropertyPage_CMSIS_data_files;
	public static String SVD_PropertyPage_custom_file;
	public static String SVD_PropertyPage_device_file;
	public static String SVD_PropertyPage_ERROR_custom_file_does_not_exists;
	public static String SVD_PropertyPage_ERROR_device_file_does_not_exists;
	public static String SVD_PropertyPage_select_location_of_CMSIS_custom_file;
	public static String SVD_PropertyPage_select_location_of_CMSIS_device_file;
	
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
