/*
 * A peripheral group of a 0.9-style device file; its children are peripherals.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

public class SfrPeriphGroup extends SfrTreeNode {

	public SfrPeriphGroup(String name, String description) {
		super(name, description, null);
	}
}
