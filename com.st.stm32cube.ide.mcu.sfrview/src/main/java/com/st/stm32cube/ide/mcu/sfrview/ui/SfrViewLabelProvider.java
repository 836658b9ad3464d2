/*
 * Per-column label provider for the SFR tree. Column 0 shows the name, icon and description
 * tooltip. Column 1 shows the register address or the bit-field range. Column 2 shows the value in
 * the view's current format. Value text, value tooltips and background colours depend on the view
 * being in a debug context; outside one they are empty or null.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.sfrview.Activator;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrDevice;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeriphGroup;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeripheral;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrViewUtil;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Handles the icon and label of each column.
 */
public class SfrViewLabelProvider extends ColumnLabelProvider {

	private final static String EMPTY_STRING = "";

	/**
	 * Fixed for each instance; one provider is created per column and picks its behaviour from
	 * this index.
	 */
	private final int columnIndex;
	private final SfrView view;

	public SfrViewLabelProvider(SfrView view, int columnIndex) {

		this.view = view;
		this.columnIndex = columnIndex;
	}

	@Override
	public String getToolTipText(Object element) {
		if (columnIndex == 0) {
			if (element instanceof SfrTreeNode) {
				return ((SfrTreeNode) element).getDescription();
			}
		} else if (columnIndex == 2) {
			// Without a debug context there is no value to describe, so no tooltip is shown.
			if (view.inDebugContext() == false) {
				return null;
			}
			
			if (element instanceof SfrRegister) {
				SfrHexOrDecimal value = ((SfrRegister) element).getValue();
				if (value != null && value.isDefined()) {
					
					// Lists the value in three bases, one per line; format codes 3, 0 and 2 go
					// with the decimal, hex and binary labels.
					String ttip= EMPTY_STRING;
					
					ttip += Messages.SfrViewLabelProvider_DEC + ": " + SfrViewUtil.format(value, 3); //$NON-NLS-1$
					ttip += "\n" + Messages.SfrViewLabelProvider_HEX + ": " + SfrViewUtil.format(value, 0); //$NON-NLS-1$ //$NON-NLS-2$
					ttip += "\n" + Messages.SfrViewLabelProvider_BIN + ": " + SfrViewUtil.format(value, 2); //$NON-NLS-1$ //$NON-NLS-2$
					return ttip;
				}
			} else if (element instanceof SfrBitField) {
				SfrHexOrDecimal value = ((SfrBitField) element).getValue();
				if (value != null && value.isDefined()) {
					
					String ttip= EMPTY_STRING;
					
					ttip += Messages.SfrViewLabelProvider_DEC + ": " + SfrViewUtil.format(value, 3); //$NON-NLS-1$
					ttip += "\n" + Messages.SfrViewLabelProvider_HEX + ": " + SfrViewUtil.format(value, 0); //$NON-NLS-1$ //$NON-NLS-2$
					ttip += "\n" + Messages.SfrViewLabelProvider_BIN + ": " + SfrViewUtil.format(value, 2); //$NON-NLS-1$ //$NON-NLS-2$
					return ttip;
				}
			}
		}

		return null;
	}

	@Override
	public Point getToolTipShift(Object object) {
		// Shifts the tooltip 15 pixels right and 5 pixels down from the cursor.
		return new Point(15, 5);
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object) {
		return 500; // msec
	}

	@Override
	public int getToolTipTimeDisplayed(Object object) {
		return 5000; // msec
	}

	@Override
	public Image getImage(Object element) {
		// Icons appear only in the name column; each SFR node type maps to its own bundle image.
		if (columnIndex == 0) {
			if (element instanceof SfrRegister) {
				return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "register.gif");
			} else if (element instanceof SfrPeriphGroup) {
				return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "periph_group.gif");
			} else if (element instanceof SfrBitField) {
				return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "bitfield.gif");
			} else if (element instanceof SfrDevice) {
				return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "cpu.gif");
			} else if (element instanceof SfrPeripheral) {
				return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "periph.gif");
			}
		}
		return null;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof SfrTreeNode) {
			SfrTreeNode node = (SfrTreeNode) element;
			switch (columnIndex) {
			case 0:
				return node.getName();
			// Column 1 shows the hex address for registers, the bit range for bit fields, and
			// nothing for other nodes.
			case 1:
                if (node instanceof SfrRegister) {
                    SfrRegister reg = (SfrRegister) node;
                    return reg.getAddress().hexString();
                } else if (node instanceof SfrBitField) {
                    return ((SfrBitField) node).getRangeString();
                } else {
                    return EMPTY_STRING;
                }
			case 2:
				// Values only mean something while debugging, so the column stays blank otherwise.
				if (view.inDebugContext() == false) {
					return EMPTY_STRING;
				}
				
				if (node instanceof SfrRegister) {
					SfrRegister reg = (SfrRegister) node;

					String value = SfrViewUtil.format(reg.getValue(), view.getValueFormat());
					
					// Order of checks: read-action text wins over any value, then the formatted
					// value, then blank for write-only registers, and the error message only for
					// readable registers that have no value.
					if (reg.getReadActionFlag() && !view.isForcedReadAddress(reg.getAddress())) {  //if no_Value is defined and not marked for force read, display read text
						String readAction = reg.getReadAction();
						if (readAction.isEmpty()) {
							return Messages.SfrView_READ_ACTION;
						} else {
							return readAction;
						}
					} else if (value != null) {
						return value;
					} else if (reg.getAccessPermission().equals("WO")) {
						return EMPTY_STRING;
					} else {
						return Messages.SfrViewLabelProvider_ERROR_READING_VALUE;
					}
				} else if (node instanceof SfrBitField) {
					SfrBitField bf = (SfrBitField) node;
					// The bit field's parent is taken to be its register; the read-action flag and
					// access permission are checked on that register, not on the field.
					SfrRegister reg = (SfrRegister) bf.getParent();

					String value = SfrViewUtil.format(bf.getValue(), view.getValueFormat());				

					if (reg.getReadActionFlag() && !view.isForcedReadAddress(reg.getAddress())) {
						// Unlike registers, an empty read-action text here gets no generic
						// fallback message.
						return bf.getReadAction();
					} else if (value != null) {
						return value;
					} else if (reg.getAccessPermission().equals("WO")) {
						return EMPTY_STRING;
					} else {
						return Messages.SfrViewLabelProvider_ERROR_READING_VALUE;
					}
				} else {
					return EMPTY_STRING;
				}
			default:
				break;
			}
		}
		// Reached for elements that are not tree nodes and for column indices above 2.
		return element.toString();
	}

	
	/**
	 * Returns SWT.COLOR_YELLOW if a register is marked to be changed or SWTResourceManager.getColor(SWT.COLOR_WHITE) if not.
	 * 
	 */
	@Override
	public Color getBackground(Object element) {

		// Outside a debug context the viewer's default background is used.
		if (view.inDebugContext() == false) {
			return null;
		}
		
		// A dirty register or bit field is drawn yellow; a peripheral is drawn yellow when any of
		// its registers is dirty.
		if (element instanceof SfrRegister || element instanceof SfrBitField) {
			SfrTreeNode node = (SfrTreeNode) element;
			if (node.isDirty()) {
				return SWTResourceManager.getColor(SWT.COLOR_YELLOW);
			} else {
				return SWTResourceManager.getColor(SWT.COLOR_WHITE);
			}
		} else if (element instanceof SfrPeripheral) {
			SfrPeripheral periph = (SfrPeripheral) element;
			for (SfrTreeNode child: periph.getChildren()) {
				// Assumes every child of a peripheral is a register.
				SfrRegister reg = (SfrRegister) child;
				if (reg.isDirty()) {
					return SWTResourceManager.getColor(SWT.COLOR_YELLOW);
				}
			}
			return SWTResourceManager.getColor(SWT.COLOR_WHITE);
		} else {
			return null;
		}
	}

}
