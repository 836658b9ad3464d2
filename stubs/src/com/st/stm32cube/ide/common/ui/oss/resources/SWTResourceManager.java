/*
 * Stand-in for the host IDE's SWT resource manager, which is not published. Images are read from a
 * bundle's icons/ folder, created once and kept per bundle until that bundle's images are disposed;
 * colours are the display's system colours, which need no disposal.
 */
package com.st.stm32cube.ide.common.ui.oss.resources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class SWTResourceManager {
	private static final Map<Bundle, Map<String, Image>> IMAGES = new HashMap<>();

	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}

	public static Image getImage(Bundle bundle, String path) {
		return IMAGES.computeIfAbsent(bundle, b -> new HashMap<>()).computeIfAbsent(path,
				p -> ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/" + p))).createImage()); //$NON-NLS-1$
	}

	/** Images of this shared resources bundle itself. */
	public static Image getOssImage(String path) {
		return getImage(FrameworkUtil.getBundle(SWTResourceManager.class), path);
	}

	public static void dispose(Bundle bundle) {
		Map<String, Image> images = IMAGES.remove(bundle);
		if (images != null) {
			images.values().forEach(Image::dispose);
		}
	}
}
