/*
 * Stand-in for an MCU of the host IDE's MCU product database, which is not published. Its SVD file is
 * the one named after the MCU that this bundle ships under resources/CMSIS/SVD/.
 */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Mcu {
	private final String name;

	public Mcu(String name) {
		this.name = name;
	}

	public Svd getSvd() {
		return new Svd(name + ".svd"); //$NON-NLS-1$
	}
}
