/*
 * The device of a device file; its children are peripherals, or peripheral groups in a 0.9-style
 * file. Size, access and reset values are the defaults that its peripherals inherit.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

public class SfrDevice extends SfrTreeNode {
	private String version;
	private String addrUnitBits;
	private SfrHexOrDecimal width;
	private SfrHexOrDecimal size;
	private String access;
	private SfrHexOrDecimal resetValue;
	private String resetMask;

	public SfrDevice(String name, String description) {
		super(name, description, null);
	}

	public SfrDevice(String name, String description, String version, SfrHexOrDecimal registerSize) {
		this(name, description);
		this.version = version;
		this.size = registerSize;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setAddrUnitBits(String addrUnitBits) {
		this.addrUnitBits = addrUnitBits;
	}

	public void setWidth(SfrHexOrDecimal width) {
		this.width = width;
	}

	public SfrHexOrDecimal getSize() {
		return size;
	}

	public void setSize(SfrHexOrDecimal size) {
		this.size = size;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public SfrHexOrDecimal getResetValue() {
		return resetValue;
	}

	public void setResetValue(SfrHexOrDecimal resetValue) {
		this.resetValue = resetValue;
	}

	public String getResetMask() {
		return resetMask;
	}

	public void setResetMask(String resetMask) {
		this.resetMask = resetMask;
	}
}
