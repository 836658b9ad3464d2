/*
 * One interrupt of a peripheral: the peripheral's name, the interrupt's name and its value.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

public class SfrPeripheralIRQ {
	private final String peripheralName;
	private final String name;
	private final SfrHexOrDecimal value;

	public SfrPeripheralIRQ(String peripheralName, String name, SfrHexOrDecimal value) {
		this.peripheralName = peripheralName;
		this.name = name;
		this.value = value;
	}

	public String getPeripheralName() {
		return peripheralName;
	}

	public String getName() {
		return name;
	}

	public SfrHexOrDecimal getValue() {
		return value;
	}
}
