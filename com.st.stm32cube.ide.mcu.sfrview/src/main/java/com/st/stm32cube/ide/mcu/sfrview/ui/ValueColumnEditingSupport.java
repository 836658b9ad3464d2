/*
 * Makes the value column of the SFR tree editable while debugging. canEdit allows edits by debug
 * context and access permission, and getValue shows the current value in the view's chosen format.
 * setValue parses the text back in that same format, checks the range, skips unchanged values and
 * asks the view to write the register. A bit field edit is merged into its parent register's value
 * first, so every edit that goes through ends up in requestWriteRegister for a whole register.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrViewUtil;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

public class ValueColumnEditingSupport extends EditingSupport {

	/**
	 * One text editor is shared by all rows, and getCellEditor returns it for every element.
	 */
	private TextCellEditor editor;
	private SfrView sfrView;

	public ValueColumnEditingSupport(TreeViewer viewer, SfrView view) {
		super(viewer);
		editor = new TextCellEditor(viewer.getTree());
		sfrView = view;
	}

	@Override
	protected boolean canEdit(Object element) {
		// Outside a debug context nothing is editable, and any element that is neither a register
		// nor a bit field is read-only.
		if (sfrView.inDebugContext() == false) {
			return false;
		}
		if (element instanceof SfrRegister) {
			SfrRegister reg = (SfrRegister) element;
			// Only "RO" blocks editing, and any other permission string, "WO" included, allows it.
			if (reg.getAccessPermission().equals("RO")) { //$NON-NLS-1$
				return false;
			} else {
				return true;
			}
		}
		if (element instanceof SfrBitField) {
			SfrBitField bitfield = (SfrBitField) element;
			if (bitfield.getAccessPermission().equals("RO")) { //$NON-NLS-1$
				return false;
			} else {
				return true;
			}
		}

		return false;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof SfrRegister) {
			SfrRegister reg = (SfrRegister) element;
			String value = SfrViewUtil.format(reg.getValue(), sfrView.getValueFormat());
			// A null result from format shows as an empty cell rather than null.
			return value == null ? "" : value; //$NON-NLS-1$
		}

		if (element instanceof SfrBitField) {
			SfrBitField bf = (SfrBitField) element;
			String value = SfrViewUtil.format(bf.getValue(), sfrView.getValueFormat());
			return value == null ? "" : value; //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}

	@Override
	protected void setValue(Object element, Object value) {
		String newVal = (String) value;
		if (element instanceof SfrRegister) {
			SfrRegister reg = (SfrRegister) element;
			// An empty entry on a write-only register counts as no edit, so nothing is written.
			if (reg.getAccessPermission().equals("WO") && newVal.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			try {
				long newValInDec;
				try {
					// The text is parsed with the same display format used by getValue, so the
					// value is read back the way it was shown. Any parse failure shows the
					// illegal-input dialog and stops.
					newValInDec = SfrViewUtil.toDecimal(newVal, sfrView.getValueFormat());
				} catch (Exception e) {
					this.sfrView.showErrorDialog(SfrViewUtil.CHANGE_REG_ERROR_TITLE,
							Messages.ValueColumnEditingSupport_ERROR_ILLEGAL_INPUT);
					return;
				}
				if (registerValueInRange(reg, newValInDec) == false) {
					sfrView.showErrorDialog(SfrViewUtil.CHANGE_REG_ERROR_TITLE,
							Messages.ValueColumnEditingSupport_ERROR_NEW_VALUE_OUT_OF_RANGE);
					return;
				}

				// With no known current value the write always goes ahead, and otherwise it goes
				// ahead only if the parsed value differs.
				if (reg.getValue() == null) {
					commitChange(reg, newValInDec);
				} else {
					int regValue = reg.getValue().intValue();
					// commit change only when the new value is different than the old value
					if (newValInDec != regValue) {
						commitChange(reg, newValInDec);
					}
				}
			} catch (Exception e) {
				sfrView.showErrorDialog(SfrViewUtil.CHANGE_REG_ERROR_TITLE,
						Messages.ValueColumnEditingSupport_ERROR_ILLEGAL_INPUT);
			}
			return;
		}

		if (element instanceof SfrBitField) {
			SfrBitField bitField = (SfrBitField) element;
			if (bitField.getAccessPermission().equals("WO") && newVal.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			try {
				long newValInDec;
				try {
					newValInDec = SfrViewUtil.toDecimal(newVal, sfrView.getValueFormat());
				} catch (Exception e) {
					sfrView.showErrorDialog(SfrViewUtil.CHANGE_BITFIELD_ERROR_TITLE,
							Messages.ValueColumnEditingSupport_ERROR_ILLEGAL_INPUT);
					return;
				}
				if (bitFieldValueInRange(bitField, newValInDec) == false) {
					sfrView.showErrorDialog(SfrViewUtil.CHANGE_BITFIELD_ERROR_TITLE,
							Messages.ValueColumnEditingSupport_ERROR_NEW_VALUE_OUT_OF_RANGE);
					return;
				}

				if (bitField.getValue() == null) {
					commitChange(bitField, newValInDec);
				} else {
					int bfValue = bitField.getValue().intValue();
					// commit change only when the new value is different than the old value
					if (newValInDec != bfValue) {
						commitChange(bitField, newValInDec);
					}
				}
			} catch (Exception e) {
				sfrView.showErrorDialog(SfrViewUtil.CHANGE_BITFIELD_ERROR_TITLE,
						Messages.ValueColumnEditingSupport_ERROR_ILLEGAL_INPUT);
			}
			return;
		}
	}

	private boolean bitFieldValueInRange(SfrBitField bitField, long value) {
		// The range is 0 to 2^size - 1. For example, size 3 gives a maximum of 7, so 0 through 7
		// pass and negative values fail.
		long maxSize = (long) Math.pow(2, bitField.getSize().longValue()) - 1;
		long minSize = 0;
		if (value >= minSize && value <= maxSize) {
			return true;
		} else {
			return false;
		}
	}

	private boolean registerValueInRange(SfrRegister reg, long value) {
		int bitWidth;
		try {
			bitWidth = reg.getSize().intValue();
			// Only widths 8, 16 and 32 are accepted. Any other width, or an exception while
			// reading the size, rejects the value.
			switch (bitWidth) {
			case 8:
				return (value >= SfrViewUtil.BIT_WIDTH8_MIN_VALUE && value <= SfrViewUtil.BIT_WIDTH8_MAX_VALUE);

			case 16:
				return (value >= SfrViewUtil.BIT_WIDTH16_MIN_VALUE && value <= SfrViewUtil.BIT_WIDTH16_MAX_VALUE);

			case 32:
				return (value >= SfrViewUtil.BIT_WIDTH32_MIN_VALUE && value <= SfrViewUtil.BIT_WIDTH32_MAX_VALUE);

			default:
				return false;
			}
		} catch (Exception e) {
			return false;
		}

	}

	private void commitChange(SfrRegister reg, long newValInDec) {
		sfrView.requestWriteRegister(reg, newValInDec);
	}

	private void commitChange(SfrBitField bf, long newValInDec) {
		// The parent is cast to SfrRegister, because the merged value is written as a whole
		// register.
		SfrRegister reg = (SfrRegister)bf.getParent();
		int lsb = bf.getLsb().intValue();
		int bitWidth = bf.getSize().intValue();
		// This shifts the field value into its bit position. For example, value 5 with lsb 4 gives
		// 0x50.
		long bitValShifted = newValInDec << lsb;
		long value = 0;
		// For a write-only field the parent's value is not read, so every other bit of the written
		// register is zero.
		if (bf.getAccessPermission().equals("WO")) { //$NON-NLS-1$
			value = bitValShifted;
		}
		else {
			// This is a read-modify-write on the parent's cached value. For example, with register
			// 0xFF, lsb 4 and width 3 the mask is 0x70, clearing gives 0x8F, and OR-ing 0x50 gives
			// 0xDF.
			value = reg.getValue().longValue();
			long mask = ((long)Math.pow(2, bitWidth) - 1);
			
			value &= (~(mask<<lsb));  // set "0" to the bit field
			value |= bitValShifted;  // set new value to the bit field
		}
		
		commitChange(reg, value);
	}
}
