/*
 * A peripheral at a base address; its children are registers, and registers of a dim array are kept
 * as templates. Size, access and reset values are the defaults that its registers inherit.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

import java.util.List;

/**
 * Every child and every template must be an SfrRegister, because getCopy casts each of them; any
 * other node there makes getCopy throw a ClassCastException.
 */
public class SfrPeripheral extends SfrTreeNode {
	private SfrHexOrDecimal baseAddress;
	private SfrHexOrDecimal endAddress;
	private SfrHexOrDecimal size;
	private String access;
	private SfrHexOrDecimal resetValue;
	private String resetMask;
	private String version;
	private String disableCondition;
	private List<SfrPeripheralAddressBlock> addressBlockList;
	private List<SfrPeripheralIRQ> irqList;

	public SfrPeripheral(String name, String description) {
		super(name, description, null);
	}

	/**
	 * Values are stored as given, NO_VALUE included, and, as with the two-argument constructor,
	 * the node gets no model (null).
	 */
	public SfrPeripheral(String name, String description, SfrHexOrDecimal baseAddress, SfrHexOrDecimal endAddress,
			SfrHexOrDecimal size) {
		this(name, description);
		this.baseAddress = baseAddress;
		this.endAddress = endAddress;
		this.size = size;
	}

	/**
	 * @return a copy of this peripheral with copies of its registers and templates
	 */
	public SfrPeripheral getCopy() {
		// The SfrHexOrDecimal and String fields are immutable, so the copy shares them with the
		// original; only the register subtrees are duplicated.
		SfrPeripheral copy = new SfrPeripheral(getName(), getDescription(), baseAddress, endAddress, size);
		copy.access = access;
		copy.resetValue = resetValue;
		copy.resetMask = resetMask;
		copy.version = version;
		copy.disableCondition = disableCondition;
		// The two lists are not duplicated: original and copy hold the same list objects, so a
		// change to a list's contents shows in both.
		copy.addressBlockList = addressBlockList;
		copy.irqList = irqList;
		for (SfrTreeNode child : getChildren()) {
			// Each register copies its own bit fields, so the copy's tree is new down to the
			// fields, in the same child order.
			copy.addChild(((SfrRegister) child).getCopy());
		}
		for (SfrTreeNode template : getTemplates()) {
			// Templates go back into the copy's templates, not its children, so dim-array
			// registers keep their separate place.
			copy.addTemplate(((SfrRegister) template).getCopy());
		}
		return copy;
	}

	public SfrHexOrDecimal getBaseAddress() {
		return baseAddress;
	}

	public void setBaseAddress(SfrHexOrDecimal baseAddress) {
		this.baseAddress = baseAddress;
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

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDisableCondition(String disableCondition) {
		this.disableCondition = disableCondition;
	}

	public void setAddressBlockList(List<SfrPeripheralAddressBlock> addressBlockList) {
		this.addressBlockList = addressBlockList;
	}

	public void setIrqList(List<SfrPeripheralIRQ> irqList) {
		this.irqList = irqList;
	}
}
