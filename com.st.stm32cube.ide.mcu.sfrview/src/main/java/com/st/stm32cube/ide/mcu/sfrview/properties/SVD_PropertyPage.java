/*
 * A project property page where the user chooses a device SVD file and an optional custom SVD
 * file. createContents builds a group with a label, a text field and a Browse button for each
 * file. initGui then fills the fields from the project-scope preference node, using the SVD path
 * of the project's MCU when no device path is stored. performOk checks that each non-empty path
 * exists, or for the device file is the MCU's default, stores both paths in the node and flushes
 * it. It asks the SfrRegisterModel to reload only when a path differs from the one loaded.
 * performDefaults resets the fields without storing anything.
 */
package com.st.stm32cube.ide.mcu.sfrview.properties;

import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.sfrview.Activator;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrViewUtil;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.osgi.service.prefs.BackingStoreException;

public class SVD_PropertyPage extends PropertyPage implements IWorkbenchPropertyPage {
	private static final String EMPTY_STRING = "";
	/**
	 * These keys live in the project's com.st.stm32cube.ide.mcu.sfrview node. The device key's
	 * default is computed from the MCU, and the custom key's default is empty.
	 */
	public static final String SVD_FILE_PATH = "svd_file_path";
	public static final String SVD_CUSTOM_FILE_PATH = "svd_custom_file_path";
	private Text txtDevFileLoc;
	private Button btnDevFileBrowse;
	private Label lblDevFileLoc;
	private Composite compDeviceFile;
	/**
	 * These hold the paths read when the page opened, so performOk can tell whether the user
	 * changed either one.
	 */
	String currentDeviceFile;
	String currentCustomFile;
	/**
	 * Set only by initGui when the page belongs to a project; performOk writes and flushes through
	 * it.
	 */
	private IEclipsePreferences node;
	private Composite compCustomFile;
	private Label lblCustomFile;
	private Text txtCustomFileLoc;
	private Button btnCustomFileBrowse;
	
	private IProject getProject() {
		final IAdaptable origin = getElement();
		// Returns null when the page's element is not a project. In that case the Browse buttons
		// and initGui do nothing.
		return (origin instanceof IProject) ? (IProject)origin : null;
	}

	@Override
	protected Control createContents(Composite parent) {
		
		// Zero margins and spacing let the group fill the whole page area.
		GridLayout gl_parent = new GridLayout(1, false);
		gl_parent.marginWidth = 0;
		gl_parent.marginHeight = 0;
		gl_parent.horizontalSpacing = 0;
		gl_parent.verticalSpacing = 0;
		parent.setLayout(gl_parent);
		
		Group baseControl = new Group(parent, SWT.SHADOW_ETCHED_IN);
		baseControl.setText(Messages.SVD_PropertyPage_CMSIS_data_files);
		baseControl.setLayout(new GridLayout(1, false));
		baseControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		compDeviceFile = new Composite(baseControl, SWT.NONE);
		compDeviceFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		compDeviceFile.setLayout(new GridLayout(3, false));
		
		lblDevFileLoc = new Label(compDeviceFile, SWT.NONE);
		lblDevFileLoc.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDevFileLoc.setText(Messages.SVD_PropertyPage_device_file);
		
		txtDevFileLoc = new Text(compDeviceFile, SWT.BORDER);
		txtDevFileLoc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnDevFileBrowse = new Button(compDeviceFile, SWT.NONE);
		btnDevFileBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final IProject project = getProject();
				if (null != project) {
					// The dialog opens in the project's directory. Cancelling returns null and
					// leaves the text field as it was.
					final FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
					fd.setText(Messages.SVD_PropertyPage_select_location_of_CMSIS_device_file);
					fd.setFilterPath(project.getLocation().toOSString());
					final String selected = fd.open();
					if (null != selected) {
						txtDevFileLoc.setText(selected);
					}
				}
			}
		});
		btnDevFileBrowse.setText(Messages.SVD_PropertyPage_browse + "...");
		
		compCustomFile = new Composite(baseControl, SWT.NONE);
		compCustomFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		compCustomFile.setLayout(new GridLayout(3, false));
		
		lblCustomFile = new Label(compCustomFile, SWT.NONE);
		lblCustomFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblCustomFile.setText(Messages.SVD_PropertyPage_custom_file);
		
		txtCustomFileLoc = new Text(compCustomFile, SWT.BORDER);
		txtCustomFileLoc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnCustomFileBrowse = new Button(compCustomFile, SWT.NONE);
		btnCustomFileBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final IProject project = getProject();
				if (null != project) {
					final FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
					fd.setText(Messages.SVD_PropertyPage_select_location_of_CMSIS_custom_file);
					fd.setFilterPath(project.getLocation().toOSString());
					final String selected = fd.open();
					if (null != selected) {
						txtCustomFileLoc.setText(selected);
					}
				}
			}
		});
		btnCustomFileBrowse.setText(Messages.SVD_PropertyPage_browse + "...");
			
		// This must run after the text fields exist, because it writes the stored paths into them.
		initGui();
		
		return baseControl;
	}
	
	private void initGui() {
		final IProject project = getProject();
		if (null != project) {
			node = new ProjectScope(project).getNode("com.st.stm32cube.ide.mcu.sfrview");

			if (null != node) {
				// When no path has been stored yet, the MCU's SVD path is shown. Pressing OK
				// without changes then stores that default and triggers no reload.
				currentDeviceFile = node.get(SVD_FILE_PATH, getDefaultDeviceFile(project));
				txtDevFileLoc.setText(currentDeviceFile);
				
				currentCustomFile = node.get(SVD_CUSTOM_FILE_PATH, EMPTY_STRING);
				txtCustomFileLoc.setText(currentCustomFile);
			}
		}
	}
	
	private String getDefaultDeviceFile(IProject project) {
		Mcu mcu = null;
		try {
			mcu = TargetHelper.getMcu(project);
		} catch (CoreException e) {
			// A failure to resolve the MCU is logged and treated like a project without an MCU,
			// which gives an empty path.
			Activator.getDefault().getLog().log(new Status(Status.ERROR, "com.st.stm32cube.ide.mcu.sfrview", "Failed to get mcu", e));
		}
		if (null != mcu) {
			return SfrViewUtil.getSfrFilePath(mcu).orElse(EMPTY_STRING);
		} else {
			return EMPTY_STRING;
		}
	}

	private boolean inputOK() {
		final String deviceFilePath = txtDevFileLoc.getText();
		// An empty path is accepted, and so is the MCU's default device path; every other path must
		// exist. The device file is checked first, and the first missing file sets the page error
		// and stops the check.
		if (!deviceFilePath.isEmpty()) {
			final File file = new File(deviceFilePath);
			if (!file.exists() && !deviceFilePath.equals(getDefaultDeviceFile(getProject()))) {
				setErrorMessage(Messages.SVD_PropertyPage_ERROR_device_file_does_not_exists + "!");
				return false;
			}
		} 
		
		final String customFilePath = txtCustomFileLoc.getText();
		if (!customFilePath.isEmpty()) {
			final File file = new File(customFilePath);
			if (!file.exists()) {
				setErrorMessage(Messages.SVD_PropertyPage_ERROR_custom_file_does_not_exists + "!");
				return false;
			}
		}

		// Clearing the message removes any error left by an earlier failed check.
		setErrorMessage(null);
		return true;
	}
	
	@Override
	public boolean performOk() {
		if (inputOK()) {
			try {
				node.put(SVD_FILE_PATH, txtDevFileLoc.getText());
				node.put(SVD_CUSTOM_FILE_PATH, txtCustomFileLoc.getText());
				
				// flush writes the values to the project settings so they persist. A
				// BackingStoreException is only printed, and the page still returns true.
				node.flush();
				
				// reload the register model only when one of the paths changed
				if (!txtDevFileLoc.getText().equals(currentDeviceFile) || !txtCustomFileLoc.getText().equals(currentCustomFile)) {
					SfrRegisterModel.getInstance().propertiesChanged(getProject());
				}
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void performDefaults() {
		// The defaults appear only in the fields; they are stored only if the user then confirms
		// with OK or Apply.
		txtDevFileLoc.setText(getDefaultDeviceFile(getProject()));
		txtCustomFileLoc.setText(EMPTY_STRING);
		super.performDefaults();
	}
}
