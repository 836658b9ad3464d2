/*
 * An immutable number as SVD files write it: "0x1F" (hex), "31" (decimal) or "#11111" (binary).
 * NO_VALUE stands for a number that is missing or cannot be parsed; it renders as the empty string.
 * Two values are equal when they hold the same number.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

import java.util.Objects;

public final class SfrHexOrDecimal {
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	public static final SfrHexOrDecimal NO_VALUE = new SfrHexOrDecimal(null);

	private final Long value;

	private SfrHexOrDecimal(Long value) {
		this.value = value;
	}

	public static SfrHexOrDecimal fromLong(long value) {
		return new SfrHexOrDecimal(value);
	}

	public static SfrHexOrDecimal fromString(String text) {
		try {
			String number = text.trim();
			if (number.startsWith("0x") || number.startsWith("0X")) { //$NON-NLS-1$ //$NON-NLS-2$
				return fromLong(Long.parseLong(number.substring(2), 16));
			} else if (number.startsWith("#")) { //$NON-NLS-1$
				return fromLong(Long.parseLong(number.substring(1), 2));
			}
			return fromLong(Long.parseLong(number));
		} catch (NumberFormatException e) {
			return NO_VALUE;
		}
	}

	/** @return the number, or null for NO_VALUE */
	public Long longValue() {
		return value;
	}

	/** @return the number as an int, or -1 for NO_VALUE: no register or field value is negative */
	public int intValue() {
		return isDefined() ? value.intValue() : -1;
	}

	public boolean isDefined() {
		return value != null;
	}

	public String hexString() {
		return isDefined() ? "0x" + Long.toHexString(value) : EMPTY_STRING; //$NON-NLS-1$
	}

	public String binString() {
		return isDefined() ? Long.toBinaryString(value) : EMPTY_STRING;
	}

	public String decString() {
		return isDefined() ? Long.toString(value) : EMPTY_STRING;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SfrHexOrDecimal && Objects.equals(value, ((SfrHexOrDecimal) other).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
