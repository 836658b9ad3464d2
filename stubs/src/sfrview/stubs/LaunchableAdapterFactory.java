/*
 * Stand-in debugger: marks resources as launchable, so that Debug As appears in their context menu
 * and offers the in-memory target's launch shortcut.
 */
package sfrview.stubs;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.ILaunchable;

public class LaunchableAdapterFactory implements IAdapterFactory {

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		return adapterType.cast(new ILaunchable() {
		});
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { ILaunchable.class };
	}
}
