/*
 * Stand-in for the debug context of the host IDE's debug view base, which is not published: the active
 * session of the stand-in debugger and the project that it debugs.
 */
package com.st.stm32cube.ide.mcu.debug.ui.views;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class DebugContextManager {
	private volatile GdbLaunch launch;

	GdbLaunch getLaunch() {
		return launch;
	}

	void setLaunch(GdbLaunch launch) {
		this.launch = launch;
	}

	public ILaunchConfiguration getActiveLaunchConfiguration() {
		GdbLaunch active = launch;
		return active == null ? null : active.getLaunchConfiguration();
	}

	public IProject getProject() {
		ILaunchConfiguration configuration = getActiveLaunchConfiguration();
		try {
			String name = configuration == null ? "" //$NON-NLS-1$
					: configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
			return name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		} catch (CoreException e) {
			return null;
		}
	}
}
