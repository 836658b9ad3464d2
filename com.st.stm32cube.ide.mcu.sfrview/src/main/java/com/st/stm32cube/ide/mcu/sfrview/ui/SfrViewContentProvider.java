/*
 * Supplies the tree structure of the SFR model to a JFace viewer. When the input is the model
 * itself, the children of its invisible root become the top-level rows. Every SfrTreeNode answers
 * children, parent and has-children from its own links. Any other object is treated as a leaf with
 * no parent.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SfrViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {

	@Override
	public Object[] getElements(Object treeNode) {
		
		// The invisible root itself is never shown; only its children appear at the top level.
		if (treeNode instanceof SfrRegisterModel) {
			SfrRegisterModel model = (SfrRegisterModel)treeNode;
			return model.getInvisibleRoot().getChildren().toArray();
		} else {
			return this.getChildren(treeNode);
		}
		
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {		
	}

	@Override
	public Object[] getChildren(Object treeNode) {
		if (treeNode instanceof SfrTreeNode) {
			SfrTreeNode node = (SfrTreeNode) treeNode;
			return node.getChildren().toArray();
		} else {
			// Returns an empty array rather than null, so the viewer always gets something it can
			// iterate.
			return new Object[0];
		}
	}

	@Override
	public Object getParent(Object treeNode) {
		if (treeNode instanceof SfrTreeNode) {
			SfrTreeNode node = (SfrTreeNode) treeNode;
			return node.getParent();
		} else {
			return null;
		}
	}

	@Override
	public boolean hasChildren(Object treeNode) {
		if (treeNode instanceof SfrTreeNode) {
			SfrTreeNode node = (SfrTreeNode) treeNode;
			return node.hasChildren();
		} else {
			return false;
		}
	}
	
	public void initialize() {

	}

}
