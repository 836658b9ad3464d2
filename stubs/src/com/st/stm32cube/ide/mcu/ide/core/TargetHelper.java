/*
 * Stand-in for the MCU lookup of the host IDE, which is not published. The project's MCU is read from
 * the project's own settings: key "mcu" of node "com.st.stm32cube.ide.mcu.ide.core", kept in
 * .settings/com.st.stm32cube.ide.mcu.ide.core.prefs. A project that names no MCU is not an MCU project.
 */
package com.st.stm32cube.ide.mcu.ide.core;

import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TargetHelper {

	public static Mcu getMcu(IProject project) throws CoreException {
		String name = new ProjectScope(project).getNode("com.st.stm32cube.ide.mcu.ide.core").get("mcu", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (name.isEmpty()) {
			throw new CoreException(new Status(IStatus.ERROR, "sfrview.stubs", "No MCU set for project " + project.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new Mcu(name);
	}
}
