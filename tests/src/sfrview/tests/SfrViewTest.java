/*
 * Selecting a project whose SVD path is device.svd fills the view with TESTDEV's peripherals,
 * registers with their addresses and fields with their bit ranges, and logs no error.
 */
package sfrview.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sfrview.tests.TestSupport.data;
import static sfrview.tests.TestSupport.project;
import static sfrview.tests.TestSupport.select;
import static sfrview.tests.TestSupport.showView;
import static sfrview.tests.TestSupport.tree;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

class SfrViewTest {

	@Test
	void selectedProjectShowsItsRegisters() throws Exception {
		// Only statuses logged while the Log is open are collected.
		try (TestSupport.Log log = new TestSupport.Log()) {
			select(project("build", data("device.svd"), ""));
			String tree = tree(showView());
			assertTrue(tree.startsWith("TESTDEV\n  TIM1\n    CR1 0x40000000\n      CEN [0:0]\n      MODE [7:4]\n"), tree);
			assertTrue(tree.contains("\n  UART\n    DATA 0x40001000\n"), tree);
			assertFalse(log.has(IStatus.ERROR), log.statuses::toString);
		}
	}
}
