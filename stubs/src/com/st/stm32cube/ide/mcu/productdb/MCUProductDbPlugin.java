/*
 * Stand-in for the host IDE's MCU product database plug-in, which is not published. The bundle that
 * ships the SVD files is this stand-in bundle.
 */
package com.st.stm32cube.ide.mcu.productdb;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

public class MCUProductDbPlugin {

	public static String getUniqueIdentifier() {
		return FrameworkUtil.getBundle(MCUProductDbPlugin.class).getSymbolicName();
	}

	/**
	 * Gives a file path for a resolved entry of the database bundle. An entry of a jarred bundle
	 * ("jar:...!/path") is extracted to a file first.
	 */
	public static String fixFileURL(URL url) throws IOException {
		String text = url.toString();
		int entry = text.indexOf("!/"); //$NON-NLS-1$
		if (entry >= 0) {
			url = FileLocator.toFileURL(Platform.getBundle(getUniqueIdentifier()).getEntry(text.substring(entry + 2)));
		}
		return url.getPath();
	}
}
