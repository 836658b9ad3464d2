/*
 * A bit field of a register: size bits from bit lsb on. Its value, and its reset value when the file
 * gives it none, are those bits of the register's value and reset value.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

public class SfrBitField extends SfrTreeNode {
	private SfrHexOrDecimal lsb;
	private SfrHexOrDecimal size;
	private String accessPermission;
	private SfrHexOrDecimal resetValue;
	private String modifiedWriteValues;
	private String writeConstraint;
	private String readAction;

	public SfrBitField(String name, String description, SfrRegisterModel model) {
		super(name, description, model);
	}

	/**
	 * A bit field of a 0.9-style device file; without a size it spans lsb to msb.
	 */
	public SfrBitField(String name, String description, SfrHexOrDecimal lsb, SfrHexOrDecimal size,
			String accessPermission, SfrHexOrDecimal resetValue, SfrHexOrDecimal msb) {
		this(name, description, null);
		this.lsb = lsb;
		this.size = size.isDefined() ? size : SfrHexOrDecimal.fromLong(msb.intValue() - lsb.intValue() + 1);
		this.accessPermission = accessPermission;
		this.resetValue = resetValue;
	}

	public SfrBitField getCopy() {
		SfrBitField copy = new SfrBitField(getName(), getDescription(), getModel());
		copy.lsb = lsb;
		copy.size = size;
		copy.accessPermission = accessPermission;
		copy.resetValue = resetValue;
		copy.modifiedWriteValues = modifiedWriteValues;
		copy.writeConstraint = writeConstraint;
		copy.readAction = readAction;
		return copy;
	}

	/**
	 * @return this field's bits of a register value, or NO_VALUE when the register has none
	 */
	SfrHexOrDecimal valueIn(SfrHexOrDecimal registerValue) {
		if (registerValue == null || !registerValue.isDefined()) {
			return SfrHexOrDecimal.NO_VALUE;
		}
		long mask = (1L << getSize().intValue()) - 1;
		return SfrHexOrDecimal.fromLong((registerValue.longValue() >>> getLsb().intValue()) & mask);
	}

	public SfrHexOrDecimal getLsb() {
		return lsb;
	}

	public void setLsb(SfrHexOrDecimal lsb) {
		this.lsb = lsb;
	}

	/** @return the field's highest bit */
	public SfrHexOrDecimal getMsb() {
		return SfrHexOrDecimal.fromLong(lsb.intValue() + size.intValue() - 1);
	}

	/** @return the bit range, e.g. [7:4] */
	public String getRangeString() {
		return "[" + getMsb().intValue() + ":" + lsb.intValue() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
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
		if ((resetValue == null || !resetValue.isDefined()) && getParent() instanceof SfrRegister) {
			return valueIn(((SfrRegister) getParent()).getResetValue());
		}
		return resetValue;
	}

	public void setModifiedWriteValues(String modifiedWriteValues) {
		this.modifiedWriteValues = modifiedWriteValues;
	}

	public void setWriteConstraint(String writeConstraint) {
		this.writeConstraint = writeConstraint;
	}

	public String getReadAction() {
		return readAction;
	}

	public void setReadAction(String readAction) {
		this.readAction = readAction;
	}
}
