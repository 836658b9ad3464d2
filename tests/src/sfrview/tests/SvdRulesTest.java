/*
 * Checks number parsing, value conversion and the rules for loading device files, calling
 * SfrRegisterModel directly rather than through the view. The helper registers() fills the SVD
 * template with device-level elements and a register list and writes the result to a temporary
 * file. It then points project "rules" at that file, refreshes the model and returns the registers
 * of the first peripheral. It answers null when no device loaded, which is how the tests see that
 * a file was rejected.
 */
package sfrview.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sfrview.tests.TestSupport.file;
import static sfrview.tests.TestSupport.project;

import com.st.stm32cube.ide.mcu.sfrview.model.CMSISUtil;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrViewUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules that loading a device file and showing its values rest on. */
class SvdRulesTest {
	/**
	 * The first %s takes device-level defaults and the second the registers of peripheral P, based
	 * at 0x1000.
	 */
	private static final String SVD = "<device schemaVersion=\"1.1\"><name>D</name>%s<peripherals><peripheral><name>P</name>"
			+ "<baseAddress>0x1000</baseAddress><registers>%s</registers></peripheral></peripherals></device>";

	/** @return the registers of the file's one peripheral, or null when the file does not load */
	private static List<SfrTreeNode> registers(String deviceXml, String registersXml) throws Exception {
		SfrRegisterModel model = SfrRegisterModel.getInstance();
		model.refresh(project("rules", file(String.format(SVD, deviceXml, registersXml)), ""));
		List<SfrTreeNode> devices = model.getInvisibleRoot().getChildren();
		// An empty root means the file did not load.
		return devices.isEmpty() ? null : devices.get(0).getChildren().get(0).getChildren();
	}

	@Test
	void numbersParseAndRender() {
		// "0x" marks hex, surrounding spaces are ignored for decimal, and "#" marks binary, so
		// #11111 is 31.
		assertEquals(31L, SfrHexOrDecimal.fromString("0x1F").longValue());
		assertEquals(31L, SfrHexOrDecimal.fromString(" 31 ").longValue());
		assertEquals(31L, SfrHexOrDecimal.fromString("#11111").longValue());
		// Text that cannot be parsed gives the NO_VALUE sentinel, whose long value is null and
		// whose hex and binary strings are empty.
		assertEquals(SfrHexOrDecimal.NO_VALUE, SfrHexOrDecimal.fromString("0xZZ"));
		SfrHexOrDecimal value = SfrHexOrDecimal.fromLong(31);
		assertEquals("0x1f 11111 31", value.hexString() + " " + value.binString() + " " + value.decString());
		assertEquals(value, SfrHexOrDecimal.fromString("#11111"));
		assertNull(SfrHexOrDecimal.NO_VALUE.longValue());
		assertEquals("", SfrHexOrDecimal.NO_VALUE.hexString() + SfrHexOrDecimal.NO_VALUE.binString());
	}

	@Test
	void bitRangesAndAccessNames() throws Exception {
		// Only [msb:lsb] in brackets is accepted, and either number may be hex.
		assertTrue(CMSISUtil.validBitRangeFormat("[31:0x10]"));
		assertFalse(CMSISUtil.validBitRangeFormat("[7-4]"));
		assertFalse(CMSISUtil.validBitRangeFormat("7:4"));
		assertEquals(16, CMSISUtil.parseHexOrDecimal("0x10"));
		// writeOnce maps to WO and read-writeOnce to RW.
		assertEquals("RO WO RW WO RW", String.join(" ", CMSISUtil.getModelAccessPermission("read-only"),
				CMSISUtil.getModelAccessPermission("write-only"), CMSISUtil.getModelAccessPermission("read-write"),
				CMSISUtil.getModelAccessPermission("writeOnce"), CMSISUtil.getModelAccessPermission("read-writeOnce")));
		// Only the exact SVD access names are accepted.
		assertFalse(CMSISUtil.validAccessPermission("readonly"));
	}

	@Test
	void valueConversions() throws Exception {
		// The format code chooses the base: 0 is hex, 2 is binary and 3 is decimal.
		assertEquals("0xff 101 7", SfrViewUtil.format("255", 0) + " " + SfrViewUtil.format("5", 2) + " " + SfrViewUtil.format("7", 3));
		// 2^32 - 1 renders as 32 ones.
		assertEquals("1".repeat(32), SfrViewUtil.format("4294967295", 2));
		assertNull(SfrViewUtil.format("x", 0));
		assertNull(SfrViewUtil.format(SfrHexOrDecimal.NO_VALUE, 0));
		assertEquals(255, SfrViewUtil.toDecimal("0xff", 0));
		assertEquals(5, SfrViewUtil.toDecimal("101", 2));
		// "12a" is not a decimal number.
		assertThrows(NumberFormatException.class, () -> SfrViewUtil.toDecimal("12a", 3));
		byte[] bytes = SfrViewUtil.LongToBytes(0x12345678L, true);
		// With true, the low byte comes first.
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, bytes);
		assertEquals(0x12345678L, SfrViewUtil.bytesToLong(bytes, true));
		// The first byte is read as the most significant one, without sign extension, so FF 00 00
		// 78 gives 0xFF000078.
		assertEquals(0xFF000078L, SfrViewUtil.unsignedIntToLong(new byte[] { (byte) 0xFF, 0, 0, 0x78 }));
		// The absolute address is base plus offset: 0x1000 + 0x20 = 0x1020.
		assertEquals(SfrHexOrDecimal.fromLong(0x1020), SfrViewUtil.getAbsoluteAddress(SfrHexOrDecimal.fromLong(0x1000), 0x20L));
		assertThrows(Exception.class, () -> SfrViewUtil.getAbsoluteAddress(SfrHexOrDecimal.NO_VALUE, SfrHexOrDecimal.fromLong(1)));
	}

	@Test
	void deviceDefaultsReachRegistersAndFields() throws Exception {
		List<SfrTreeNode> registers = registers("<size>16</size><access>read-only</access><resetValue>0xA5</resetValue>",
				"<register><name>R</name><addressOffset>0x4</addressOffset><fields>"
						+ "<field><name>F</name><bitOffset>4</bitOffset><bitWidth>4</bitWidth></field></fields></register>");
		SfrRegister register = (SfrRegister) registers.get(0);
		// The register inherits size, access and reset value from the device. Its address is
		// 0x1000 + 0x4 = 0x1004.
		assertEquals("0x1004 16 RO 0xa5", register.getAddress().hexString() + " " + register.getSize().intValue() + " "
				+ register.getAccessPermission() + " " + register.getResetValue().hexString());
		SfrBitField field = (SfrBitField) register.getChildren().get(0);
		// The field inherits RO, and its reset value is bits 7:4 of 0xA5, which is 0xA.
		assertEquals("RO 0xa", field.getAccessPermission() + " " + field.getResetValue().hexString());
	}

	@Test
	void fieldWithoutSizeDoesNotLoad() throws Exception {
		// A field with no bit offset, width or range rejects the whole file.
		assertNull(registers("", "<register><name>R</name><addressOffset>0</addressOffset><fields>"
				+ "<field><name>F</name></field></fields></register>"));
	}

	@Test
	void dimArraysNeedIncrementAndMatchingIndexes() throws Exception {
		// A dim array without dimIncrement does not load.
		assertNull(registers("", "<register><name>R%s</name><addressOffset>0</addressOffset><dim>2</dim></register>"));
		// Three indexes for a dim of 2 also rejects the file.
		assertNull(registers("", "<register><name>R%s</name><addressOffset>0</addressOffset><dim>2</dim>"
				+ "<dimIncrement>4</dimIncrement><dimIndex>A,B,C</dimIndex></register>"));
	}

	@Test
	void derivedFromUnknownNameDoesNotLoad() throws Exception {
		// A register derived from a name the file does not define rejects the file.
		assertNull(registers("", "<register derivedFrom=\"NONE\"><name>R</name><addressOffset>0</addressOffset></register>"));
	}
}
