/*
 * Covers the project's SVD property page and the view's ways of choosing a project: the Configure
 * action, following the selection, the pin, Refresh and the filter. Paths are kept in the
 * project-scope node com.st.stm32cube.ide.mcu.sfrview under svd_file_path. The MCU whose default
 * file the page offers is read from the "mcu" key of node com.st.stm32cube.ide.mcu.ide.core.
 * Projects are made through TestSupport.project, which reuses any project that already exists and
 * rewrites its two paths.
 */
package sfrview.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sfrview.tests.TestSupport.action;
import static sfrview.tests.TestSupport.closingDialog;
import static sfrview.tests.TestSupport.data;
import static sfrview.tests.TestSupport.file;
import static sfrview.tests.TestSupport.page;
import static sfrview.tests.TestSupport.project;
import static sfrview.tests.TestSupport.select;
import static sfrview.tests.TestSupport.showView;
import static sfrview.tests.TestSupport.spin;
import static sfrview.tests.TestSupport.tree;
import static sfrview.tests.TestSupport.waitFor;
import static sfrview.tests.TestSupport.widgets;

import com.st.stm32cube.ide.mcu.sfrview.ui.SfrView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.dialogs.PropertyDialog;
import org.junit.jupiter.api.Test;

/** The project's SVD settings and the view's ways to choose and reload what it shows. */
class ProjectSettingsTest {

	/**
	 * The dialog is opened without blocking so that the test can keep driving its widgets.
	 */
	private static PreferenceDialog openSettings(IProject project) {
		PreferenceDialog dialog = PropertyDialog.createDialogOn(page().getWorkbenchWindow().getShell(),
				"com.st.stm32cube.ide.mcu.sfrview.svdpage", project);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
		// Spinning the event loop lets the handler's effects show before the next assertion.
		spin();
	}

	@Test
	void settingsPageStoresPathsAndReloadsTheView() throws Exception {
		IProject project = project("settings", data("old.svd"), "");
		// The MCU name is what Restore Defaults builds its path from, as checked below.
		new ProjectScope(project).getNode("com.st.stm32cube.ide.mcu.ide.core").put("mcu", "SFRDEMO1");
		select(project);
		SfrView view = showView();
		PreferenceDialog dialog = openSettings(project);
		PropertyPage page = (PropertyPage) dialog.getSelectedPage();
		List<Text> paths = widgets(page.getControl(), Text.class);
		assertEquals(data("old.svd"), paths.get(0).getText());
		paths.get(0).setText("/no/such/file.svd");
		// With a path that does not exist, pressing the default button keeps the dialog open and
		// puts an error on the page.
		press(dialog.getShell().getDefaultButton());
		assertEquals("The device file does not exist!", page.getErrorMessage());
		paths.get(0).setText(data("device.svd"));
		press(dialog.getShell().getDefaultButton());
		// A null shell means the dialog has closed.
		assertTrue(dialog.getShell() == null);
		assertTrue(project.getFile(".settings/com.st.stm32cube.ide.mcu.sfrview.prefs").exists());
		assertTrue(tree(view).startsWith("TESTDEV\n"));

		dialog = openSettings(project);
		page = (PropertyPage) dialog.getSelectedPage();
		press(widgets(page.getControl(), Button.class).stream().filter(button -> button.getText().contains("Defaults"))
				.findFirst().orElseThrow());
		// The default path is built from the MCU name, SFRDEMO1.
		assertEquals("resources/CMSIS/SVD/SFRDEMO1.svd", widgets(page.getControl(), Text.class).get(0).getText());
		// Closing without pressing the default button leaves the stored path as it was,
		// device.svd.
		dialog.close();
		assertEquals(data("device.svd"), new ProjectScope(project).getNode("com.st.stm32cube.ide.mcu.sfrview")
				.get("svd_file_path", null));
	}

	@Test
	void settingsPageAcceptsTheMcuDefaultWithACustomFile() throws Exception {
		// The project is made directly rather than through project(), so no SVD path is stored and
		// the MCU's default device applies.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("mcudefault");
		project.create(null);
		project.open(null);
		new ProjectScope(project).getNode("com.st.stm32cube.ide.mcu.ide.core").put("mcu", "SFRDEMO1");
		select(project);
		SfrView view = showView();
		PreferenceDialog dialog = openSettings(project);
		// The second text field holds the custom file path.
		widgets(((PropertyPage) dialog.getSelectedPage()).getControl(), Text.class).get(1).setText(data("custom.svd"));
		press(dialog.getShell().getDefaultButton());
		assertTrue(dialog.getShell() == null);
		String tree = tree(view);
		// The tree holds both the MCU's device and the custom file's device.
		assertTrue(tree.startsWith("SFRDEMO1\n") && tree.contains("\nCUSTOM\n"), tree);
	}

	@Test
	void configureOpensTheSettingsOfTheViewsProject() throws Exception {
		select(project("configure", data("old.svd"), ""));
		SfrView view = showView();
		String dialog = closingDialog(() -> action(view, "Configure").run());
		assertTrue(dialog.startsWith("Properties for configure: ") && dialog.contains("Device file:"), dialog);
	}

	@Test
	void viewFollowsTheSelectionUnlessPinned() throws Exception {
		IProject first = project("first", data("old.svd"), "");
		IProject second = project("second", data("custom.svd"), "");
		IFile file = second.getFile("main.c");
		// IFile.create fails on a file that exists, and the workspace keeps the project from run
		// to run.
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		SfrView view = showView();
		select(first);
		assertTrue(tree(view).startsWith("DEV09\n"));
		select(file);
		assertTrue(tree(view).startsWith("CUSTOM\n"));
		// An open editor for second's file takes over from first's selection in the Project
		// Explorer.
		select(first);
		IDE.openEditor(page(), file);
		spin();
		assertTrue(tree(view).startsWith("CUSTOM\n"));
		page().closeAllEditors(false);

		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("sfrview.stubs.target").newInstance(null, "run");
		configuration.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", first.getName());
		// A plain Launch whose configuration names first; selecting it in the Debug view turns the
		// view to first's device.
		Launch launch = new Launch(configuration, "run", null);
		DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
		Tree launches = (Tree) ((IDebugView) page().showView(IDebugUIConstants.ID_DEBUG_VIEW)).getViewer().getControl();
		waitFor(() -> launches.getItemCount() > 0 && launches.getItem(0).getData() == launch);
		TreeItem item = launches.getItem(0);
		launches.setSelection(item);
		// The item is set both as the selection and in the event, as a user's click would do.
		Event click = new Event();
		click.item = item;
		launches.notifyListeners(SWT.Selection, click);
		waitFor(() -> tree(view).startsWith("DEV09\n"));
		// The launch is removed so that it is not left in the launch manager after this test.
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);

		IAction pin = action(view, "Pin: ignore selection changes");
		pin.run();
		assertTrue(pin.isChecked());
		// While pinned, the view ignores the new selection and keeps first's device.
		select(second);
		assertTrue(tree(view).startsWith("DEV09\n"));
		pin.run();
		assertFalse(pin.isChecked());
		select(file);
		assertTrue(tree(view).startsWith("CUSTOM\n"));
	}

	@Test
	void refreshReloadsTheChangedFile() throws Exception {
		// old.svd is copied to a temporary file so that the test can overwrite it.
		String path = file(Files.readString(Path.of(data("old.svd"))));
		select(project("refresh", path, ""));
		SfrView view = showView();
		assertTrue(tree(view).startsWith("DEV09\n"));
		Files.writeString(Path.of(path), Files.readString(Path.of(data("custom.svd"))));
		action(view, "Refresh SVD data").run();
		assertTrue(tree(view).startsWith("CUSTOM\n"));
	}

	@Test
	void filterLeavesMatchingNodesAndTheirParents() throws Exception {
		select(project("filter", data("device.svd"), ""));
		SfrView view = showView();
		Composite parent = view.getTreeView().getTree().getParent();
		// The loop climbs from the tree's parent until it reaches the enclosing FilteredTree.
		while (!(parent instanceof FilteredTree)) {
			parent = parent.getParent();
		}
		((FilteredTree) parent).getFilterControl().setText("KEY");
		// Only the device, the peripherals and the matching KEY registers remain. The wait is
		// needed because the filter takes effect some time after the text is set.
		waitFor(() -> tree(view).equals("TESTDEV\n  TIM1\n    KEY 0x40000038\n  TIM2\n    KEY 0x40000438\n"));
		page().hideView(view);
	}
}
