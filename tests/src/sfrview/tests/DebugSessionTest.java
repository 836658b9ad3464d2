package sfrview.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sfrview.tests.TestSupport.action;
import static sfrview.tests.TestSupport.click;
import static sfrview.tests.TestSupport.closingDialog;
import static sfrview.tests.TestSupport.data;
import static sfrview.tests.TestSupport.item;
import static sfrview.tests.TestSupport.project;
import static sfrview.tests.TestSupport.showView;
import static sfrview.tests.TestSupport.waitFor;
import static sfrview.tests.TestSupport.widgets;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrViewUtil;
import com.st.stm32cube.ide.mcu.sfrview.ui.SfrRegisterBitWidget;
import com.st.stm32cube.ide.mcu.sfrview.ui.SfrView;

import java.util.List;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Debug sessions, run against the stand-in debugger's in-memory target. */
class DebugSessionTest {
	/**
	 * Absolute addresses of TIM1 registers in device.svd: base 0x40000000 plus each register's
	 * offset, which is 0x10 for CCRA and 0x38 for KEY.
	 */
	private static final long CR1 = 0x40000000L, CCRA = 0x40000010L, KEY = 0x40000038L, EVT = 0x4000003CL;
	private SfrView view;
	private GdbLaunch launch;

	@BeforeEach
	void startSession() throws Exception {
		view = showView();
		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("sfrview.stubs.target").newInstance(null, "debug");
		configuration.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", project("debug", data("device.svd"), "").getName());
		// The cast holds because TargetLaunchDelegate.getLaunch answers a GdbLaunch for this
		// launch type.
		launch = (GdbLaunch) configuration.launch(ILaunchManager.DEBUG_MODE, null);
		waitFor(view::inDebugContext);
		// The bytes are little-endian: A5 02 00 00 is 0x2A5, so MODE, bits 7:4, holds 0xA.
		launch.writeMemory(CR1, new byte[] { (byte) 0xA5, 0x02, 0, 0 });
		// EVT's read action is clear, so expanding TIM1 shows no value for it;
		// forceReadReadsTheSelectedRegister reads this 1 back.
		launch.writeMemory(EVT, new byte[] { 1, 0, 0, 0 });
	}

	@AfterEach
	void endSessions() throws Exception {
		for (ILaunch session : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			session.terminate();
		}
		// The next test's startSession waits for a debug context, so it must begin from a view
		// that has none.
		waitFor(() -> !view.inDebugContext());
	}

	/**
	 * Expanding the peripheral triggers its reads. The wait ends once CR1's Value column matches
	 * its model value in the current format, which shows the values have reached the tree.
	 */
	private void expand(String peripheral) throws Exception {
		click(view, item(view, peripheral), SWT.Expand);
		SfrRegister cr1 = (SfrRegister) item(view, "CR1").getData();
		waitFor(() -> item(view, "CR1").getText(2).equals(SfrViewUtil.format(cr1.getValue(), view.getValueFormat())));
	}

	/**
	 * The true flag means little-endian, so the 4 bytes are read back as the 32-bit register
	 * value.
	 */
	private static long memory(GdbLaunch launch, long address) {
		return SfrViewUtil.bytesToLong(launch.readMemory(address, 4), true);
	}

	/** Types the text into the node's Value cell and presses Enter. */
	private void edit(String name, String text) {
		view.getTreeView().editElement(item(view, name).getData(), 2);
		// No cell editor opens for a cell that cannot be edited; edit then types nothing.
		if (view.getTreeView().isCellEditorActive()) {
			Text cell = widgets(view.getTreeView().getTree(), Text.class).get(0);
			cell.setText(text);
			// DefaultSelection is the event Enter sends to a Text, and it makes the editor apply
			// the value.
			cell.notifyListeners(SWT.DefaultSelection, new Event());
		}
	}

	@Test
	void expandedPeripheralShowsTargetValues() throws Exception {
		expand("TIM1");
		assertEquals("0x2a5 0xa 0x0", item(view, "CR1").getText(2) + " " + item(view, "MODE").getText(2) + " "
				+ item(view, "CCRA").getText(2));
		assertEquals("", item(view, "KEY").getText(2));
		assertEquals("clear", item(view, "EVT").getText(2));
		// 0x2A5 is 677 in decimal and 1010100101 in binary.
		action(view, "Dec").run();
		assertEquals("677", item(view, "CR1").getText(2));
		action(view, "Bin").run();
		assertEquals("1010100101", item(view, "CR1").getText(2));
		// The tooltip gives all three forms whichever format is selected.
		assertEquals("Dec: 677\nHex: 0x2a5\nBin: 1010100101",
				((CellLabelProvider) view.getTreeView().getLabelProvider(2)).getToolTipText(item(view, "CR1").getData()));
		// The write bypasses the view, so CCRA changes only after the next expand rereads it, and
		// it then shows in binary as 111.
		launch.writeMemory(CCRA, new byte[] { 7, 0, 0, 0 });
		expand("TIM1");
		waitFor(() -> "111".equals(item(view, "CCRA").getText(2)));
		Display display = Display.getCurrent();
		// The changed value is shown on yellow, an unchanged one on white.
		assertEquals(display.getSystemColor(SWT.COLOR_YELLOW), item(view, "CCRA").getBackground(2));
		assertEquals(display.getSystemColor(SWT.COLOR_WHITE), item(view, "CR1").getBackground(2));
		launch.terminate();
		waitFor(() -> item(view, "CR1").getText(2).isEmpty());
	}

	@Test
	void forceReadReadsTheSelectedRegister() throws Exception {
		expand("TIM1");
		click(view, item(view, "EVT"), SWT.Selection);
		action(view, "RD").run();
		SfrRegister evt = (SfrRegister) item(view, "EVT").getData();
		waitFor(() -> evt.getValue().intValue() == 1);
	}

	@Test
	void editedValuesAreWrittenToTheTarget() throws Exception {
		expand("TIM1");
		edit("CCRA", "0x1234");
		waitFor(() -> memory(launch, CCRA) == 0x1234);
		waitFor(() -> "0x1234".equals(item(view, "CCRA").getText(2)));
		edit("MODE", "0x3");
		// Only bits 7:4 of CR1 change: 0x2A5 with those bits cleared is 0x205, and with 3 put
		// there it becomes 0x235.
		waitFor(() -> memory(launch, CR1) == 0x235);
		assertEquals("Change register value: Illegal input", closingDialog(() -> edit("CCRA", "0xZZ")));
		// MODE is 4 bits wide, so 0xF is the largest value it accepts.
		assertEquals("Change bit field value: The new value is out of range", closingDialog(() -> edit("MODE", "0x10")));
		assertEquals(0x235, memory(launch, CR1));
		assertEquals(0x1234, memory(launch, CCRA));
		edit("SR", "0x1");
		edit("DIR", "0x1");
		// No editor stays open for SR, whose access is RO, or for DIR.
		assertFalse(view.getTreeView().isCellEditorActive());
		launch.writeMemory(KEY, new byte[] { 5, 0, 0, 0 });
		edit("KEY", "0x0");
		waitFor(() -> memory(launch, KEY) == 0);
		// The unprefixed text is taken as hex, so the target receives 0xABCD.
		edit("CCRA", "abcd");
		waitFor(() -> memory(launch, CCRA) == 0xABCD);
	}

	@Test
	void bitButtonsToggleWritableBits() throws Exception {
		expand("TIM1");
		click(view, item(view, "CCRA"), SWT.Selection);
		List<Button> buttons = widgets(widgets(view.getTreeView().getTree().getShell(), SfrRegisterBitWidget.class).get(0),
				Button.class);
		// The buttons run from bit 31 at index 0 to bit 0 at index 31. Only the bits of CCRA's
		// field HI [31:31] are enabled.
		Button bit31 = buttons.get(0);
		assertTrue(bit31.isEnabled() && !buttons.get(31).isEnabled());
		bit31.notifyListeners(SWT.Selection, new Event());
		// Setting bit 31 writes 0x80000000, and no error dialog opens.
		assertNull(closingDialog(() -> waitFor(() -> memory(launch, CCRA) == 0x80000000L)));
		click(view, item(view, "MODE"), SWT.Selection);
		Display display = Display.getCurrent();
		// MODE covers bits 7:4, so bit 7 at index 24 is enabled and shaded dark gray, while bit 8
		// at index 23 is disabled.
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_GRAY), buttons.get(31 - 7).getBackground());
		assertTrue(buttons.get(31 - 7).isEnabled() && !buttons.get(31 - 8).isEnabled());
		click(view, item(view, "HI"), SWT.Selection);
		assertTrue(bit31.isEnabled());
	}
}
