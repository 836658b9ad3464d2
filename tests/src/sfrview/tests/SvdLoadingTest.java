/*
 * Loads device files through project settings and checks the tree and the details box the view
 * shows. The cases cover a full device file, an old-style file with groups, the MCU's default
 * file, a second custom file and broken files. The last test checks the IRQ table of
 * SfrRegisterModel.
 */
package sfrview.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sfrview.tests.TestSupport.data;
import static sfrview.tests.TestSupport.details;
import static sfrview.tests.TestSupport.file;
import static sfrview.tests.TestSupport.project;
import static sfrview.tests.TestSupport.select;
import static sfrview.tests.TestSupport.showView;
import static sfrview.tests.TestSupport.tree;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeripheralIRQ;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfrview.ui.SfrView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

/** Loading device files, each case as a user meets it in the view. */
class SvdLoadingTest {

	@Test
	void deviceFileShowsRegistersFieldsAndDetails() throws Exception {
		select(project("svd11", data("device.svd"), ""));
		SfrView view = showView();
		String tree = tree(view);
		// Each field is listed under its register as name [msb:lsb].
		assertTrue(tree.contains("\n      CEN [0:0]\n      MODE [7:4]\n      DIR [9:8]\n      CKD [11:10]\n"), tree);
		assertTrue(tree.contains("\n    CCRA 0x40000010\n      HI [31:31]\n    CCRB 0x40000014\n      HI [31:31]\n    ARR1 0x40000020\n    ARR2 0x40000024\n"
				+ "    DR0 0x40000028\n    DR1 0x4000002a\n    CNT 0x40000030\n      CEN [0:0]\n"), tree);
		assertTrue(tree.contains("\n  TIM2\n    CR1 0x40000400\n"), tree);
		// TIM2 repeats TIM1's offsets from its own base: 0x40000400 plus 0x14 gives 0x40000414.
		assertTrue(tree.contains("\n    CCRB 0x40000414\n"), tree);
		assertTrue(details(view, "TESTDEV").contains("Version:\t1.2"));
		assertTrue(details(view, "TIM2").contains("Base address:\t0x40000400"));
		// Details lines are label, tabs, value.
		String uartData = details(view, "DATA");
		assertTrue(uartData.contains("Size:\t\t\t\t16") && uartData.contains("Reset value:\t\t\t0xff")
				&& uartData.contains("Access permission:\tRO"), uartData);
		assertTrue(details(view, "SR").contains("Access permission:\tRO"));
		assertTrue(details(view, "EVT").contains("Read action:\t\tclear"));
		String dir = details(view, "DIR");
		assertTrue(dir.contains("MSB:\t\t\t\t9") && dir.contains("Reset value:\t\t\t0x2"), dir);
	}

	@Test
	void oldStyleDeviceFileShowsGroups() throws Exception {
		select(project("svd09", data("old.svd"), ""));
		// The whole tree must match, including the group level GRP between the device and its
		// peripheral.
		assertEquals("DEV09\n  GRP\n    P1\n      REG 0x50000008\n        BF [7:4]\n      REG2 0x5000000c\n", tree(showView()));
	}

	@Test
	void defaultDeviceFileIsTheMcuOnes() throws Exception {
		// With no SVD path stored, the MCU named in the core node picks the file.
		IProject project = project("mcu", "", "");
		new ProjectScope(project).getNode("com.st.stm32cube.ide.mcu.ide.core").put("mcu", "SFRDEMO1");
		select(project);
		SfrView view = showView();
		assertTrue(tree(view).startsWith("SFRDEMO1\n  GPIOA\n    MODER 0x48000000\n      MODE0 [1:0]\n"), tree(view));
		select(project("nomcu", "", ""));
		// A project with neither a path nor an MCU leaves the tree empty.
		assertEquals("", tree(view));
	}

	@Test
	void customFileAddsASecondDevice() throws Exception {
		select(project("custom", data("old.svd"), data("custom.svd")));
		// The custom file's device comes after the project's main device.
		assertTrue(tree(showView()).endsWith("\nCUSTOM\n  EXT\n    CTRL 0x60000004\n"));
	}

	@Test
	void brokenFilesAreLoggedAndLeaveNoTree() throws Exception {
		SfrView view = showView();
		try (TestSupport.Log log = new TestSupport.Log()) {
			select(project("missing", "/no/such/file.svd", ""));
			assertEquals("", tree(view));
			select(project("malformed", file("<device schemaVersion=\"1.1\"><peripherals><peripheral>"), ""));
			assertEquals("", tree(view));
			select(project("badcustom", data("old.svd"), file("<device schemaVersion=\"1.1\"><peripherals><peripheral>"
					+ "<name>X</name></peripheral></peripherals></device>")));
			// A broken custom file still leaves the main device shown.
			assertTrue(tree(view).startsWith("DEV09\n"));
			// At least three statuses are expected, as many as there are broken files.
			assertTrue(log.has(IStatus.ERROR) && log.statuses.size() >= 3, log.statuses::toString);
		}
	}

	@Test
	void irqTableIsKeyedByVectorNumber() throws Exception {
		select(project("irq", data("device.svd"), ""));
		showView();
		// The map is keyed by the vector number in decimal text.
		SfrPeripheralIRQ irq = SfrRegisterModel.getInstance().getIrqInfo().get("19");
		assertEquals("TIM1 TIM1_UP 19",
				irq.getPeripheralName() + " " + irq.getName() + " " + irq.getValue().decString());
	}
}
