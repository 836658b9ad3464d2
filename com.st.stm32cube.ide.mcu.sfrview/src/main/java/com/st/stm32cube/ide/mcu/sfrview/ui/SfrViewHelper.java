package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeripheral;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;

import org.eclipse.debug.core.model.MemoryByte;

public class SfrViewHelper {

	/**
	 * Converts the internal memory representation into the value string shown in the table.
	 * Note: internal memory representation is from least to most significant byte. 
	 * 
	 * @param miBytes
	 *            Byte arrray from internal MemoryRetrieval.
	 * @return decimal representation of the value. Null, if no registervalue
	 *         is present.
	 * 
	 */
	public static String rawToValueString(MemoryByte[] miBytes) {
		if (miBytes==null) {
			return null;
		}
		final boolean little = true;
		
		int byteSize = miBytes.length;
		if (byteSize<1 || byteSize>7 ) {
			return null;
		}
		
		long resultLong = 0;
	
		if (little) {
			for (int i = 0; i < byteSize; i++) {
				resultLong += (miBytes[i].getValue()&0xFFL) << 8 * i; // only lowest byte
			}
		} else {
			for (int i = 0; i < byteSize; i++) {
				resultLong += (miBytes[i].getValue()&0xFFL) << 8 * (byteSize - 1 - i); // only lowest byte
			}
		}
		return "" + resultLong;
	}
	
	/**
	 * Checks the validity of the register size attribute of an SFR register and returns 
	 * the size in bytes. If size is invalid, -1 is returned.
	 * 
	 * @param sfrReg 
	 * @return The register size in bytes & -1 if size is invalid.
	 */
	public static int getWordSize(SfrRegister sfrReg) {
		SfrHexOrDecimal size = sfrReg.getSize();
		if(size == null || !size.isDefined() || 
				(
					(size.intValue()!= 32) && 
					(size.intValue()!= 16) && 
					(size.intValue()!= 8)
				)
			) {
			return -1;
		}
		
		return size.intValue() / 8;
				
	}
	
	/**
	 * Returns the register address as a String.
	 * 
	 * @param sfrReg
	 * @return String repersentation of the register address or null if not defined.
	 */
	public static String getRegisterAddress(SfrRegister sfrReg) {
  		SfrPeripheral sfrPeriph = (SfrPeripheral) sfrReg.getParent();
  		SfrHexOrDecimal address = sfrReg.getAddress();
  		if(address == null) {
  			SfrHexOrDecimal baseAddress = sfrPeriph.getBaseAddress();
  			SfrHexOrDecimal offset 		= sfrReg.getAddressOffset();
  			if(baseAddress != null && offset != null) {
  				return "0x" + Long.toHexString(baseAddress.longValue() + offset.longValue());
  			} else  {
  				return null;
  			}
  		} else {
  			return address.hexString();
  		}
	}
	

}
