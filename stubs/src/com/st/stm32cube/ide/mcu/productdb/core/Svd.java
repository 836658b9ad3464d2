/*
 * Stand-in for an SVD entry of the host IDE's MCU product database, which is not published: the name
 * of the SVD file.
 */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Svd {
	private final String name;

	public Svd(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
