/*
 * One addressBlock of a peripheral as the SVD file gives it: offset, size and usage.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

public class SfrPeripheralAddressBlock {
	private final String offset;
	private final String size;
	private final String usage;

	public SfrPeripheralAddressBlock(String offset, String size, String usage) {
		this.offset = offset;
		this.size = size;
		this.usage = usage;
	}
}
