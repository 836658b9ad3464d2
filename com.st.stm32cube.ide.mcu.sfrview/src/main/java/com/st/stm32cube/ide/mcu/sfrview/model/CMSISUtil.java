/*
 * Helpers for the values of CMSIS-SVD 1.x elements: the [msb:lsb] bit range format, numbers and the
 * access names, which the model keeps as the codes RO, WO and RW.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

import java.util.Map;
import java.util.regex.Pattern;

public class CMSISUtil {
	private static final String NUMBER = "(0[xX][0-9a-fA-F]+|#[01]+|[0-9]+)"; //$NON-NLS-1$
	private static final Pattern BIT_RANGE = Pattern.compile("\\[" + NUMBER + ":" + NUMBER + "\\]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final Map<String, String> ACCESS = Map.of(
			"read-only", "RO", //$NON-NLS-1$ //$NON-NLS-2$
			"write-only", "WO", //$NON-NLS-1$ //$NON-NLS-2$
			"read-write", "RW", //$NON-NLS-1$ //$NON-NLS-2$
			"writeOnce", "WO", //$NON-NLS-1$ //$NON-NLS-2$
			"read-writeOnce", "RW"); //$NON-NLS-1$ //$NON-NLS-2$

	/** @return whether the text is a bit range such as [7:4] */
	public static boolean validBitRangeFormat(String bitRange) {
		return BIT_RANGE.matcher(bitRange).matches();
	}

	/** Parses a number written as SVD writes it; see {@link SfrHexOrDecimal#fromString(String)}. */
	public static long parseHexOrDecimal(String number) throws Exception {
		Long value = SfrHexOrDecimal.fromString(number).longValue();
		if (value == null) {
			throw new Exception("Not a number: " + number); //$NON-NLS-1$
		}
		return value;
	}

	public static boolean validAccessPermission(String access) {
		return ACCESS.containsKey(access);
	}

	/** @return RO, WO or RW for an SVD access name */
	public static String getModelAccessPermission(String access) {
		return ACCESS.get(access);
	}
}
