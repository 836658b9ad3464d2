/*
 * A register at an address; its children are its bit fields, whose values follow the register's
 * value. Access permission is one of the codes RO, WO and RW.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

/**
 * Every child must be an SfrBitField: getCopy and setValue cast each child, so any other node type
 * makes them throw a ClassCastException.
 */
public class SfrRegister extends SfrTreeNode {
	private SfrHexOrDecimal address;
	private SfrHexOrDecimal addressOffset;
	private SfrHexOrDecimal size;
	private String accessPermission;
	private String accessTypes;
	private SfrHexOrDecimal resetValue;
	private String resetMask;
	private SfrHexOrDecimal dim;
	private SfrHexOrDecimal dimIncrement;
	private String dimIndex;
	private String displayName;
	private String alternateGroup;
	private String modWriteValues;
	private String writeConstraints;
	private String readAction;
	/**
	 * Starts false and is changed only through setReadActionFlag; getCopy carries it over.
	 */
	private boolean readActionFlag;

	public SfrRegister(String name, String description, SfrRegisterModel model) {
		super(name, description, model);
	}

	/**
	 * A register of a 0.9-style device file; without a size of its own it has the device's register
	 * size.
	 */
	public SfrRegister(String name, String description, SfrHexOrDecimal address, SfrHexOrDecimal size,
			String accessPermission, String accessTypes, SfrHexOrDecimal resetValue, SfrHexOrDecimal addressOffset,
			SfrHexOrDecimal deviceRegisterSize, SfrRegisterModel model) {
		this(name, description, model);
		this.address = address;
		// size must not be null, since isDefined is called on it. A missing size is passed as
		// NO_VALUE and then replaced: NO_VALUE with a device register size of 32 gives 32, while
		// an explicit 16 stays 16.
		this.size = size.isDefined() ? size : deviceRegisterSize;
		this.accessPermission = accessPermission;
		this.accessTypes = accessTypes;
		this.resetValue = resetValue;
		this.addressOffset = addressOffset;
	}

	/**
	 * @return a copy of this register with copies of its bit fields
	 */
	public SfrRegister getCopy() {
		// The copy keeps the same model and shares the immutable field values; this method does
		// not carry over the tree node's own value.
		SfrRegister copy = new SfrRegister(getName(), getDescription(), getModel());
		copy.address = address;
		copy.addressOffset = addressOffset;
		copy.size = size;
		copy.accessPermission = accessPermission;
		copy.accessTypes = accessTypes;
		copy.resetValue = resetValue;
		copy.resetMask = resetMask;
		copy.dim = dim;
		copy.dimIncrement = dimIncrement;
		copy.dimIndex = dimIndex;
		copy.displayName = displayName;
		copy.alternateGroup = alternateGroup;
		copy.modWriteValues = modWriteValues;
		copy.writeConstraints = writeConstraints;
		copy.readAction = readAction;
		copy.readActionFlag = readActionFlag;
		for (SfrTreeNode child : getChildren()) {
			// Bit fields are copied one by one in child order, so the copy's fields are distinct
			// objects from the original's.
			copy.addChild(((SfrBitField) child).getCopy());
		}
		return copy;
	}

	/**
	 * Sets the register's value and the values of its bit fields, taken from it.
	 */
	@Override
	public void setValue(SfrHexOrDecimal newVal) {
		// The register's own value is stored first, then each field takes its bits from the same
		// newVal; a NO_VALUE or null newVal leaves every field with NO_VALUE.
		super.setValue(newVal);
		for (SfrTreeNode child : getChildren()) {
			SfrBitField bitField = (SfrBitField) child;
			// Example: newVal 0xA5 and a field with lsb 4 and size 4 give mask 0xF and (0xA5 >>>
			// 4) & 0xF = 0xA; a field with lsb 0 and size 1 gets 1.
			bitField.setValue(bitField.valueIn(newVal));
		}
	}

	public SfrHexOrDecimal getAddress() {
		return address;
	}

	public void setAddress(SfrHexOrDecimal address) {
		this.address = address;
	}

	public SfrHexOrDecimal getAddressOffset() {
		return addressOffset;
	}

	public void setAddressOffset(SfrHexOrDecimal addressOffset) {
		this.addressOffset = addressOffset;
	}

	public SfrHexOrDecimal getSize() {
		return size;
	}

	public void setSize(SfrHexOrDecimal size) {
		this.size = size;
	}

	public String getAccessPermission() {
		return accessPermission;
	}

	public void setAccessPermission(String accessPermission) {
		this.accessPermission = accessPermission;
	}

	public SfrHexOrDecimal getResetValue() {
		return resetValue;
	}

	/**
	 * Bit fields with no reset value of their own derive theirs from this one through
	 * SfrBitField.getResetValue, so setting it changes theirs as well.
	 */
	public void setResetValue(SfrHexOrDecimal resetValue) {
		this.resetValue = resetValue;
	}

	public String getResetMask() {
		return resetMask;
	}

	public void setResetMask(String resetMask) {
		this.resetMask = resetMask;
	}

	public void setDim(SfrHexOrDecimal dim) {
		this.dim = dim;
	}

	public void setDimIncrement(SfrHexOrDecimal dimIncrement) {
		this.dimIncrement = dimIncrement;
	}

	public void setDimIndex(String dimIndex) {
		this.dimIndex = dimIndex;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setAlternateGroup(String alternateGroup) {
		this.alternateGroup = alternateGroup;
	}

	public void setModWriteValues(String modWriteValues) {
		this.modWriteValues = modWriteValues;
	}

	public void setWriteConstraints(String writeConstraints) {
		this.writeConstraints = writeConstraints;
	}

	public String getReadAction() {
		return readAction;
	}

	public void setReadAction(String readAction) {
		this.readAction = readAction;
	}

	public boolean getReadActionFlag() {
		return readActionFlag;
	}

	public void setReadActionFlag(boolean readActionFlag) {
		this.readActionFlag = readActionFlag;
	}
}
