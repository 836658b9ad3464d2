package sfrview.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.sfrview.ui.SfrView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.osgi.framework.FrameworkUtil;

/** Workbench helpers shared by the tests. */
final class TestSupport {
	static final String VIEW_ID = "com.st.stm32cube.ide.mcu.sfrview.view";

	private TestSupport() {
	}

	static IProject project(String name, String svdFile, String customFile) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IEclipsePreferences node = new ProjectScope(project).getNode("com.st.stm32cube.ide.mcu.sfrview");
		node.put("svd_file_path", svdFile);
		node.put("svd_custom_file_path", customFile);
		node.flush();
		return project;
	}

	/** @return the path of a file of the tests' data folder */
	static String data(String name) throws Exception {
		return FileLocator.toFileURL(FrameworkUtil.getBundle(TestSupport.class).getEntry("data/" + name)).getPath();
	}

	/** @return the path of a new file holding the text */
	static String file(String text) throws Exception {
		Path path = Files.createTempFile("sfr", ".svd");
		Files.writeString(path, text);
		return path.toString();
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static SfrView showView() throws Exception {
		SfrView view = (SfrView) page().showView(VIEW_ID);
		spin();
		return view;
	}

	/** Selects the element in the Project Explorer, as a user clicks it. */
	static void select(Object element) throws Exception {
		CommonNavigator explorer = (CommonNavigator) page().showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.getCommonViewer().refresh();
		explorer.selectReveal(new StructuredSelection(element));
		spin();
	}

	static void spin() {
		Display display = Display.getCurrent();
		while (display.readAndDispatch()) {
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			spin();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	/** @return the view's tree, expanded: a line an item, its columns joined by spaces, indented by depth */
	static String tree(SfrView view) {
		view.getTreeView().expandAll();
		StringBuilder text = new StringBuilder();
		dump(view.getTreeView().getTree().getItems(), "", text);
		return text.toString();
	}

	private static void dump(TreeItem[] items, String indent, StringBuilder text) {
		for (TreeItem item : items) {
			text.append(indent).append((item.getText(0) + " " + item.getText(1) + " " + item.getText(2)).trim()).append('\n');
			dump(item.getItems(), indent + "  ", text);
		}
	}

	/** @return the tree item of the node with the name, the tree expanded to it */
	static TreeItem item(SfrView view, String name) {
		view.getTreeView().expandAll();
		return find(view.getTreeView().getTree().getItems(), name);
	}

	private static TreeItem find(TreeItem[] items, String name) {
		for (TreeItem item : items) {
			TreeItem found = name.equals(item.getText(0)) ? item : find(item.getItems(), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Sends the event that a user's click on the item sends. */
	static void click(SfrView view, TreeItem item, int eventType) {
		Event event = new Event();
		event.item = item;
		if (eventType == SWT.Selection) {
			view.getTreeView().getTree().setSelection(item);
		}
		view.getTreeView().getTree().notifyListeners(eventType, event);
		spin();
	}

	/** @return the view's details box after a click on the item of the node with the name */
	static String details(SfrView view, String name) {
		click(view, item(view, name), SWT.Selection);
		Composite part = view.getTreeView().getTree().getParent();
		while (readOnlyTexts(part).isEmpty()) {
			part = part.getParent();
		}
		return readOnlyTexts(part).get(0).getText();
	}

	private static List<Text> readOnlyTexts(Composite part) {
		return widgets(part, Text.class).stream().filter(text -> (text.getStyle() & SWT.READ_ONLY) != 0).toList();
	}

	/**
	 * Runs the action and closes the dialogs that it opens.
	 * @return the first dialog's title and labels, or null when none opened
	 */
	static String closingDialog(Step action) throws Exception {
		Display display = Display.getCurrent();
		String[] title = { null };
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof org.eclipse.jface.window.Window && shell != page().getWorkbenchWindow().getShell()) {
						title[0] = title[0] != null ? title[0] : shell.getText() + ": " + widgets(shell, Label.class).stream()
								.map(Label::getText).filter(text -> !text.isEmpty()).collect(Collectors.joining(" "));
						shell.close();
					}
				}
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, closer);
		action.run();
		display.timerExec(-1, closer);
		return title[0];
	}

	/** @return the view's toolbar or menu action with the text */
	static IAction action(SfrView view, String text) {
		IViewSite site = view.getViewSite();
		List<IContributionItem> items = new ArrayList<>(List.of(site.getActionBars().getToolBarManager().getItems()));
		items.addAll(List.of(site.getActionBars().getMenuManager().getItems()));
		return items.stream().filter(item -> item instanceof ActionContributionItem)
				.map(item -> ((ActionContributionItem) item).getAction()).filter(action -> text.equals(action.getText()))
				.findFirst().orElseThrow();
	}

	/** @return the widgets of the type below the control */
	static <T> List<T> widgets(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(widgets(child, type));
			}
		}
		return found;
	}

	interface Step {
		void run() throws Exception;
	}

	/** Collects what is logged while it is open. */
	static final class Log implements ILogListener, AutoCloseable {
		final List<IStatus> statuses = new ArrayList<>();

		Log() {
			Platform.addLogListener(this);
		}

		@Override
		public void logging(IStatus status, String plugin) {
			statuses.add(status);
		}

		boolean has(int severity) {
			return statuses.stream().anyMatch(status -> status.getSeverity() == severity);
		}

		@Override
		public void close() {
			Platform.removeLogListener(this);
		}
	}
}
