/*
 * Holds the SFR view's localized UI strings as public static fields, which Eclipse NLS fills from
 * a properties bundle when the class loads. Other classes read the fields directly, for example
 * the label provider's tooltip labels and error text.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; each public static String field below must match a key
	 * in it, or NLS reports it as missing.
	 */
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.sfrview.ui.messages"; //$NON-NLS-1$

	public static String SfrView_READ_ACTION;
	public static String SfrView_ACCESS_PERMISSION;
	public static String SfrView_ACTION_CONFIGURE;
	public static String SfrView_ADDRESS;
	public static String SfrView_BASE_ADDRESS;
	public static String SfrView_BIT_FIELD;
	public static String SfrView_DESCRIPTION;
	public static String SfrView_DEVICE;
	public static String SfrView_PERIPHERAL;
	public static String SfrView_REFRESH_SVD_DATA;
	public static String SfrView_IGNORE_SELECTION_CHANGED;
	public static String SfrView_REGISTER;
	public static String SfrView_RESET_MASK;
	public static String SfrView_RESET_VALUE;
	public static String SfrView_SIZE;
	public static String SfrView_TOOLTIP_BIN;
	public static String SfrView_TOOLTIP_DECIMAL;
	public static String SfrView_TOOLTIP_HEX;
	public static String SfrView_TOOLTIP_FORCE_READ;
	public static String SfrView_VALUE;
	public static String SfrView_VERSION;

	public static String SfrViewLabelProvider_BIN;
	public static String SfrViewLabelProvider_DEC;
	public static String SfrViewLabelProvider_ERROR_READING_VALUE;
	public static String SfrViewLabelProvider_HEX;

	public static String SvdConfigureAction_TOOLTIP_CONFIGURE_SVD_SETTINGS;
	public static String ValueColumnEditingSupport_ERROR_ILLEGAL_INPUT;

	public static String ValueColumnEditingSupport_ERROR_NEW_VALUE_OUT_OF_RANGE;

	public static String MSB;
	public static String LSB;
	
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor; the class only carries static fields and is never instantiated.
	 */
	private Messages() {
	}
}
