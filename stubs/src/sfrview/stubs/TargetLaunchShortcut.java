/*
 * Stand-in debugger: Debug As on a project (or a file or editor of it) starts a session of the
 * in-memory target for that project, with a launch configuration that names the project.
 */
package sfrview.stubs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.statushandlers.StatusManager;

public class TargetLaunchShortcut implements ILaunchShortcut {
	private static final String PROJECT_ATTR = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$

	@Override
	public void launch(ISelection selection, String mode) {
		if (selection instanceof IStructuredSelection) {
			launch(Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class), mode);
		}
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		launch(Adapters.adapt(editor.getEditorInput(), IResource.class), mode);
	}

	private void launch(IResource resource, String mode) {
		if (resource == null) {
			return;
		}
		IProject project = resource.getProject();
		try {
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType type = manager.getLaunchConfigurationType("sfrview.stubs.target"); //$NON-NLS-1$
			for (ILaunchConfiguration configuration : manager.getLaunchConfigurations(type)) {
				if (project.getName().equals(configuration.getAttribute(PROJECT_ATTR, ""))) { //$NON-NLS-1$
					DebugUITools.launch(configuration, mode);
					return;
				}
			}
			ILaunchConfigurationWorkingCopy copy = type.newInstance(null,
					manager.generateLaunchConfigurationName(project.getName()));
			copy.setAttribute(PROJECT_ATTR, project.getName());
			DebugUITools.launch(copy.doSave(), mode);
		} catch (CoreException e) {
			StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG | StatusManager.SHOW);
		}
	}
}
