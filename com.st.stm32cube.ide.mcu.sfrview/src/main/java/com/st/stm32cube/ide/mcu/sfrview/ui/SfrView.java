/*
 * Shows a device's special function registers in a filterable three-column tree (name, address,
 * value), with a bit-field panel and a description box below it, all fed by the singleton
 * SfrRegisterModel. When a debug session for the model's current project is active, expanding a
 * peripheral, writing a value or forcing a read sends memory read or write commands through the
 * inherited debug-view helpers. Each read's completion callback stores the value, or NO_VALUE,
 * into its SfrRegister, and a refresh posted to the display thread redraws the tree and bit
 * buttons. The view registers as a model listener when its controls are built and removes itself
 * on dispose. The debug-context flag, the active register and bit field, the value format and the
 * force-read address are shared by the tree listeners, the label providers and the read path.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.common.utils.ExtendedPatternFilter;
import com.st.stm32cube.ide.mcu.debug.ui.views.AbstractCubeIdeDebugView;
import com.st.stm32cube.ide.mcu.sfrview.Activator;
import com.st.stm32cube.ide.mcu.sfrview.model.ISfrRegisterModelListener;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrDevice;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeriphGroup;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeripheral;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;

/**
 * SfrView is the main 'GUI container' which visualises the registers, peripherals
 * and bit fields. SfrView uses the dsf UI widgets to refresh the values and the
 * SfrRegisterModel to collect the values, which are shown in the GUI.
 */
public class SfrView extends AbstractCubeIdeDebugView implements ISfrRegisterModelListener {
    /**
     * Used to clear the description box, to build detail text and as the default when the launch
     * configuration has no project attribute.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Viewer taken from the FilteredTree. Every refresh and expansion query goes through it, so it
     * must exist before setValueFormat is first called.
     */
    private TreeViewer fTreeView;

    /**
     * Bit-field panel. It stays hidden until showBitButtons is called with visible set to true.
     */
    private SfrRegisterBitWidget bitsComp;
    private Composite baseControl;
    private SashForm sashForm;
    private Text descText;
    /**
     * Set by handleDebugContext and cleared by handleUnsupportedContext. It is only half of the
     * inDebugContext test, which also requires the debugged project to match the model's project.
     */
    private boolean fInDebugContext;
    private Action actionForceRead;
    private Action actionSetHex;
    private Action actionSetDec;
    private Action actionSetBin;
    private Action actionConfigure;
    private Action actionRefresh;
    /**
     * Format code: 0 for the Hex action, 3 for Dec and 2 for Bin. It is read through the
     * synchronized getValueFormat and changed through setValueFormat, which also refreshes the
     * tree.
     */
    private int valueFormat;
    /**
     * Static switch for TRACE. While it is false, no trace text is printed.
     */
    private static boolean TRACE_ON = false;
    /**
     * Last bit field passed to showBitButtons, so refreshBitButtons can rebuild the panel after
     * new values arrive. svdModelChanged clears it.
     */
    private SfrBitField activeBitField = null;
    /**
     * Last register passed to showBitButtons. forceReadRegister does nothing while it is null, and
     * svdModelChanged clears it.
     */
    private SfrRegister activeRegister = null;
    /**
     * Expanded elements captured by saveViewState. It is null until the first save, and
     * restoreViewState passes it back unchanged.
     */
    private Object[] expandedState;
    // The address field is used only to force read
    private SfrHexOrDecimal forceReadAddress = null;

    /**
     * Instantiates a new SFR view.
     */
    public SfrView() {
        // The singleton is null-checked here because the constructor may run before any model
        // exists. It is told to handle selection-changed events.
        SfrRegisterModel model = SfrRegisterModel.getInstance();
        if (null != model) {
            model.setHandleSelectionChangedEvents(true);
        }
    }

    @Override
    public void createPartControl(Composite parent) {
        // Actions are created first: setValueFormat and actionSetHex.setChecked below depend on
        // them, and the toolbar must be filled before the part is shown.
        createActions();
        GridLayout gl_parent = new GridLayout(1, false);
        gl_parent.marginWidth = 0;
        gl_parent.marginHeight = 0;
        gl_parent.horizontalSpacing = 0;
        gl_parent.verticalSpacing = 0;
        parent.setLayout(gl_parent);
        parent.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        // baseControl fills the parent and holds only the vertical sash. Zero margins and spacing
        // keep the tree flush with the view edges.
        baseControl = new Composite(parent, SWT.NONE);
        baseControl.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        baseControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        baseControl.setLayout(layout);
        // Sash holding the filtered tree and the details area
        sashForm = new SashForm(baseControl, SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // configure filtered tree
        FilteredTree filtered = new FilteredTree(sashForm, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION,
                new ExtendedPatternFilter(), true);
        // note: filtered tree is not viewmodel compatible => we get viewer here!
        fTreeView = filtered.getViewer();
        // With auto-expand level 2, the root and its direct children open when the input is set,
        // so the top level is visible at once.
        fTreeView.getTree().setVisible(true);
        fTreeView.setAutoExpandLevel(2);
        // Automatically enable tooltip support for the viewer.
        ColumnViewerToolTipSupport.enableFor(fTreeView, ToolTip.NO_RECREATE);
        // adapters listener
        Tree tree = fTreeView.getTree();
        // Only expansion of a peripheral starts a register read. Expanding a device or group node
        // just shows its children.
        tree.addTreeListener(new TreeAdapter() {
            @Override
            public void treeExpanded(TreeEvent e) {
                if (e.getSource() instanceof Tree) {
                    if (e.item.getData() instanceof SfrPeripheral) {
                        handlePeripheralNodeExpanded((SfrPeripheral) e.item.getData());
                    }
                }
            }
        });
        // Selection handling (details, bit buttons, force-read state) is delegated to
        // SfrTreeSelectionListener, which is given this view.
        tree.addSelectionListener(new SfrTreeSelectionListener(this));
        GridData gd_tree = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
        // Height hint of 350 pixels. The final height still follows the sash weights set later.
        gd_tree.heightHint = 350;
        tree.setLayoutData(gd_tree);
        // configure columns
        TreeViewerColumn col0 = new TreeViewerColumn(fTreeView, SWT.LEFT, 0);
        // Each label provider gets its column index (0 name, 1 address, 2 value) and this view.
        col0.setLabelProvider(new SfrViewLabelProvider(this, 0));
        TreeViewerColumn col1 = new TreeViewerColumn(fTreeView, SWT.LEFT, 1);
        col1.setLabelProvider(new SfrViewLabelProvider(this, 1));
        TreeViewerColumn col2 = new TreeViewerColumn(fTreeView, SWT.LEFT, 2);
        col2.setLabelProvider(new SfrViewLabelProvider(this, 2));
        // Only the value column gets editing support. The name and address columns stay read-only.
        col2.setEditingSupport(new ValueColumnEditingSupport(fTreeView, this));
        col0.getColumn().setText(Messages.SfrView_REGISTER);
        // pack is followed by setWidth, so the fixed 200-pixel width overrides the packed width.
        // The same applies to the next two columns.
        col0.getColumn().pack();
        col0.getColumn().setWidth(200);
        col1.getColumn().setText(Messages.SfrView_ADDRESS);
        col1.getColumn().pack();
        col1.getColumn().setWidth(90);
        col2.getColumn().setText(Messages.SfrView_VALUE);
        col2.getColumn().pack();
        col2.getColumn().setWidth(130);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        // Details view of the selected field
        Composite composite = new Composite(sashForm, SWT.NONE);
        composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
        GridLayout gl_composite = new GridLayout(1, false);
        gl_composite.marginWidth = 0;
        gl_composite.marginHeight = 0;
        gl_composite.verticalSpacing = 0;
        gl_composite.horizontalSpacing = 0;
        composite.setLayout(gl_composite);
        // The bit widget is created before descText, so the one-column grid places it above the
        // description box.
        bitsComp = new SfrRegisterBitWidget(composite, SWT.NONE, this);
        /**
         * Associate the model to the treeViewer. This will allow the viewer to know what
         * is being visualized.
         */
        // Set treeView content provider
        fTreeView.setContentProvider(new SfrViewContentProvider());
        // register model
        SfrRegisterModel sfrModel = SfrRegisterModel.getInstance();
        // The model is refreshed before setInput so the first content the viewer asks for is
        // current.
        sfrModel.refresh();
        // Set the treeView input to the SfrRegisterModel
        fTreeView.setInput(sfrModel);
        // description box
        descText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
        descText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        descText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // hex format as default
        setValueFormat(0);
        actionSetHex.setChecked(true);
        // Hide when created
        bitsComp.setVisible(false);
        // set layout ratio
        sashForm.setWeights(70, 30);
        // Listen for model changes
        sfrModel.addEventListener(this);
        // Base class setup runs only after the view's own widgets and actions exist.
        super.createPartControl(parent);
    }

    private void createActions() {
        // Force read starts disabled. showRdButton enables it only in a debug context.
        actionForceRead = new SfrViewRdAction("Force read", this); //$NON-NLS-1$
        actionForceRead.setEnabled(false);
        actionForceRead.setToolTipText(Messages.SfrView_TOOLTIP_FORCE_READ);
        actionForceRead.setText("RD"); //$NON-NLS-1$
        // The numbers passed to the format actions are the same codes setValueFormat stores: Hex
        // 0, Dec 3, Bin 2.
        actionSetHex = new SfrViewValueFormatAction("Hex", 0, this); //$NON-NLS-1$
        actionSetHex.setToolTipText(Messages.SfrView_TOOLTIP_HEX);
        actionSetHex.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager
                .getImage(Activator.getDefault().getBundle(), "x16.gif"))); //$NON-NLS-1$
        actionSetDec = new SfrViewValueFormatAction("Dec", 3, this); //$NON-NLS-1$
        actionSetDec.setToolTipText(Messages.SfrView_TOOLTIP_DECIMAL);
        actionSetDec.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager
                .getImage(Activator.getDefault().getBundle(), "x10.gif"))); //$NON-NLS-1$
        actionSetBin = new SfrViewValueFormatAction("Bin", 2, this); //$NON-NLS-1$
        actionSetBin.setToolTipText(Messages.SfrView_TOOLTIP_BIN);
        actionSetBin.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager
                .getImage(Activator.getDefault().getBundle(), "x2.gif"))); //$NON-NLS-1$
        // actionConfigure
        actionConfigure = new SvdConfigureAction(Messages.SfrView_ACTION_CONFIGURE);
        actionConfigure.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager
                .getImage(Activator.getDefault().getBundle(), "configure.png"))); //$NON-NLS-1$
        // actionRefresh
        actionRefresh = new RefreshAction(Messages.SfrView_REFRESH_SVD_DATA, this);
        actionRefresh.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager
                .getImage(Activator.getDefault().getBundle(), "etool16/refresh.gif"))); //$NON-NLS-1$
        // The pin action is kept local: it is only added to the toolbar and is never referenced
        // again.
        IgnoreSelectionChangedAction actionIgnore = new IgnoreSelectionChangedAction(
                Messages.SfrView_IGNORE_SELECTION_CHANGED);
        actionIgnore.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getOssImage("pin.gif"))); //$NON-NLS-1$
        IActionBars bars = getViewSite().getActionBars();
        IToolBarManager toolBarManager = bars.getToolBarManager();
        // Toolbar order: force read, then the three format buttons, then configure and pin, with
        // separators between the groups.
        toolBarManager.add(actionForceRead);
        toolBarManager.add(new Separator());
        toolBarManager.add(actionSetHex);
        toolBarManager.add(actionSetDec);
        toolBarManager.add(actionSetBin);
        toolBarManager.add(new Separator());
        toolBarManager.add(actionConfigure);
        toolBarManager.add(actionIgnore);
        IMenuManager menuManager = bars.getMenuManager();
        // The refresh action goes in the view's drop-down menu, not on the toolbar.
        menuManager.add(actionRefresh);
    }

    @Override
    public void dispose() {
        // The listener is removed before disposal so the model no longer calls svdModelChanged,
        // which touches bitsComp and descText.
        SfrRegisterModel sfrModel = getRegisterModel();
        if (null != sfrModel) {
            sfrModel.removeEventListener(this);
        }
        // Releases the images and other resources SWTResourceManager cached for this plug-in's
        // bundle.
        SWTResourceManager.dispose(Activator.getDefault().getBundle());
        super.dispose();
    }

    public void saveViewState() {
        // Records which nodes are open so restoreViewState can reopen them later.
        expandedState = getTreeView().getExpandedElements();
    }

    public void restoreViewState() {
        // Reopens the nodes captured by saveViewState.
        getTreeView().setExpandedElements(expandedState);
    }

    /**
     * Handle peripheral node expanded.
     *
     * @param periph
     *            the periph
     */
    private void handlePeripheralNodeExpanded(SfrPeripheral periph) {
        // Reads only the expanded peripheral's registers, not every visible register.
        TRACE("handlePeripheralNodeExpanded"); //$NON-NLS-1$
        if (inDebugContext()) {
            // Keeps only SfrRegister children. Any other child type is dropped before reading.
            List<SfrRegister> registers = periph.getChildren().stream() //
                    .filter(child -> child instanceof SfrRegister) //
                    .map(child -> (SfrRegister) child) //
                    .collect(Collectors.toList());
            readRegisterData(registers);
            // refresh tree view
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    getTreeView().refresh();
                    refreshBitButtons();
                }
            });
        }
    }

    /**
     * Update visible registers.
     */
    public void readDataForVisibleRegisters() {
        // Reads every register under an expanded peripheral, then posts a tree and bit-button
        // refresh to the display thread.
        TRACE("updateVisibleRegisters"); //$NON-NLS-1$
        if (inDebugContext()) {
            // getVisibleSfrRegisters runs a syncExec, so this call waits until the display thread
            // has reported the expanded nodes.
            readRegisterData(getVisibleSfrRegisters());
            // refresh tree view
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    getTreeView().refresh();
                    refreshBitButtons();
                }
            });
        }
    }

    /**
     * Update registers. Reads the memory from register address and stores the
     * data in the register. Note that it is ensures that the latest readMemory
     * command is executed after all other readMemory commands. Without
     * ensuring this there may be a risk that an action tied to this last
     * readMemory would be performed on values from this readMemory reading
     * while other readMemory reading is still pending.
     *
     * @param registers
     *            registers associated with memory that is read
     */
    private void readRegisterData(List<SfrRegister> registers) {
        TRACE("updateRegisters"); //$NON-NLS-1$
        // syncReg tracks the last register that actually got a read command. It stays null if
        // every register was skipped.
        SfrRegister syncReg = null;
        for (SfrRegister reg : registers) {
            // Example: a register with access "WO" gets no command at all. Its stored value stays
            // as it was.
            if (reg.getAccessPermission().equals("WO")) { //$NON-NLS-1$
                // write only registers cannot be read
                continue;
            } else if (reg.getReadActionFlag() && (forceReadAddress == null)) {
                // Avoid issuing read on read action
                String sReadAction = reg.getReadAction();
                // Both branches only trace. Either way, the register is skipped by the continue
                // below.
                if (sReadAction == EMPTY_STRING) {
                    TRACE("Reg:" + reg.getName() + " Read Action: " + sReadAction + "BITFIELD"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                // Note Only the register that has Read action is not fetched
                else {
                    TRACE("Reg:" + reg.getName() + " Read Action: " + sReadAction); //$NON-NLS-1$ //$NON-NLS-2$
                }
                continue;
            }
            // Address and word size come from SfrViewHelper. The size is also the expected length
            // of the reply.
            String address = SfrViewHelper.getRegisterAddress(reg);
            int bytesToRead = SfrViewHelper.getWordSize(reg);
            syncReg = reg; // save the last one
            // The completion callback runs on the executor from getExecutor and writes straight
            // into the captured register.
            DataRequestMonitor<MIDataReadMemoryInfo> rm = new DataRequestMonitor<MIDataReadMemoryInfo>(getExecutor(),
                    null) {
                @Override
                protected void handleCompleted() {
                    super.handleCompleted();
                    // Any failure sets NO_VALUE: a failed monitor, a null result, an MI error, or
                    // a length mismatch.
                    if (isSuccess()) {
                        MIDataReadMemoryInfo dataReadInfo = getData();
                        if (dataReadInfo != null) {
                            if (!dataReadInfo.isError()) {
                                MemoryByte[] miMem = dataReadInfo.getMIMemoryBlock();
                                // Example: a 4-byte register that returns 4 bytes is converted. A
                                // reply of 2 bytes sets NO_VALUE. If rawToValueString returns
                                // null, the old value is kept.
                                if (miMem.length == bytesToRead) {
                                    String retVal = SfrViewHelper.rawToValueString(miMem);
                                    if (retVal != null) {
                                        reg.setValue(SfrHexOrDecimal.fromString(retVal));
                                    }
                                } else {
                                    reg.setValue(SfrHexOrDecimal.NO_VALUE);
                                }
                            } else {
                                reg.setValue(SfrHexOrDecimal.NO_VALUE);
                            }
                        } else {
                            reg.setValue(SfrHexOrDecimal.NO_VALUE);
                        }
                    } else {
                        reg.setValue(SfrHexOrDecimal.NO_VALUE);
                    }
                }

            };
            // Commands are sent one per register, in list order.
            executeReadMemoryCommand(createReadMemoryCommand(address, bytesToRead), rm);
        }
        // The extra readMemory for the last read register is issued after all per-register
        // commands, so it is queued behind them. The extra read is skipped when nothing was
        // readable.
        if (syncReg != null) {
            // ensure the refresh is done for the last reg after updating all visible regs
            readMemory(SfrViewHelper.getRegisterAddress(syncReg), SfrViewHelper.getWordSize(syncReg));
        }
    }

    /**
     * Request write register.
     *
     * @param sfrReg
     *            Register to be written
     * @param val
     *            Value to be written
     */
    public void requestWriteRegister(SfrRegister sfrReg, long val) {
        // Public entry point for writes; it only traces and delegates to writeRegister.
        TRACE("requestWriteRegister: " + sfrReg.getName()); //$NON-NLS-1$
        writeRegister(sfrReg, val);
    }

    /**
     * Write register.
     *
     * @param sfrReg
     *            Register to write
     * @param newVal
     *            Value to write
     */
    private void writeRegister(SfrRegister sfrReg, long newVal) {
        TRACE("writeRegister: " + sfrReg.getName()); //$NON-NLS-1$
        String address = SfrViewHelper.getRegisterAddress(sfrReg);
        int bytesToWrite = SfrViewHelper.getWordSize(sfrReg);
        // With no address, an empty address or a word size of -1, nothing is sent. No error dialog
        // or readback follows.
        if (address == null || address.isEmpty() || (-1 == bytesToWrite)) {

            return;
        }
        // The value is sent as hex text. Example: 255 becomes "0xff". Long.toHexString treats
        // negatives as unsigned, so -1 becomes "0xffffffffffffffff".
        String valStr = "0x" + Long.toHexString(newVal); //$NON-NLS-1$
        DataRequestMonitor<MIDataWriteMemoryInfo> rm = new DataRequestMonitor<MIDataWriteMemoryInfo>(getExecutor(),
                null) {
            @Override
            protected void handleCompleted() {
                super.handleCompleted();
                // The status is captured in a local so the dialog runnable below can read its
                // message.
                IStatus status = getStatus();
                if (!isSuccess()) {
                    TRACE(sfrReg.getName() + ", write request FAIL..."); //$NON-NLS-1$
                    // The error dialog is posted to the display thread because this callback runs
                    // on the executor.
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                                    "Write failed", status.getMessage()); //$NON-NLS-1$
                        }
                    });
                } else {
                    TRACE(sfrReg.getName() + ", write request OK..."); //$NON-NLS-1$
                }
                // Read back all visible registers
                TRACE(sfrReg.getName() + ", Request readback, All visible..."); //$NON-NLS-1$
                // The readback is queued whether the write succeeded or failed. The tree then
                // shows what the target actually holds.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        readDataForVisibleRegisters();
                    }
                });
            }
        };
        // The write size equals the register's word size, the same size used for reads.
        executeWriteMemoryCommand(createWriteMemoryCommand(address, valStr, bytesToWrite), rm);
    }

    /**
     * Gets the visible registers.
     *
     * @return the visible registers
     */
    private List<SfrRegister> getVisibleSfrRegisters() {
        TRACE("getVisibleRegisters"); //$NON-NLS-1$
        // A one-element array lets the runnable pass its result out, since captured locals must be
        // effectively final.
        final Object[][] expanded = new Object[1][];
        // syncExec runs the viewer query on the display thread and blocks the caller until it
        // returns. On the display thread itself, it runs at once.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                expanded[0] = fTreeView.getExpandedElements();
            }
        });
        List<SfrRegister> expandedRegisters = new ArrayList<>();
        // Only expanded peripherals contribute, and all their children are taken as registers.
        // Registers under collapsed peripherals are not read.
        for (Object obj : expanded[0]) {
            if (obj instanceof SfrPeripheral) {
                SfrPeripheral periph = (SfrPeripheral) obj;
                for (SfrTreeNode child : periph.getChildren()) {
                    expandedRegisters.add((SfrRegister) child);
                }
            }
        }
        return expandedRegisters;
    }

    /**
     * Refreshes the SFR Viewer content immediately.
     */
    public void refreshViewer() {
        // Immediate refresh; it must be called on the display thread, like any SWT viewer access.
        fTreeView.refresh();
    }

    public void refreshBitButtons() {
        // With no register and no bit field selected, the panel is left as it is.
        if ((activeBitField != null) || (activeRegister != null)) {
            showBitButtons(true, activeBitField, activeRegister);
        }
    }

    /**
     * Sets the value format.
     *
     * @param format
     */
    public synchronized void setValueFormat(int format) {
        // Synchronized with getValueFormat so label providers see a consistent code. The refresh
        // redraws values in the new format.
        valueFormat = format;
        getTreeView().refresh();
    }

    /**
     * Force read Register..it will read the register value on the target and refresh the tree view
     * Note:- This is only visible if we are in the debug context
     */
    public synchronized void forceReadRegister() {
        // Without a selected register there is nothing to read. The call only traces and returns.
        if (activeRegister == null) {
            TRACE("No register selected!!!"); //$NON-NLS-1$
            return;
        }
        TRACE("Register: " + activeRegister + "; Address: " + activeRegister.getAddress().hexString()); //$NON-NLS-1$ //$NON-NLS-2$
        if (inDebugContext()) {
            // Setting forceReadAddress lifts the read-action skip in readRegisterData, so the
            // selected register is read even if it has a read action. While it is set,
            // isForcedReadAddress reports true for this address.
            forceReadAddress = activeRegister.getAddress();
            ArrayList<SfrRegister> registers = new ArrayList<>();
            registers.add(activeRegister);
            readRegisterData(registers);
            // refresh tree view
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    getTreeView().refresh();
                    refreshBitButtons();
                    forceReadAddress = null; // After updating the refreshBitButtons
                    readDataForVisibleRegisters();
                }
            });
        }
    }

    /**
     * True only while a force read is in progress and the address equals the one being forced.
     * Otherwise it is false.
     */
    public synchronized boolean isForcedReadAddress(SfrHexOrDecimal addr) {
        if (forceReadAddress != null) {
            return (forceReadAddress.equals(addr));
        }
        return false;
    }

    /**
     * Gets register value format (decimal, hex, binary).
     *
     * @return the value format
     */
    public synchronized int getValueFormat() {
        return valueFormat;
    }

    public void showRdButton(boolean enabled) {
        // The RD action is enabled only when both hold: the view is in a debug context and the
        // caller passes true. In every other case it is disabled.
        if (inDebugContext()) {
            // show
            if (enabled) {
                actionForceRead.setEnabled(true);
            } else {
                // hide on bit fields
                actionForceRead.setEnabled(false);
            }
        } else {
            // hide
            actionForceRead.setEnabled(false);
        }
    }

    public void showBitButtons(boolean visible, SfrBitField bitField, SfrRegister register) {
        // The selection is stored even when hiding. refreshBitButtons later reshows the panel
        // whenever either stored value is non-null.
        activeBitField = bitField;
        activeRegister = register;
        if (visible) {
            this.bitsComp.showBitButtons(bitField, register);
        }
        bitsComp.setVisible(visible);
    }

    /**
     * Shows the description and details (address, size, etc.) of the provided node.
     *
     * @param node
     *            node
     */
    public void showDetails(SfrTreeNode node) {
        // The box is cleared first, so a null node or a peripheral group leaves it empty.
        descText.setText(EMPTY_STRING);
        if (node != null) {
            if (node instanceof SfrRegister) {
                SfrRegister reg = (SfrRegister) node;
                String outPut = EMPTY_STRING;
                // The tab counts after each label differ so the values line up in one column.
                outPut += Messages.SfrView_REGISTER + ":\t\t\t" + reg.getName().trim(); //$NON-NLS-1$
                outPut += "\n" + Messages.SfrView_ADDRESS + ":\t\t\t" + reg.getAddress().hexString(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n" + Messages.SfrView_VALUE + ":\t\t\t\t" + reg.getValue().hexString(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n" + Messages.SfrView_SIZE + ":\t\t\t\t" + reg.getSize().intValue(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n" + Messages.SfrView_RESET_VALUE + ":\t\t\t" + reg.getResetValue().hexString(); //$NON-NLS-1$ //$NON-NLS-2$
                // The reset mask is appended as returned, not through hexString like the other
                // values.
                outPut += "\n" + Messages.SfrView_RESET_MASK+ ":\t\t\t" + reg.getResetMask();
                outPut += "\n" + Messages.SfrView_ACCESS_PERMISSION + ":\t" + reg.getAccessPermission(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n" + Messages.SfrView_READ_ACTION + ":\t\t" + reg.getReadAction(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n\n" + Messages.SfrView_DESCRIPTION + ":\n" + reg.getDescription(); //$NON-NLS-1$ //$NON-NLS-2$
                descText.setText(outPut);
            } else if (node instanceof SfrPeripheral) {
                SfrPeripheral periph = (SfrPeripheral) node;
                String outPut = EMPTY_STRING;
                outPut += Messages.SfrView_PERIPHERAL + ":\t\t" + periph.getName(); //$NON-NLS-1$
                outPut += "\n" + Messages.SfrView_BASE_ADDRESS + ":\t" + periph.getBaseAddress().hexString(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n\n" + Messages.SfrView_DESCRIPTION + ":\n" + periph.getDescription(); //$NON-NLS-1$ //$NON-NLS-2$
                descText.setText(outPut);
            } else if (node instanceof SfrBitField) {
                SfrBitField bf = (SfrBitField) node;
                String outPut = EMPTY_STRING;
                outPut += Messages.SfrView_BIT_FIELD + ":\t\t\t" + bf.getName(); //$NON-NLS-1$
                outPut += "\n" + Messages.LSB + ":\t\t\t\t" + bf.getLsb().intValue(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n" + Messages.MSB + ":\t\t\t\t" + bf.getMsb().intValue(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n" + Messages.SfrView_SIZE + ":\t\t\t\t" + bf.getSize().intValue(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n" + Messages.SfrView_RESET_VALUE + ":\t\t\t" + bf.getResetValue().hexString(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n" + Messages.SfrView_ACCESS_PERMISSION + ":\t" + bf.getAccessPermission(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n" + Messages.SfrView_READ_ACTION + ":\t\t" + bf.getReadAction(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n\n" + Messages.SfrView_DESCRIPTION + ":\n" + bf.getDescription(); //$NON-NLS-1$ //$NON-NLS-2$
                descText.setText(outPut);
            } else if (node instanceof SfrDevice) {
                SfrDevice dev = (SfrDevice) node;
                String outPut = EMPTY_STRING;
                outPut += Messages.SfrView_DEVICE + ":\t\t" + dev.getName(); //$NON-NLS-1$
                outPut += "\n" + Messages.SfrView_VERSION + ":\t" + dev.getVersion(); //$NON-NLS-1$ //$NON-NLS-2$
                outPut += "\n\n" + Messages.SfrView_DESCRIPTION + ":\n" + dev.getDescription(); //$NON-NLS-1$ //$NON-NLS-2$
                descText.setText(outPut);
            } else if (node instanceof SfrPeriphGroup) {
                // group nodes show no details
            }
        }
    }

    /**
     * Sets the focus.
     */
    public void setFocus() {
        // Gives keyboard focus to the tree control when the view is activated.
        fTreeView.getControl().setFocus();
    }

    public void showErrorDialog(String title, String msg) {
        // Uses the workbench's active shell as parent; this must run on the display thread.
        MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), title, msg);
    }

    public TreeViewer getTreeView() {
        return fTreeView;
    }

    private SfrRegisterModel getRegisterModel() {
        // Always the singleton; dispose null-checks the result.
        return SfrRegisterModel.getInstance();
    }

    /**
     * Check if we are in debug context for the project shown in the model.
     *
     * @return true, if in debug context and the debugged project is the model's current project
     */
    public boolean inDebugContext() {
        // Example: while project A is being debugged and the model shows project B, this returns
        // false, so no target reads are made.
        IProject projectInDebug = getContextManager().getProject();
        IProject projectInModel = getRegisterModel().getCurrentProject();
        if (fInDebugContext && projectInDebug != null) {
            if (projectInModel != null && projectInDebug.equals(projectInModel)) {
                return true;
            }
        }
        return false;
    }

    public void handleUnsupportedContext() {
        TRACE("handleUnsupportedContext"); //$NON-NLS-1$
        // Clearing the flag makes inDebugContext false, which stops reads and keeps force read
        // disabled.
        fInDebugContext = false;
        refreshGUISynced();
    }

    public void handleDebugContext() {
        TRACE("handleDebugContext"); //$NON-NLS-1$
        fInDebugContext = true;
        try {
            // The project name comes from the CDT launch project attribute, with the empty string
            // as default. Any exception here is logged and the method still goes on to update.
            ILaunchConfiguration config = getContextManager().getActiveLaunchConfiguration();
            String projectName = config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", EMPTY_STRING); //$NON-NLS-1$
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
            // When a project is found, the model is reloaded for it before any read, so
            // inDebugContext can match it.
            if (project != null) {
                getRegisterModel().refresh(project);
            }
        } catch (Exception e) {
            Activator.getDefault().getLog().log(
                    new Status(Status.ERROR, "com.st.stm32cube.ide.mcu.sfrview", "Couldn't get project from launch configuration", e));
        }
        // Sends reads for visible registers, then refreshes synchronously. Values arrive later
        // through the read callbacks.
        updateData();
        refreshGUISynced();
    }

    /**
     * Must run on the display thread. It redraws the tree and rebuilds the bit panel from the
     * stored selection.
     */
    protected void refreshGUI() {
        TRACE("refreshGUI"); //$NON-NLS-1$
        getTreeView().refresh();
        refreshBitButtons();
    }

    protected void updateData() {
        TRACE("updateData"); //$NON-NLS-1$
        // Same read as readDataForVisibleRegisters, but it does not post a refresh of its own.
        if (inDebugContext()) {
            readRegisterData(getVisibleSfrRegisters());
        }
    }

    public void handleResume() {
        // Resume only traces; no values are cleared or reread.
        TRACE("handleResume"); //$NON-NLS-1$
    }

    private void refreshGUISynced() {
        // Blocks the caller until the tree has been redrawn on the display thread.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                getTreeView().refresh();
            }
        });
    }

    public static void TRACE(String msg) {
        if (TRACE_ON) {
            // The prefix marks this view's lines on standard output.
            System.out.println("SFR-VIEWER, " + msg); //$NON-NLS-1$
        }
    }

    @Override
    public void svdModelChanged() {
        // The new input replaces all nodes, so the stored selection, bit panel and description are
        // reset because they referred to the old nodes.
        getTreeView().setInput(getRegisterModel());
        activeRegister = null;
        activeBitField = null;
        bitsComp.setVisible(false);
        descText.setText(EMPTY_STRING);
    }
}
