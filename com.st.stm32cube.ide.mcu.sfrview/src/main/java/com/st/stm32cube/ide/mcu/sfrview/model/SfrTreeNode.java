/*
 * Represents one node of a tree that has a name and a description. A node can also hold a
 * SfrHexOrDecimal value and a reference to the SfrRegisterModel it belongs to. Each node keeps two
 * lists, children and templates, which are created only on first use. Adding a node to either list
 * makes this node its parent. Changes to the value are recorded in a dirty flag that callers can
 * read and reset. Both lists are handed out as read-only views, so the tree can only be changed
 * through addChild, addTemplate, removeChild and removeChildren.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SfrTreeNode {
	private String name;
	private SfrHexOrDecimal value = SfrHexOrDecimal.NO_VALUE;
	private String description;
	private boolean dirty;
	private SfrRegisterModel fModel;

	private List<SfrTreeNode> children;
	private List<SfrTreeNode> templates;
	private SfrTreeNode parent;

	public SfrTreeNode(String name, String description,SfrRegisterModel model) {
		this(name, description, SfrHexOrDecimal.NO_VALUE, model);
	}

	public SfrTreeNode(String name, String description, SfrHexOrDecimal value,SfrRegisterModel model) {
		this.name = name;
		this.description = description;
		this.value = value;
		this.dirty = false;
		setModel(model);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SfrHexOrDecimal getValue() {
		return value;
	}
	
	/**
	 * If newVal is different from the current value a dirty flag is set to true
	 * @param newVal
	 */
	public void setValue(SfrHexOrDecimal newVal) {		
		// The flag is recomputed on every call, not only set. With a value of 5, setValue(6) makes
		// it true, and a second setValue(6) makes it false again. newVal must not be null, because
		// equals is called on it.
		dirty = !newVal.equals(value);
		this.value = newVal;		
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public void setParent(SfrTreeNode parent) {
		this.parent = parent;
	}
	
	public SfrTreeNode getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return getName();
	}

	public void addTemplate(SfrTreeNode template) {
		if (this.templates == null) {
			this.templates = new ArrayList<>();
		}
		this.templates.add(template);
		// Templates get this node as their parent just as children do, so getParent alone does not
		// tell which list a node is in.
		template.setParent(this);
	}

	public List<SfrTreeNode> getTemplates() {
		if (this.templates == null) {
			return Collections.emptyList();
		} else {
			return Collections.unmodifiableList(this.templates);
		}
	}

	public void addChild(SfrTreeNode child) {
		if (this.children == null) {
			this.children = new ArrayList<>();
		}
		this.children.add(child);
		child.setParent(this);
	}

	public void removeChild(SfrTreeNode child) {
		if (this.children != null) {
			this.children.remove(child);
		}
		// The parent link is cleared even when the node was not in this node's list.
		child.setParent(null);
	}

	public List<SfrTreeNode> getChildren() {
		if (children == null) {
			return Collections.emptyList();
		} else {
			return Collections.unmodifiableList(children);
		}
	}

	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}

	public void setModel(SfrRegisterModel fModel) {
		this.fModel = fModel;
	}

	public void removeChildren() {
		// Only each child's model reference is cleared here. After the field is reset to null,
		// getChildren returns an empty list.
		for (SfrTreeNode child : getChildren()) {
			child.setModel(null);
		}
		this.children = null;
	}

	public SfrRegisterModel getModel() {
		return fModel;
	}
}
