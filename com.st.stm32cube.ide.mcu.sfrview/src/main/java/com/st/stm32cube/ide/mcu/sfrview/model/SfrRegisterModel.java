package com.st.stm32cube.ide.mcu.sfrview.model;

import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.MCUProductDbPlugin;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.sfrview.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.osgi.framework.Bundle;

/**
 * SFR view - SFR register model
 *
 * <p>
 * Main model component of the SFR register viewer. Maintains the in-memory SFR register model for
 * the current target
 * 
 */
public class SfrRegisterModel implements ISelectionListener {
  private static final String EMPTY_STRING = ""; //$NON-NLS-1$
  
  private SfrTreeNode invisibleRoot;
  private Mcu fCurrentMcu = null;
  private IProject currentProject;
  private ListenerList<ISfrRegisterModelListener> fEventListener;
  private Map <String, SfrPeripheralIRQ> irqMap;
  private boolean fHandleSelectionChanged = true;
  
  private static SfrRegisterModel fSfrRegisterModel = null;
  
  
  private SfrRegisterModel() {
    invisibleRoot = new SfrTreeNode(EMPTY_STRING, EMPTY_STRING, this);
    fCurrentMcu = null;
    currentProject = null;
    fEventListener = new ListenerList<>();
    ISelectionService selectionService = PlatformUI.getWorkbench()
        .getActiveWorkbenchWindow().getSelectionService();
    
    ISelection selection = selectionService.getSelection();
    if (selection != null) {
      IProject selectedProject = getProjectForSelection(selection);
      if (selectedProject != null) {
        setProject(selectedProject);
      }
    }
    selectionService.addSelectionListener(this);
  }
  
  public synchronized void initRegisterModel(IProject project) {
    resetRegisterModel();

    if (project == null) {
      return;
    }
    try {
      fCurrentMcu = TargetHelper.getMcu(project);
    } catch (Exception e) {
      fCurrentMcu = null;
      log(IStatus.INFO, e.getMessage());
    }

    try {
      loadDeviceFile(project);
    } catch (Exception e) {
      log(IStatus.INFO, e.getMessage());
    }

    try {
      loadCustomFile(project);
    } catch (Exception e) {
      Activator.getDefault().getLog().log(new Status(IStatus.INFO,
          "com.st.stm32cube.ide.mcu.sfrview", e.getMessage(), null)); //$NON-NLS-1$
    }
  }
  
  private void resetRegisterModel() {
    if (invisibleRoot!=null) {
      invisibleRoot.removeChildren();
      invisibleRoot = new SfrTreeNode(EMPTY_STRING, EMPTY_STRING, this);
    }
    irqMap = new HashMap<>();
  }


  public static synchronized SfrRegisterModel getInstance() {
    if (fSfrRegisterModel == null) {
      fSfrRegisterModel = new SfrRegisterModel();
    }
    return fSfrRegisterModel;
  }

  public Mcu getCurrentMcu() {
    return fCurrentMcu;
  }

  public SfrTreeNode getInvisibleRoot() {
    return invisibleRoot;
  }
  
  public IProject getCurrentProject() {
    return currentProject;
  }


  private XMLMemento getDeviceFileFromProperties(IProject project) {

    try {
      if (project == null) {
        return null;
      }
      IEclipsePreferences node = new ProjectScope(project).getNode("com.st.stm32cube.ide.mcu.sfrview"); //$NON-NLS-1$
      if (node == null) {
        return null;
      }
      String filename = node.get("svd_file_path", EMPTY_STRING); //$NON-NLS-1$

      if (filename.isEmpty()) {
        return null;
      }
      /* try to load the file specified in the property */
      try (Reader reader = new InputStreamReader(new FileInputStream(filename))) {
        return XMLMemento.createReadRoot(reader);
      }
    } catch (Exception e) {
      log(IStatus.ERROR, "Failed to read the SVD file of project " + project.getName() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    }

  }

  private XMLMemento getDefaultDeviceFile(IProject project) {

    String svdPath = null;
    try {
      svdPath = SfrViewUtil.getSfrFilePath(TargetHelper.getMcu(project)).orElse(null);
    } catch (CoreException e) {
      e.printStackTrace();
    }
    XMLMemento xml = getSfrRootNode(svdPath).orElse(null);
    if (xml == null) {

      log(IStatus.ERROR, "Failed to read XML for default SVD-file. Project: " + project); //$NON-NLS-1$
    }
    return xml;
  }
  
  /**
   * Get the {@link XMLMemento} associated with the SVD file by searching within the
   * {@link MCUProductDbPlugin} bundle. 
   * @param svdPath the local path in the {@link MCUProductDbPlugin} to the SVD file. 
   * @return the {@link XMLMemento} associated with the SVD file or an empty optional value if the SVD
   * file isn't part of the {@link MCUProductDbPlugin} or the SVD file couldn't be opened.
   */
  private Optional<XMLMemento> getSfrRootNode(String svdPath) {

    if (svdPath != null) {

      Bundle bundle = Platform.getBundle(MCUProductDbPlugin.getUniqueIdentifier());

      File svdFile = new File(svdPath);

      Enumeration<URL> filesUrl = bundle.findEntries(svdFile.getParent(), svdFile.getName(), true);
      if (filesUrl != null && filesUrl.hasMoreElements()) {
        try {
          File resolved = new File(MCUProductDbPlugin.fixFileURL(FileLocator.resolve(filesUrl.nextElement())));
          try (InputStreamReader reader = new InputStreamReader(new FileInputStream(resolved))) {
            return Optional.ofNullable(XMLMemento.createReadRoot(reader));
          }
        } catch (WorkbenchException | IOException e) {
          e.printStackTrace();
        }
      }
    }
    return Optional.empty();
  }
  
  private SfrHexOrDecimal getChildTextHexOrDec(IMemento parent , String childName) {
    String str = getChildText(parent, childName);
    if ( str != null) {
      return SfrHexOrDecimal.fromString(str);
    }
    return SfrHexOrDecimal.NO_VALUE;
  }
  
  /**
   * Get text data for a child memento of a memento. 
   * @param parent the parent.
   * @param childName the name of the child to retrieve text data from. 
   * @return The text found on success otherwise null.  
   */
  private String getChildText(IMemento parent, String childName) {
    return getChildText(parent, childName, null);
  }
  
  /**
   * Get text data for a child memento of a memento. In case of failure to find information, the supplied
   * default value is returned.
   * @param parent the parent.
   * @param childName the name of the child to retrieve text data from. 
   * @param defaultVal the value returned when no text is found.
   * @return The text found on success otherwise the supplied default value.  
   */
  private String getChildText(IMemento parent, String childName, String defaultVal) {
    if (parent != null) {
      IMemento child = parent.getChild(childName);
      if (child != null) {
        String text = child.getTextData();
        if (text != null) { 
          return text;
        }
      }
    }
    return defaultVal;
  }
  
  /**
   * Get {@link IMemento} children given a tag name.
   * @param parent the parent.
   * @param tagName the tag name of the children.  
   * @return List of children or an empty list if no children where found.
   */
  private List<IMemento> getChildren(IMemento parent, String tagName) {
    if (parent != null) {
      IMemento[] children = parent.getChildren(tagName);
      if (children != null) {
        return Arrays.asList(children);
      }
    }
    return Collections.emptyList();    
  }
  
  /**
   * Find a sub-tree node by a give name. Search is done through children and templates.
   * @param node the parent node
   * @param name name of the child to search for.
   * @return the node if found otherwise null.
   */
  private SfrTreeNode findChildWithName(SfrTreeNode node, String name) {
    if (node != null && name != null) {
      SfrTreeNode child = findChildWithName(node.getChildren(), name);
      if ( child == null) {
        child = findChildWithName(node.getTemplates(), name); 
      }
      return child;
    }    
    return null;    
  }
    
  /**
   * Find a sub-tree node by a give name. Search is done through a list of nodes.
   * @param nodes the nodes to search
   * @param name name of the node.
   * @return the node if found otherwise null.
   */
  private SfrTreeNode findChildWithName(List<SfrTreeNode> nodes, String name) {
    if (nodes != null && name != null) {
      return nodes.stream().filter(child -> name.equals(child.getName())).findFirst().orElse(null);      
    }
    return null;
  }
  
  /**
   * Parse the CMSIS-SVD data and add a device representation to the model.
   * @param memDevice root memento. Specifies the root of the CMSIS-SVD data .
   */
  private void parseCMSIS_0_9(IMemento memDevice) throws Exception {

    String deviceName = getChildText(memDevice, "name", EMPTY_STRING);
    String deviceDescr = getChildText(memDevice, "description");
    String deviceVersion = getChildText(memDevice, "version");
    SfrHexOrDecimal deviceRegisterSize = getChildTextHexOrDec(memDevice, "register_size");
    // Create device node
    SfrDevice sfrDevice = new SfrDevice(deviceName, deviceDescr, deviceVersion, deviceRegisterSize);

    // Peripheral groups
    for (IMemento memPeriphGroup : getChildren(memDevice, "peripheral_group")) {
      String periphGroupName = getChildText(memPeriphGroup, "name");
      String periphGroupDescr = getChildText(memPeriphGroup, "description");
      // Create peripheral group node
      SfrPeriphGroup sfrPeriphGroup = new SfrPeriphGroup(periphGroupName, periphGroupDescr);

      // Peripherals
      for (IMemento memPeripheral : getChildren(memPeriphGroup, "peripheral")) {
        String periphName = getChildText(memPeripheral, "name");
        String periphDescr = getChildText(memPeripheral, "description");
        SfrHexOrDecimal periphBaseAdr = getChildTextHexOrDec(memPeripheral, "base_address");
        SfrHexOrDecimal periphEndAdr = getChildTextHexOrDec(memPeripheral, "end_address");
        SfrHexOrDecimal periphSize = getChildTextHexOrDec(memPeripheral, "size");
        // Create peripheral node
        SfrPeripheral sfrPeriph = new SfrPeripheral(periphName, periphDescr,  periphBaseAdr, periphEndAdr, periphSize);
        
        // Registers
        for (IMemento memRegister : getChildren( memPeripheral, "register")) {
          String regName = getChildText(memRegister, "name");
          String regDescr = getChildText(memRegister, "description");
          SfrHexOrDecimal regAddress = getChildTextHexOrDec(memRegister, "address");
          SfrHexOrDecimal regSize = getChildTextHexOrDec(memRegister, "size");
          String regAccessPerm = getChildText(memRegister, "access_permission");
          String regAccessTypes = getChildText(memRegister, "access_types");
          SfrHexOrDecimal regResetVal = getChildTextHexOrDec(memRegister, "reset_value");
          SfrHexOrDecimal regOffset = getChildTextHexOrDec(memRegister, "offset");
          if (!regAddress.isDefined() && periphBaseAdr.isDefined() && regOffset.isDefined()) {
            // No address of its own: the register lies at the peripheral's base address plus its offset.
            regAddress = SfrViewUtil.getAbsoluteAddress(periphBaseAdr, regOffset);
          }
          // Create register node
          SfrRegister sfrRegister = new SfrRegister(regName, regDescr, regAddress, 
              regSize, regAccessPerm, regAccessTypes, regResetVal, regOffset, deviceRegisterSize, this);
                  
          // Bitfields
          for (IMemento memBitField : getChildren(memRegister, "bitfield")) {
            String bitFieldName = getChildText(memBitField, "name");
            String bitFieldDescr = getChildText(memBitField, "description");
            SfrHexOrDecimal bitFieldLsb = getChildTextHexOrDec(memBitField, "lsb");
            SfrHexOrDecimal bitFieldSize = getChildTextHexOrDec(memBitField, "size");
            String bitFieldAccessPerm = getChildText(memBitField, "access_permission");
            SfrHexOrDecimal bitFieldResetVal = getChildTextHexOrDec(memBitField, "reset_value");
            SfrHexOrDecimal bitFieldMsb = getChildTextHexOrDec(memBitField, "msb");                        
            SfrBitField sfrBitField = new SfrBitField(bitFieldName, bitFieldDescr, bitFieldLsb, 
                bitFieldSize, bitFieldAccessPerm, bitFieldResetVal, bitFieldMsb);
            
            sfrRegister.addChild(sfrBitField);
          }
          // Determine if all fields are read-only and then mark the register
          // as read-only. If there are no bit fields then allMatch is true.
          // As updating the register is done by writing then .. you can't write
          // to read-only fields
          boolean allReadOnly = sfrRegister.getChildren()
              .stream()
              .map(child -> ((SfrBitField) child).getAccessPermission())
              .allMatch( perm -> "RO".equals(perm));
          if (allReadOnly) {
            sfrRegister.setAccessPermission("RO");
          }
          // Add register to peripheral         
          sfrPeriph.addChild(sfrRegister);          
        }
        // Add peripheral to group
        sfrPeriphGroup.addChild(sfrPeriph);
      }
      // Add peripheral group to device
      sfrDevice.addChild(sfrPeriphGroup);
    }
    // Add Device node to root
    addDeviceToModel(sfrDevice);
  }

  private void parseCMSIS_SVD_1_0_Alpha(IMemento memDevice, boolean interruptAsVector) throws Exception {

    String deviceName = getChildText(memDevice, "name", EMPTY_STRING);
    String deviceVersion = getChildText(memDevice, "version");
    String deviceDescr= getChildText(memDevice, "description");
    String deviceAddrUbits = getChildText(memDevice, "addressUnitBits");
    SfrHexOrDecimal deviceWidth = getChildTextHexOrDec(memDevice, "width");
    SfrHexOrDecimal deviceSize = getChildTextHexOrDec(memDevice, "size");
    String deviceAccess = getChildText(memDevice, "access");
    SfrHexOrDecimal deviceResetVal = getChildTextHexOrDec(memDevice, "resetValue");
    String deviceResetMask = getChildText(memDevice, "resetMask");

    // Create new device node
    SfrDevice sfrDevice = new SfrDevice(deviceName, deviceDescr);
    sfrDevice.setVersion(deviceVersion);
    sfrDevice.setAddrUnitBits(deviceAddrUbits);
    sfrDevice.setWidth(deviceWidth);
    sfrDevice.setSize(deviceSize);
    if (deviceAccess != null && CMSISUtil.validAccessPermission(deviceAccess.trim())) {
      sfrDevice.setAccess(CMSISUtil.getModelAccessPermission(deviceAccess.trim()));
    }
    sfrDevice.setResetValue(deviceResetVal);
    sfrDevice.setResetMask(deviceResetMask);
    
    // Only process peripherals. "peripherals" tag itself not used
    IMemento memPeripherals = memDevice.getChild("peripherals");    
    // Peripherals
    for (IMemento memPeripheral : getChildren(memPeripherals, "peripheral")) {  
      
      List<IMemento> memPeriphAddrBlk = getChildren(memPeripheral, "addressBlock");            
      IMemento memPeriphRegisters = memPeripheral.getChild("registers");
                
      String periphName = getChildText(memPeripheral, "name");
      SfrHexOrDecimal periphBaseAddr = getChildTextHexOrDec(memPeripheral, "baseAddress");
      String periphDescr = getChildText(memPeripheral, "description");
      String periphDerivedFromId = memPeripheral.getString("derivedFrom");
      String periphVersion = getChildText(memPeripheral, "version");
      String periphDisableCond = getChildText(memPeripheral, "disableCondition");
      // prependToName and appendToName are not supported
      String periphSize = getChildText(memPeripheral, "size");
      String periphAccess = getChildText(memPeripheral, "access");
      SfrHexOrDecimal periphResetVal= getChildTextHexOrDec(memPeripheral, "resetValue");
      String periphResetMsk = getChildText(memPeripheral, "resetMask");
      List<IMemento> memPeriphIrqs = getChildren(memPeripheral, "interrupt");
            
      // Fetch attribute associated with derivedFrom attribute name.
      SfrPeripheral sfrPeripheral;
      if (periphDerivedFromId != null) {
        // Derived tag is defined.
        SfrPeripheral parentPeriph = (SfrPeripheral) findChildWithName(sfrDevice, periphDerivedFromId);
        if (parentPeriph == null) {
          throw new Exception(
              "XML parse error. Derived from = " + periphDerivedFromId + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Create a peripheral of the same type as the parent peripheral.
        sfrPeripheral = parentPeriph.getCopy();
      } else {
        // Create new peripheral node
        sfrPeripheral = new SfrPeripheral(periphName, periphDescr);
      }
      
      // Check peripheral data before actually updating peripheral information with obscure names
      if ((periphName == null) || (periphBaseAddr == null) || (!periphBaseAddr.isDefined())) {
        // Corrupt information in CMSIS-SVD file
        throw new Exception("XML parse error. Peripheral name or base address missing");    //$NON-NLS-1$
      }
      
      // Update attribute information.
      sfrPeripheral.setName(periphName);
      sfrPeripheral.setBaseAddress(periphBaseAddr);      

      // The following attributes are optional.
      
      if (periphDescr != null) {
        sfrPeripheral.setDescription(periphDescr);
      }
      
      List<SfrPeripheralAddressBlock> blockList = memPeriphAddrBlk.stream()
        .map(mem -> {
          String blockOffset = getChildText(mem, "offset");
          String blockSize = getChildText(mem, "size");
          String blockUsage = getChildText(mem, "usage");
          return new SfrPeripheralAddressBlock(blockOffset, blockSize, blockUsage);          
        })
        .collect(Collectors.toList());
      if (!blockList.isEmpty()) {
        sfrPeripheral.setAddressBlockList(blockList);
      }

      if (periphVersion != null) {
        sfrPeripheral.setVersion(periphVersion);
      }
      if (periphDisableCond != null) {
        sfrPeripheral.setDisableCondition(periphDisableCond);
      }
      if (periphSize != null) {
        sfrPeripheral.setSize(SfrHexOrDecimal.fromString(periphSize));
      }
      if (periphAccess != null && CMSISUtil.validAccessPermission(periphAccess.trim())) {
        sfrPeripheral.setAccess(CMSISUtil.getModelAccessPermission(periphAccess.trim()));
      }
      if (periphResetVal != null && periphResetVal.isDefined()) {
        sfrPeripheral.setResetValue(periphResetVal);
      }
      if (periphResetMsk != null) {
        sfrPeripheral.setResetMask(periphResetMsk);
      }
      if ((sfrPeripheral.getSize() == null) || (!sfrPeripheral.getSize().isDefined())) {
        sfrPeripheral.setSize(sfrDevice.getSize());
      }
      if (sfrPeripheral.getAccess() == null) {
        sfrPeripheral.setAccess(sfrDevice.getAccess());
      }
      if ((sfrPeripheral.getResetValue() == null) || (!sfrPeripheral.getResetValue().isDefined())) {
        sfrPeripheral.setResetValue(sfrDevice.getResetValue());
      }
      if (sfrPeripheral.getResetMask() == null) {
        sfrPeripheral.setResetMask(sfrDevice.getResetMask());
      }

      if (memPeriphRegisters != null) {
        // Only remove peripheral sub-tree if register information is available 
        // I.e. derivedFrom may have register information. 
        sfrPeripheral.removeChildren();
      }
            
      List<SfrPeripheralIRQ> irqList = new ArrayList<>();
      // IRQs
      for (IMemento memPeriphIrq : memPeriphIrqs) { 
        String irqName = getChildText(memPeriphIrq, "name");
        SfrHexOrDecimal irqValue = getChildTextHexOrDec(memPeriphIrq, "value");

        if (!interruptAsVector) {
          try {
            irqValue = SfrHexOrDecimal.fromLong(irqValue.longValue() + 0x10);
          } catch (Exception irqExc) {
            throw new Exception(
                "XML parse error (" + sfrPeripheral.getName() + ")." + " Invalid interrupt value.");  //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
          }
        }
        if (irqName != null && irqValue != null && irqValue.isDefined()) {
          SfrPeripheralIRQ sfrIrq = new SfrPeripheralIRQ(periphName, irqName, irqValue);
          irqList.add(sfrIrq);
          irqMap.put(irqValue.decString(), sfrIrq);
        }
      }
      // Only set IRQ list if an actual row is found
      if (!irqList.isEmpty()) {
        sfrPeripheral.setIrqList(irqList);
      }

      // Registers are optional. E.g. only derivedFrom tag may exist
      if (memPeriphRegisters != null) {
        // Handle registers
        for (IMemento memRegister: memPeriphRegisters.getChildren("register")) {
          String regDerivedFromId = memRegister.getString("derivedFrom");
          IMemento memRegFields = memRegister.getChild("fields");
          String regName = getChildText(memRegister,"name");
          String regDescr = getChildText(memRegister, "description");
          SfrHexOrDecimal regAddrOffset = getChildTextHexOrDec(memRegister, "addressOffset");
          SfrHexOrDecimal regSize = getChildTextHexOrDec(memRegister, "size");
          String regAccess = getChildText(memRegister, "access");
          SfrHexOrDecimal regResetVal= getChildTextHexOrDec(memRegister, "resetValue");
          String regResetMask = getChildText(memRegister, "resetMask");
          SfrHexOrDecimal regDim = getChildTextHexOrDec(memRegister, "dim");
          SfrHexOrDecimal regDimIncr = getChildTextHexOrDec(memRegister, "dimIncrement");
          String regDimIndex = getChildText(memRegister, "dimIndex");          
          String regDispName = getChildText(memRegister, "displayName");
          String regAltGrp = getChildText(memRegister, "alternateGroup");
          String regModWriteVal = getChildText(memRegister, "modifiedWriteValues");
          String regWriteConstr = getChildText(memRegister, "writeConstraint");
          String regReadAction = getChildText(memRegister, "readAction");

          // Fetch attribute associated with derivedFrom attribute name.
          SfrRegister sfrRegister; 
          if (regDerivedFromId != null) {
            // Derived tag is defined.
            SfrRegister parentReg = (SfrRegister) findChildWithName(sfrPeripheral, regDerivedFromId);
            if (parentReg == null) {
              // Corrupt information is found in CMSIS-SVD file. No parent register found.
              throw new Exception(
                  "XML parse error. Derived from = " + regDerivedFromId + " not found");  //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Copy the register referenced by the derivedFrom attribute.
            sfrRegister = parentReg.getCopy();
          } else {
            // Create new register if no valid parent is found.
            sfrRegister = new SfrRegister(regName, regDescr, this);            
          }
          
          // Check register data before actually updating registers with obscure names
          if ((regName == null) || (regAddrOffset == null) || (!regAddrOffset.isDefined())) {
            // Corrupt information in CMSIS-SVD file
            throw new Exception("XML parse error. Peripheral name or base address missing");  //$NON-NLS-1$
          }
          
          // Update attribute information.
          sfrRegister.setName(regName);          
          sfrRegister.setAddressOffset(regAddrOffset);          
          sfrRegister.setAddress(SfrViewUtil.getAbsoluteAddress(sfrPeripheral.getBaseAddress(), regAddrOffset));
          
          // The following attributes are optional.
          if (regAccess != null && CMSISUtil.validAccessPermission(regAccess.trim())) {
            sfrRegister.setAccessPermission(CMSISUtil.getModelAccessPermission(regAccess.trim()));
          }
          if (regDescr != null) {
            sfrRegister.setDescription(regDescr);
          }
          if (regSize != null && regSize.isDefined()) {
            if (regSize.intValue() == 0) {
              // Default size is 32-bits.
              regSize = SfrHexOrDecimal.fromLong(32);
            }
            sfrRegister.setSize(regSize);
          }            
          if (regResetVal != null && regResetVal.isDefined()) {
            sfrRegister.setResetValue(regResetVal);
          }
          if (regResetMask != null) {
            sfrRegister.setResetMask(regResetMask);            
          }
          if (regDim != null && regDim.isDefined()) {
            sfrRegister.setDim(regDim);            
          }
          if (regDimIncr != null && regDimIncr.isDefined()) {
            sfrRegister.setDimIncrement(regDimIncr);
          }
          if (regDimIndex != null) {
            sfrRegister.setDimIndex(regDimIndex);            
          }                    
          if (regDispName != null) {
            sfrRegister.setDisplayName(regDispName);
          }
          if (regAltGrp != null) {
            sfrRegister.setAlternateGroup(regAltGrp);
          }
          if (regModWriteVal != null) {
            sfrRegister.setModWriteValues(regModWriteVal);
          }
          if (regWriteConstr != null) {
            sfrRegister.setWriteConstraints(regWriteConstr);
          }
          if (regReadAction != null) {
            sfrRegister.setReadAction(regReadAction);
            sfrRegister.setReadActionFlag(true);
          } else {
            sfrRegister.setReadAction(EMPTY_STRING);
            sfrRegister.setReadActionFlag(false);
          }
          
          // Inherit remaining attribute information within the peripheral
          // node when no information is specified while register attributes
          // take precedence over inherited attributes.
          if (sfrRegister.getSize() == null || !sfrRegister.getSize().isDefined()) {
            sfrRegister.setSize(sfrPeripheral.getSize());
          }
          if (sfrRegister.getAccessPermission() == null) {
            if (sfrPeripheral.getAccess() != null ) {
              sfrRegister.setAccessPermission(sfrPeripheral.getAccess());
            } else {
              // Default access permission.
              sfrRegister.setAccessPermission("RW");
            }
          }
          if ((sfrRegister.getResetValue() == null) || (!sfrRegister.getResetValue().isDefined())) {
            sfrRegister.setResetValue(sfrPeripheral.getResetValue());            
          }
          if (sfrRegister.getResetMask() == null) {
            sfrRegister.setResetMask(sfrPeripheral.getResetMask());            
          }
                                        
          if (memRegFields != null) {            
            // Only remove register sub-tree if field information is available 
            // I.e. derivedFrom may have field information. 
            sfrRegister.removeChildren();
                        
            // Handle fields
            for (IMemento memField : getChildren(memRegFields, "field")) {  
              String fieldName = getChildText(memField, "name");
              String fieldDescr = getChildText(memField, "description");
              SfrHexOrDecimal fieldBitOffset = getChildTextHexOrDec(memField, "bitOffset");
              SfrHexOrDecimal fieldBitWidth = getChildTextHexOrDec(memField, "bitWidth");
              // Note: lsb and msb are supported for compatibility with CMSIS-SVD version 0.9.
              SfrHexOrDecimal fieldLsb = getChildTextHexOrDec(memField, "lsb");
              SfrHexOrDecimal fieldMsb = getChildTextHexOrDec(memField, "msb");
              String fieldBitRange = getChildText(memField, "bitRange");
              String fieldDerivedFromId = memField.getString("derivedFrom");
              String fieldAccess = getChildText(memField, "access");
              String fieldModWriteValues = getChildText(memField, "modifiedWriteValues");
              String fieldWriteConstraint = getChildText(memField, "writeConstraint");
              String fieldReadAction = getChildText(memField, "readAction");
              
              // Fetch attribute associated with derivedFrom attribute name.
              SfrBitField sfrBitField; 
              if (fieldDerivedFromId != null) {
                // Derived tag is defined.
                SfrBitField parentBitField = (SfrBitField) findChildWithName(sfrRegister, fieldDerivedFromId);
                if (parentBitField == null) {
                  throw new Exception(
                      "XML parse error. Derived from = " + fieldDerivedFromId + " not found");  //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Copy the bit-field referenced by the derivedFrom attribute.
                sfrBitField = parentBitField.getCopy();
              } else {
                // Create a new bit field.
                sfrBitField = new SfrBitField(fieldName, fieldDescr, this);
              }
              
              // Check bit-field data before actually updating registers with obscure names
              if ((fieldName == null)) {
                // Corrupt information in CMSIS-SVD file
                throw new Exception("XML parse error. Field name missing");  //$NON-NLS-1$
              }
              
              // Update attribute information.
              sfrBitField.setName(fieldName);
              
              // The following attributes are optional.
              
              if (fieldDescr != null) {
                sfrBitField.setDescription(fieldDescr);
              }
              // Check different size specifications.
              if (fieldBitOffset.isDefined() && fieldBitWidth.isDefined()) {
                // bitOffset/bitWidth style
                sfrBitField.setLsb(fieldBitOffset);
                sfrBitField.setSize(fieldBitWidth);
              } else if (fieldLsb.isDefined() && fieldMsb.isDefined()) {
                // lsb/msb style
                sfrBitField.setLsb(fieldLsb);
                sfrBitField.setSize(SfrHexOrDecimal.fromLong(Math.abs((fieldLsb.longValue()-fieldMsb.longValue()))+1));
              } else if (fieldBitRange!=null && CMSISUtil.validBitRangeFormat(fieldBitRange)) {
                // bitRange style, e.g. [msb:lsb]
                fieldBitRange = fieldBitRange.substring(1, fieldBitRange.length()-1);
                String[] parts = fieldBitRange.split(":");
                long msb = CMSISUtil.parseHexOrDecimal(parts[0]);
                long lsb = CMSISUtil.parseHexOrDecimal(parts[1]);
                sfrBitField.setLsb(SfrHexOrDecimal.fromLong(lsb));
                sfrBitField.setSize(SfrHexOrDecimal.fromLong(Math.abs((lsb - msb))+1));
              } else if ((fieldDerivedFromId == null) || (fieldBitWidth.isDefined())) {
                // No valid size specification is provided
                // Only allow exception when derived from is specified
                // and size is specified. Therefore the additional condition.
                throw new Exception("XML parse error. Field size info missing or incorrect format");  //$NON-NLS-1$
              } else {
                // bit field width or MSB is missing. Use bit offset as LSB
                sfrBitField.setLsb(fieldBitOffset);
              }
                             
              if (fieldAccess != null && CMSISUtil.validAccessPermission(fieldAccess.trim())) {
                sfrBitField.setAccessPermission(CMSISUtil.getModelAccessPermission(fieldAccess.trim()));
              }
              if (fieldModWriteValues != null) {
                sfrBitField.setModifiedWriteValues(fieldModWriteValues);
              }
              if (fieldWriteConstraint != null) {
                sfrBitField.setWriteConstraint(fieldWriteConstraint);
              }
              if (fieldReadAction != null) {
                sfrBitField.setReadAction(fieldReadAction);
                sfrRegister.setReadActionFlag(true);
              } else {
                sfrBitField.setReadAction(EMPTY_STRING);
              }
              
              // Inherit the access permission from the register when the field
              // does not specify one.
              if (sfrBitField.getAccessPermission() == null) {
                sfrBitField.setAccessPermission(sfrRegister.getAccessPermission());
              }
              sfrRegister.addChild(sfrBitField);                            
            } 
            
            // Determine if all fields are read-only and then mark the register
            // as read-only. If there are no bit fields then allMatch is true.
            // As updating the register is done by writing then .. you can't write
            // to read-only fields
            boolean allReadOnly = sfrRegister.getChildren()
                .stream()
                .map(child -> ((SfrBitField) child).getAccessPermission())
                .allMatch( perm -> "RO".equals(perm));
            if (allReadOnly) {
              sfrRegister.setAccessPermission("RO");
            }
          }
          // Check if a register is part of a dim block
          if (regDim!=null && regDim.longValue()!=null) {
            if (regDimIncr!=null) {
              String[] dimIndexes = null;
              if (regDimIndex != null) {
                if (regDimIndex.contains(",")) { //$NON-NLS-1$
                  dimIndexes = regDimIndex.split(","); //$NON-NLS-1$
                } else {
                  String[] range = regDimIndex.split("-"); //$NON-NLS-1$
                  if (range.length == 2) {
                    // A range is of numbers, e.g. 0-3, or of capital letters, e.g. A-D.
                    String first = range[0].trim();
                    String last = range[1].trim();
                    boolean letters = first.matches("[A-Z]") && last.matches("[A-Z]"); //$NON-NLS-1$ //$NON-NLS-2$
                    int start = letters ? first.charAt(0) : Integer.parseInt(first);
                    int stop = letters ? last.charAt(0) : Integer.parseInt(last);
                    dimIndexes = IntStream.rangeClosed(start, stop)
                        .mapToObj(i -> letters ? Character.toString(i) : Integer.toString(i))
                        .toArray(String[]::new);
                  } 
                }
              } else {
                // dimIndex tag is missing. Default is from 0 to regDim
                dimIndexes = IntStream.range(0, regDim.intValue()) 
                    .mapToObj(i -> Integer.toString(i))
                    .toArray(String[]::new);
              }
              if (dimIndexes == null) { 
                // Unsupported range or list format found in SVD file;                   
                throw new Exception(
                    "XML parse error (" + sfrRegister.getName() + ")." + " illegal dim construct.");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
              }
              if (dimIndexes.length == regDim.intValue()) {
                // Expand each register in the dim-block.
                for (int dimCtr=0; dimCtr<regDim.intValue(); dimCtr++) {
                  // Replicate the current register to be part of a group
                  SfrRegister reg = sfrRegister.getCopy(); // Copy children, i.e. bit-fields
                  // Update the register name and display name
                  reg.setName(sfrRegister.getName().replaceAll("%s" , dimIndexes[dimCtr]));
                  if (sfrRegister.getDisplayName() != null) {
                    reg.setDisplayName(reg.getDisplayName().replaceAll("%s", dimIndexes[dimCtr]));
                  }
                  // Update the address offset of the register.
                  reg.setAddress(SfrViewUtil.getAbsoluteAddress(reg.getAddress(), dimCtr*regDimIncr.longValue()));                  
                  reg.setAddressOffset(SfrViewUtil.getAbsoluteAddress(reg.getAddressOffset(), dimCtr*regDimIncr.longValue()));
                  // Add the register to the peripheral.
                  sfrPeripheral.addChild(reg);
                }
                // Keep the original register as template.
                sfrPeripheral.addTemplate(sfrRegister);
              } else {
                // dimIndex size is not equal to regDim.
                throw new Exception(
                    "XML parse error (" + sfrRegister.getName() + ")." + " dimIndex not matching dim");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
              }
            } else {
              // Dim defined without dimIncrement
              throw new Exception(
                  "XML parse error (" + sfrRegister.getName() + ")." + " dimIncr mandatory");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
          } else {
            // Register is not related to a dim-block.            
            sfrPeripheral.addChild(sfrRegister);
          }
        }
      } else {
        // Peripheral did not have registers as children. Update their addresses to
        // make them match with the peripheral.
        for (SfrTreeNode child : sfrPeripheral.getChildren()) {
          if (child instanceof SfrRegister) {
            SfrRegister tmpReg = (SfrRegister) child;
            tmpReg.setAddress(SfrViewUtil.getAbsoluteAddress(sfrPeripheral.getBaseAddress(),tmpReg.getAddressOffset()));
          }
        }
      }      
      // Add peripheral to device
      sfrDevice.addChild(sfrPeripheral);
    }
    // Add Device node to root
    addDeviceToModel(sfrDevice);
  }
  
  /**
   * Load the SVD data for the given {@link IProject project} object.
   * @param project
   * @throws Exception if no valid SVD data could be loaded
   */
  private void loadDeviceFile(IProject project) throws Exception {

    // First try to read the SVD file from Eclipse properties
    IMemento xml = getDeviceFileFromProperties(project);
    if (xml == null) {
      // SVD file could not be read. Try to use the default SVD file
      // reachable by MCU-product DB.
      xml = getDefaultDeviceFile(project);
    }
    if (xml == null) {
      throw new Exception("No valid SVD data file found for project: " + project.getName());
    }

    parse(xml, project.getName());
    
  }
  
  private void parse(IMemento xml, String projectName) throws Exception {
    // Read device file based on its type
    String version = xml.getString("schemaVersion");
    if (version == null) {
      version = EMPTY_STRING;
    }
    try {
      boolean interruptAsVector=false;
      switch (version) {
      case "1.0":
        // fall through
      case "1.1":
          parseCMSIS_SVD_1_0_Alpha(xml, interruptAsVector);
          return;
      default:
          break;
      }
      // no known version .. parse as 0.9
      parseCMSIS_0_9(xml);
      if (!invisibleRoot.hasChildren()) {
        throw new Exception();
      }
    } catch (Exception e) {
      String message = "CMSIS-SVD " + version + " parse error for project "+ projectName; 
      log(IStatus.ERROR, message);
      throw new Exception(message, e);
    }
  }

  /**
   * Look for a custom SVD file. The file supplied by the user is parsed as CMSIS-SVD 1.x.
   * @param project selected project.
   */
  private void loadCustomFile(IProject project) throws Exception{
    try {
      IEclipsePreferences node = new ProjectScope(project).getNode("com.st.stm32cube.ide.mcu.sfrview"); //$NON-NLS-1$
      if (node != null) {
        String filename = node.get("svd_custom_file_path", EMPTY_STRING); //$NON-NLS-1$
  
        if (!filename.equals(EMPTY_STRING)) {
          XMLMemento xml;
          try (InputStreamReader isr = new InputStreamReader(new FileInputStream(filename))) {
            xml = XMLMemento.createReadRoot(isr);
          }
          // Only version 1.0 file make sense as custom file
          parseCMSIS_SVD_1_0_Alpha(xml, false);
        }
      }
    } catch (Exception e) {
      throw new Exception("Failed to load custom file");
    }
  }

  private void addDeviceToModel(SfrTreeNode device) {
    // Add Device node to root
    invisibleRoot.addChild(device);
  }
  

  //////////////////
  // Events stuff //
  //////////////////
  
  public void addEventListener (ISfrRegisterModelListener listener)
  {
    fEventListener.add(listener);
  }
  
  public void removeEventListener (ISfrRegisterModelListener listener)
  {
    fEventListener.remove(listener);
  }

  /**
   * Get the IRQ information for the active project.
   * @return the IRQ information keyed by the decimal IRQ value
   */
  public synchronized Map<String, SfrPeripheralIRQ> getIrqInfo() {
    return irqMap;
  }

  
  private void setProject(IProject selectedProject) {
    if (selectedProject==null) {
      // No project part is selected!?
      return;
    }
    currentProject = selectedProject;
    initRegisterModel(selectedProject);
  }
  
  public boolean getHandleSelectionChangedEvents() {
    return fHandleSelectionChanged;
  }
  
  public void setHandleSelectionChangedEvents(boolean handle) {
    fHandleSelectionChanged = handle;
  }
  
  @Override
  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    if (!fHandleSelectionChanged) {
      return;
    }
            
    IProject selectedProject = getProjectForSelection(selection);      
    // Initialize the status model if the IProject is not null
    if (selectedProject!= null && !selectedProject.equals(currentProject)
        && selectedProject.isOpen())
    {
      try {
        setProject(selectedProject);
        notifyListeners();
      } catch (Exception e) {
        e.printStackTrace();
      }
      
    }
  }
  
  private void notifyListeners() {
    // notify svdview 
    Object[] listeners = fEventListener.getListeners();
    for (Object listener : listeners) {
      if (listener instanceof ISfrRegisterModelListener) {
        ((ISfrRegisterModelListener)listener).svdModelChanged();
      }
    }
    
  }
  
  /**
   * Refresh the register model. The register model and the data is updated based on the current
   * active {@link IProject project}.
   */
  public void refresh() {
    refresh(currentProject);
  }
  
  /**
   * Refresh the register model. If the supplied {@link IProject project} differs from the current
   * active project it becomes the current project, otherwise the current project is reloaded.
   * @param project project refresh the register model for.
   */
  public void refresh(IProject project) {
    try {
      if (project != null && !project.equals(currentProject)) {
         setProject(project);
       } else
        initRegisterModel(currentProject);
 
      notifyListeners();
    } catch (Exception e) {
      Activator.getDefault().getLog().log(new Status(IStatus.ERROR, 
          "com.st.stm32cube.ide.mcu.sfrview", "Failed to refresh SFR model for project " + project, e)); //$NON-NLS-1$
    }
  }
  
  public void propertiesChanged(IProject project) {
    if (project.equals(currentProject)) {
      refresh();
    }
  }
      
  private IProject getProjectForSelection(ISelection selection) {
    if (selection instanceof StructuredSelection) {
      StructuredSelection ss = (StructuredSelection) selection;
      Object selectedObject = ss.getFirstElement();
      
      ILaunch launch = DebugUIPlugin.getLaunch(selectedObject);
      if (launch != null) {
        // Launch found
        // Check if a launch is active
        String projectName = ""; //$NON-NLS-1$
        try {
          projectName = launch.getLaunchConfiguration()
              .getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (CoreException e) {
          // Attribute for project attached to launch is not found.. get out
          return null;
        }
        return ResourcesPlugin.getWorkspace()
          .getRoot()
          .getProject(projectName);
      } else if (selectedObject instanceof IAdaptable) {
        Object adapt = ((IAdaptable) selectedObject).getAdapter(IResource.class);
        if (adapt != null) {
          IResource res = (IResource) adapt;
          return res.getProject();
        } else {          
          // Project is not found.. get out
          return null;
        }
      }
    } else if ( selection instanceof ITextSelection) {
      IPartService partService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IPartService.class);
      if (partService!=null) {
        IWorkbenchPart part = partService.getActivePart();
        if (part instanceof IEditorPart) {
          IEditorPart editPart = (IEditorPart)part;
          IEditorInput input = editPart.getEditorInput();
          if (input instanceof IFileEditorInput) {
            return ((IFileEditorInput)input).getFile().getProject();
          }
        }
      }
    }
    return null;
  }
  
  private void log(int status, String message) {
    Activator.getDefault().getLog().log(new Status(status, "com.st.stm32cube.ide.mcu.sfrview", message, null)); //$NON-NLS-1$
  }

}
