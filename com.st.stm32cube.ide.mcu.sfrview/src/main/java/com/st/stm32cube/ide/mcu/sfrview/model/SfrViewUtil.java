/*
 * Static helpers for the SFR view. They convert register values between hexadecimal, binary and
 * decimal text, and pack and unpack 32-bit words to and from byte arrays. They also build absolute
 * register addresses from a base and an offset, locate an MCU's SVD file, and read the project
 * name from a debug launch configuration. The format codes 0, 2 and 3 mean the same thing in both
 * format overloads and in toDecimal, so text from format(String, 0) can be parsed back by
 * toDecimal(text, 0). Most conversion helpers return null instead of throwing when their input
 * cannot be parsed.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.productdb.core.Svd;
import com.st.stm32cube.ide.mcu.productdb.debug.MCUProductDbDebugResources;

import java.util.Optional;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * The Class SfrViewUtil.
 */
public class SfrViewUtil {

	private static final String HEX_PREFIX = "0x";
	private static final String EMPTY_STRING = "";
	public static final String CHANGE_REG_ERROR_TITLE = Messages.SfrViewUtil_ErrorHeader_changeRegisterValue;
	public static final String CHANGE_BITFIELD_ERROR_TITLE = Messages.SfrViewUtil_ErrorHeader_ChangeBitfieldValue;	
	/**
	 * These bounds give the unsigned ranges of 32, 16 and 8-bit registers: 0 to 2^32-1, 0 to
	 * 2^16-1 and 0 to 2^8-1.
	 */
	public static long BIT_WIDTH32_MAX_VALUE = 4294967295L;
	public static long BIT_WIDTH32_MIN_VALUE = 0;
	public static long BIT_WIDTH16_MAX_VALUE = 65535L;
	public static long BIT_WIDTH16_MIN_VALUE = 0;
	public static long BIT_WIDTH8_MAX_VALUE = 255L;
	public static long BIT_WIDTH8_MIN_VALUE = 0L;
	/**
	 * Returns the value as a 32 bit binary string, padded with leading zeroes.
	 *
	 * @param value the value
	 * @return the 32 bit binary
	 */
	public static String to32bitBinary(SfrHexOrDecimal value) {
		// A binString of "101" gets 29 leading zeroes. A string that is already 32 or more
		// characters long makes paddingZeroes zero or negative, so the loop adds nothing. Any
		// exception from binString turns into a null result.
		try {		
			String regValBin = value.binString();		
	
			String bin32Str = "";
			int paddingZeroes = 32 - regValBin.length();
			
			for(int i=0 ; i<paddingZeroes; i++) {
				bin32Str= bin32Str + "0";
			}
			bin32Str = bin32Str.concat(regValBin);
			return bin32Str;
		}
		catch(Exception e) {
			return null;
		}
	}

	public static String toBitBinary(String value){
		try {
			// The text is read as a decimal long, so "5" gives "101" and "4294967295" gives 32 ones,
			// as format gives the same value in hex. Unparsable text returns null.
			return Long.toBinaryString(Long.parseLong(value));
		} catch (Exception ex) {
			return null;
		}
	}
	
	// format: 0 = hex, 2 = binary, 3 = decimal
	public static String format(String value, int format){
		// Null and empty input are returned unchanged. For example, "255" with code 0 gives
		// "0xff". An unknown code gives the empty string, and unparsable text gives null.
		if((value == null) || value.isEmpty())
			return value;
		
		try {
			switch(format) {		
			case 0: return HEX_PREFIX + Long.toHexString(Long.parseLong(value));
			case 2: return toBitBinary(value);
			case 3: return value;
			}
			return "";
		}
		catch(Exception ex) {
			return null;
		}
	}

	public static String format(SfrHexOrDecimal value, int format){
		// Returns null when there is no value or the value holds no number. Otherwise the text
		// comes from the value's own hex, binary or decimal rendering, and an unknown code gives
		// "".
		if((value == null) || (value.longValue() == null))
			return null;
		
		try {
			switch(format) {		
			case 0: return value.hexString();
			case 2: return value.binString();
			case 3: return value.decString();
			}
			return "";
		}
		catch(Exception ex) {
			return null;
		}
	}

	/**
	 * To decimal.
	 *
	 * @param value the value
	 * @param valueFormat the value format
	 * @return the long
	 * @throws Exception the exception
	 */
	public static long toDecimal(String value, int valueFormat) throws Exception {
		if(value == null) {
			throw new Exception();
		}

		switch(valueFormat) {
		// Code 0 drops the "0x" prefix that format writes, if the text has one, and parses the
		// rest as hex: "0xff" and "ff" give 255. Every code other than 0 and 2 is parsed as
		// decimal. Bad text throws NumberFormatException to the caller.
		case 0: return Long.parseLong(value.replaceFirst("^0[xX]", ""),16);
		case 2: return Long.parseLong(value,2);
		case 3: return Long.parseLong(value);
		}
		//else it is decimal
		return Long.parseLong(value);
	}
	
	/**
	 * Unsigned int to long.
	 *
	 * @param b the b
	 * @return the long
	 */
	public static final long unsignedIntToLong(byte[] b) {
		// Reads the first four bytes as a big-endian unsigned 32-bit value, so {0x12, 0x34, 0x56,
		// 0x78} gives 0x12345678. Masking with 0xFF keeps a byte such as 0xFF at 255 instead of
		// sign-extending it to -1. The array needs at least four elements.
		long l = 0;
		l |= b[0] & 0xFF;
		l <<= 8;
		l |= b[1] & 0xFF;
		l <<= 8;
		l |= b[2] & 0xFF;
		l <<= 8;
		l |= b[3] & 0xFF;
		return l;
	}

	/**
	 * Bytes to long.
	 *
	 * @param input the input
	 * @param little the little
	 * @return the long
	 */
	public static final long bytesToLong(byte[] input, boolean little) {
		long value = 0;
		if(little) {
			for(int i = 0; i < input.length; i++) {
				// Byte i is shifted to bit position 8*i, so {0x78, 0x56, 0x34, 0x12} gives
				// 0x12345678.
				value += ((long) (input[i] & 0xff) << 8 * i);
			}
			return value;
		}
		else {
			return value;
		}
	}

	/**
	 * Long to bytes.
	 *
	 * @param val the val
	 * @param little the little
	 * @return the byte[]
	 */
	public static byte[] LongToBytes(long val, boolean little){
		if(little) {
			// Writes the low 32 bits least significant byte first, the reverse of bytesToLong for
			// four bytes: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. Any bits of val above bit 31
			// are dropped.
			return new byte[]{(byte)val,(byte)(val>>8),(byte)(val>>16),(byte)(val>>24)};
		}
		else {
			return null;
		}
	}

	
	/**
	 * Gets the sfr file path.
	 *
	 * @param mcu the mcu
	 * @return the sfr file path
	 */
	public static Optional<String> getSfrFilePath(Mcu mcu) {
		final Svd svd = mcu.getSvd();
		if (null != svd) {
			// Builds a slash-separated path under a resources folder that ends in the SVD's name.
			// An MCU without an SVD gives an empty Optional.
			final String svdPath = String.join("/", "resources", MCUProductDbDebugResources.CMSIS_DIR,
					MCUProductDbDebugResources.STM_CMSIS_SVD_DIR, svd.getName());
						
			return Optional.ofNullable(svdPath);
		} else {
			return Optional.empty();
		}
	}

	//helper function that gets a hold of a launch object and gives the user project name
	public static String getProjectName(GdbLaunch gdbLaunch) {
		String projName;
		try {
			// The project comes from the CDT launch attribute, read with an empty default. A
			// missing or empty name and a failed read both give null.
			projName = gdbLaunch.getLaunchConfiguration().getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", EMPTY_STRING);
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}
		if (projName == null || projName.isEmpty()) {
			return null;
		} else {
			return projName;
		}
	}
	
	//helper function that gets a hold of a debug target object and gives the user project name
    public static String getProjectName(IDebugTarget dbgTgt) {
    	String projName;
		try {
			// Does the same lookup as the GdbLaunch overload, reached through the target's launch.
			projName = dbgTgt.getLaunch().getLaunchConfiguration().getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", EMPTY_STRING);
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}
		if (projName.isEmpty()) {
			return null;
		} else {
			return projName;
		}
    }

	//returns the absolute address (base + offset)
	public static SfrHexOrDecimal getAbsoluteAddress(Long base, Long offset) throws Exception {
		if((base == null) || (offset == null)){
			throw new Exception("getAbsoluteAddress - illegal input");
		}
		// This is plain long addition: base 0x1000 plus offset 0x20 gives 0x1020.
		return SfrHexOrDecimal.fromLong(base + offset);
	}

	public static SfrHexOrDecimal getAbsoluteAddress(SfrHexOrDecimal base, SfrHexOrDecimal offset) throws Exception {
		if((base == null) || (offset == null)){
			throw new Exception("getAbsoluteAddress - illegal input");
		}		
		// A value whose longValue() is null passes the check here, but the Long overload then
		// rejects it with the same exception.
		return getAbsoluteAddress(base.longValue(),offset.longValue());
	}
	
	public static SfrHexOrDecimal getAbsoluteAddress(SfrHexOrDecimal base, Long offset) throws Exception {
		if((base == null) || (offset == null)){
			throw new Exception("getAbsoluteAddress - illegal input");
		}		
		return getAbsoluteAddress(base.longValue(),offset);
	}
	

}
