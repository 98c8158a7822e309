/*
 * Wraps a JTree with a hidden root in a scroll pane and keeps its node structure and selection in
 * step with node trees that callers hand in. setNodes, addNodes and removeNodes edit the nodes
 * under the fixed root directly, under a shared lock. They then call forceUpdate, which refreshes
 * the view on the event thread: at once for occasional calls, and through MyTimer during bursts.
 * Selection setters turn user objects or nodes into paths and record them as a pending selection,
 * which the getters report until it is applied later on the event thread. The selection is applied
 * with listeners detached, and the listeners are fired afterwards only on request. Selection can
 * be single, multiple or toggling, and helpers scroll, expand and step to the first, last or next
 * node.
 */
package norvinia.ui.component;

import norvinia.MyTimer;
import norvinia.ui.other.GUIUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class MyJTree extends AbstractDelegatingJScrollPane {
	
	// Selection model that toggles the given paths in or out of the current selection
	private class TreeSelectionModel extends DefaultTreeSelectionModel {
		static final long serialVersionUID = 5532569881521634626L;
		
		TreeSelectionModel() {
			super();
		}
		
		@Override
		public void addSelectionPaths(TreePath[] paths) {
			super.addSelectionPaths(paths);
		}
		
		@Override
		public void removeSelectionPaths(TreePath[] paths) {
			super.removeSelectionPaths(paths);
		}
		
		// Replaces the selection without toggling
		public void setSelectionPathsHack(TreePath[] paths) {
			super.setSelectionPaths(paths);
		}
		
		/**
		 * Treats the given paths as a toggle against the tree's current selection: each path not
		 * yet selected is appended and each one already selected is dropped. Example: selected [A,
		 * B], given [B, C], gives [A, C]. A path given twice cancels out. The current selection is
		 * read from the outer tree, which holds this model while it is installed.
		 */
		@Override
		public void setSelectionPaths(TreePath[] paths) {
			ArrayList<TreePath> selectedPaths;
			selectedPaths = new ArrayList<>();
			TreePath[] selectedCurrentPaths = tree.getSelectionPaths();
			// getSelectionPaths returns null rather than an empty array when nothing is selected.
			for (int i=0; selectedCurrentPaths != null&&i<selectedCurrentPaths.length; i++) {
				selectedPaths.add(selectedCurrentPaths[i]);
			}
			for (int i=0; i<paths.length; i++) {
				if (selectedPaths.indexOf(paths[i]) == -1) {
					selectedPaths.add(paths[i]);
				} else {
					selectedPaths.remove(paths[i]);
				}
			}
			TreePath[] newPaths;
			newPaths = new TreePath[selectedPaths.size()];
			for (int i=0; i<selectedPaths.size(); i++) {
				newPaths[i] = selectedPaths.get(i);
			}
			super.setSelectionPaths(newPaths);
		}
	}
	
	/**
	 * The wrapped tree, rooted at topNode.
	 */
	private JTree tree;
	/**
	 * Lock shared by structural edits, selection reads and listener changes, so they cannot
	 * interleave with the detach and reattach of listeners in setSelectedPaths.
	 */
	private Object treeSynchronizeObject;
	/**
	 * Fixed hidden root for the life of this component; setNodes merges into it instead of
	 * replacing it.
	 */
	private DefaultMutableTreeNode topNode;
	/**
	 * Non-null only while toggle selection is on; setSelectedPaths checks it to apply selections
	 * without toggling.
	 */
	private TreeSelectionModel treeSelectionModel;
	/**
	 * Remembered so that turning toggling off restores the same selection mode.
	 */
	private boolean multiSelect;
	/**
	 * Timer listeners, each non-null only while registered with MyTimer.
	 */
	private ActionListener selectLastActionListener, updateActionListener;
	private boolean removeFirstLetterNavigation;
	
	public MyJTree() {
		this(false);
	}
	
	public MyJTree(boolean multiSelection) {
		super();
		topNode = new DefaultMutableTreeNode();
		// Key listeners that a UI delegate installs arrive through this override, so once
		// first-letter navigation is removed, later UI installs, such as the updateUI in
		// forceUpdateLocal, cannot add it back.
		tree = new JTree(topNode) {
			static final long serialVersionUID = 6713466064903508999L;
			@Override
			public void addKeyListener(KeyListener l) {
				if (MyJTree.this.removeFirstLetterNavigation && MyJTree.isFirstLetterNavigationKeyListener(l)) {
					return;
				}
				super.addKeyListener(l);
			}
		};
		initActionMap();
		setViewportView(tree);
		// With the root hidden, the children of topNode form the first visible level.
		tree.setRootVisible(false);
		// Returning null from createMouseListener means the UI delegate installs no mouse handler
		// of its own.
		tree.setUI(new MetalTreeUI() {
			@Override
			protected MouseListener createMouseListener() {
				return null;
			}
		});
		treeSynchronizeObject = new Object();
		// Runs last because it installs a selection model on the tree created above.
		this.setMultiSelection(multiSelection);
	}
	
	/**
	 * Either branch replaces the selection model with a new, empty one, so any current selection
	 * is dropped. The toggle model keeps DefaultTreeSelectionModel's default mode.
	 */
	public void setToggleSelection(boolean b) {
		if (b) {
			this.treeSelectionModel = new TreeSelectionModel();
			tree.setSelectionModel(treeSelectionModel);
		} else {
			this.setMultiSelection(this.multiSelect);
		}
	}
	
	public void setMultiSelection(boolean selection) {
		this.multiSelect = selection;
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		if (this.multiSelect) {
			dtsm.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		} else {
			dtsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}
		// A null field tells setSelectedPaths that toggling is off, so calling this also ends
		// toggle selection.
		this.treeSelectionModel = null;
		tree.setSelectionModel(dtsm);
	}
	
	/**
	 * Replaces the displayed structure with the given one while keeping existing node instances
	 * whose user objects are equal. This keeps their expansion and lets the previous selection be
	 * found again by user object.
	 */
	public void setNodes(DefaultMutableTreeNode topNode) {
		synchronized (this.treeSynchronizeObject) {
			// Taken before the merge; it may be a pending selection not yet applied.
			Object[] selection = this.getSelectedUserObjects();
			this.update(this.topNode, topNode);
			this.expandNode(this.topNode);
			
			if (selection != null) {
				// Restored by user object, so an object that is no longer in the tree is left as a
				// null path and dropped by getSelectedNodes.
				this.setSelectedUserObjects(selection);
			}
			
			this.forceUpdate();
		}
	}
	
	/**
	 * Attaches the first-level children of the given node under the root, moving them out of the
	 * given node. Children whose user object is already present (by identity) stay behind.
	 */
	public void addNodes(DefaultMutableTreeNode topNode) {
		if (topNode == null) {
			return;
		}
		
		synchronized (this.treeSynchronizeObject) {
			this.addNodesLocal(this.topNode, topNode);
			this.forceUpdate();
		}
	}
	
	/**
	 * Removes, for each first-level child of the given node, the first root child holding the
	 * identical user object.
	 */
	public void removeNodes(DefaultMutableTreeNode topNode) {
		if (topNode == null) {
			return;
		}
		
		synchronized (this.treeSynchronizeObject) {
			this.removeNodesLocal(this.topNode, topNode);
			this.forceUpdate();
		}
	}
	
	/**
	 * Throttle state for forceUpdate: calls counted within a window that restarts once 10 seconds
	 * pass without a reset.
	 */
	private int count = 0;
	private long lastUpdate = System.currentTimeMillis();
	
	// Updates immediately while updates are rare, otherwise throttles them through a timer
	public void forceUpdate() {
		long ctime = System.currentTimeMillis();
		
		if (ctime > this.lastUpdate + 10000) {
			this.count = 0;
			this.lastUpdate = ctime;
		}
		
		// count++ runs on every call, even while the timer is active. Within a window, calls that
		// see count 0 to 10 (the first eleven) refresh at once; the twelfth sees 11 and starts the
		// timer.
		if ((count++) <= 10 && this.updateActionListener == null) {
			this.forceUpdateLocal();
		} else {
			if (this.updateActionListener == null) {
				this.lastUpdate = ctime;
				this.updateActionListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Each tick decays the burst count: above 20 it drops to 15, otherwise it
						// falls by 5. At zero or below, the listener unregisters itself. Example:
						// 30 gives 15, 10, 5, 0, so the listener makes four refreshes and then
						// stops.
						if (count > 20) {
							count = 15;
						} else {
							count -= 5;
							if (count <= 0) {
								ActionListener backupAL = updateActionListener;
								updateActionListener = null;
								if (backupAL != null) {
									MyTimer.removeActionListener(backupAL);
								}
							}
						}
						forceUpdateLocal();
					}
					
					@Override
					public String toString() {
						// Identifies the listener by this tree and its parent container.
						return super.toString() + " " + MyJTree.this.toString() + " " + MyJTree.this.getParent().toString();
					}
				};
				MyTimer.addActionListener(10, this.updateActionListener);
			}
		}
	}
	
	/**
	 * At most one updateUI is queued at a time; calls made while one is pending are absorbed by
	 * it, since it runs later and sees the latest nodes.
	 */
	private int numberOfUpdatesInProgress = 0;
	
	private synchronized void forceUpdateLocal() {
		if (numberOfUpdatesInProgress > 0) {
			return;
		}
		numberOfUpdatesInProgress++;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Nodes are mutated directly, without model events, so the whole UI delegate is
				// refreshed to re-read the structure.
				tree.updateUI();
				synchronized (MyJTree.this) {
					--numberOfUpdatesInProgress;
				}
			}
		});
	}

	/**
	 * Stops the throttled refresh so the timer no longer calls into this tree.
	 */
	public void dispose() {
		if (this.updateActionListener != null) {
			MyTimer.removeActionListener(this.updateActionListener);
			this.updateActionListener = null;
		}
	}
	
	/**
	 * The tree gets no events for direct edits to this node; the methods in this class follow
	 * their edits with forceUpdate.
	 */
	public DefaultMutableTreeNode getTopNode() {
		return topNode;
	}
	
	/**
	 * Merges nTree's children into cTree in nTree's order, recursing into matched pairs. A null
	 * nTree removes all of cTree's children. Example: cTree [A, B, C] and nTree [C', X, A'] give
	 * [C, X, A]: C and A are reused and take the new user objects, X is moved over from nTree, and
	 * B is removed.
	 */
	private void update(DefaultMutableTreeNode cTree, DefaultMutableTreeNode nTree) {
		int i = 0;
		if (nTree != null) {
			// Matching here uses equals and hashCode; if two current children have equal user
			// objects, only the later one can be reused.
			Map<Object, DefaultMutableTreeNode> map = new HashMap<>();
			
			//adding children to the map
			for (int j=0; j<cTree.getChildCount(); j++) {
				DefaultMutableTreeNode child;
				child = (DefaultMutableTreeNode) cTree.getChildAt(j);
				map.put(child.getUserObject(), child);
			}
			
			DefaultMutableTreeNode[] newNodes = new DefaultMutableTreeNode[nTree.getChildCount()];
			for (int j=0; j<nTree.getChildCount(); j++) {
				DefaultMutableTreeNode nChild, cChild;
				nChild = (DefaultMutableTreeNode) nTree.getChildAt(j);
				cChild = map.get(nChild.getUserObject());
				if (cChild != null) {
					newNodes[j] = cChild;
					// The reused node keeps its identity but takes the new, equal user object
					// instance.
					cChild.setUserObject(nChild.getUserObject());
					this.update(cChild, nChild);
				} else {
					newNodes[j] = nChild;
				}
			}
			
			// insert first detaches a node from its parent. Positions before j already hold
			// newNodes[0..j-1], so a reused node sits at or after j and the prefix stays intact.
			// New nodes are detached from nTree here.
			for (int j=0; j<newNodes.length; j++) {
				cTree.insert(newNodes[j], j);
			}
			
			i = newNodes.length;
		}
		
		// j-- then j++ leaves j at i, so this keeps removing the child at index i until only the
		// merged children remain.
		for (int j=i; j<cTree.getChildCount(); j--, j++) {
			cTree.remove(j);
		}
	}

	/**
	 * Only the first level is merged; a child whose user object is already present is skipped and
	 * is not searched for its own children.
	 */
	private void addNodesLocal(DefaultMutableTreeNode currentNode, DefaultMutableTreeNode newSubNodes) {
		if (newSubNodes == null) {
			return;
		}
		
		for (int i=0; i<newSubNodes.getChildCount(); i++) {
			DefaultMutableTreeNode newSubNode;
			newSubNode = (DefaultMutableTreeNode) newSubNodes.getChildAt(i);
			if (this.findNodeIndex(currentNode, newSubNode) == -1) {
				currentNode.add(newSubNode);
				// add moved the child out of newSubNodes, so the next child has slid into index i
				// and must be visited again.
				--i;
			}
		}
	}
	
	private void removeNodesLocal(DefaultMutableTreeNode currentNode, DefaultMutableTreeNode newSubNodes) {
		for (int i=0; i<newSubNodes.getChildCount(); i++) {
			DefaultMutableTreeNode newSubNode;
			newSubNode = (DefaultMutableTreeNode) newSubNodes.getChildAt(i);
			int index = this.findNodeIndex(currentNode, newSubNode);
			if (index != -1) {
				currentNode.remove(index);
			}
		}
	}
	
	/**
	 * Compares user objects by identity, unlike the equals matching in update and
	 * findObjectInHierarchy.
	 */
	private int findNodeIndex(DefaultMutableTreeNode parentNode, DefaultMutableTreeNode subNode) {
		if (parentNode == null) {
			return -1;
		}
		for (int i=0; i<parentNode.getChildCount(); i++) {
			DefaultMutableTreeNode child;
			child = (DefaultMutableTreeNode) parentNode.getChildAt(i);
			if (child.getUserObject()==subNode.getUserObject()) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Depth-first, pre-order search below node, excluding node itself; returns the first child
	 * whose user object equals the given object.
	 */
	private DefaultMutableTreeNode findObjectInHierarchy(DefaultMutableTreeNode node, Object object) {
		if (node == null) {
			return null;
		}
		for (int i=0; i<node.getChildCount(); i++) {
			DefaultMutableTreeNode child;
			child = (DefaultMutableTreeNode) node.getChildAt(i);
			if (child.getUserObject().equals(object)) {
				return child;
			} else {
				child = this.findObjectInHierarchy(child, object);
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}
	
	/**
	 * Pending selection from setSelectedPaths, reported until the event thread applies it.
	 */
	private TreePath[] selectionPathsOverride;
	public TreePath[] getSelectedTreePath() {
		if (selectionPathsOverride != null) {
			return selectionPathsOverride;
		} else {
			synchronized (this.treeSynchronizeObject) {
				return tree.getSelectionPaths();
			}
		}
	}
	
	/**
	 * Returns null when nothing is selected; the pending array may contain null paths, and these
	 * are skipped here.
	 */
	public DefaultMutableTreeNode[] getSelectedNodes() {
		TreePath[] treePaths = this.getSelectedTreePath();
		if (treePaths == null) {
			return null;
		}
		if (treePaths.length == 0) {
			return null;
		}
		List<DefaultMutableTreeNode> nodes;
		nodes = new ArrayList<>();
		for (int i=0; i<treePaths.length; i++) {
			if (treePaths[i] != null) {
				nodes.add((DefaultMutableTreeNode) treePaths[i].getLastPathComponent());
			}
		}
		return nodes.toArray(new DefaultMutableTreeNode[nodes.size()]);
	}
	
	public Object getSelectedUserObject() {
		Object[] userObjects = this.getSelectedUserObjects();
		if (userObjects == null) {
			return null;
		}
		if (userObjects.length == 0) {
			return null;
		}
		return userObjects[0];
	}
	
	/**
	 * Returns null, never an empty array, when nothing is selected.
	 */
	public Object[] getSelectedUserObjects() {
		DefaultMutableTreeNode[] nodes = this.getSelectedNodes();
		if (nodes == null) {
			return null;
		}
		if (nodes.length == 0) {
			return null;
		}
		Object[] userObjects = new Object[nodes.length];
		for (int i=0; i<nodes.length; i++) {
			userObjects[i] = nodes[i].getUserObject();
		}
		return userObjects;
	}
	
	public void setSelectedUserObject(Object object) {
		this.setSelectedUserObject(object, false);
	}
	
	/**
	 * A null object, or one not found in the tree, clears the selection; otherwise the first match
	 * in depth-first order is selected.
	 */
	public void setSelectedUserObject(Object object, boolean fireSelection) {
		if (object == null) {
			this.setSelectedPaths(new TreePath[0], fireSelection);
			return;
		}
		
		TreePath[] treePaths = new TreePath[1];
		DefaultMutableTreeNode node = this.findObjectInHierarchy(this.topNode, object);
		if (node == null) {
			this.setSelectedPaths(new TreePath[0], fireSelection);
			return;
		}
		
		treePaths[0] = new TreePath(node.getPath());
		this.setSelectedPaths(treePaths, fireSelection);
	}
	
	public void setSelectedUserObjects(Collection<?> objects) {
		this.setSelectedUserObjects(objects, false);
	}
	
	/**
	 * Paths of found objects are packed at the front, so objects that are not found leave trailing
	 * null entries.
	 */
	public void setSelectedUserObjects(Collection<?> objects, boolean fireSelection) {
		TreePath[] treePaths = new TreePath[objects.size()];
		int i = 0;
		for (Object object : objects) {
			DefaultMutableTreeNode node = this.findObjectInHierarchy(this.topNode, object);
			if (node == null) {
				continue;
			}
			treePaths[i++] = new TreePath(node.getPath());
		}
		this.setSelectedPaths(treePaths, fireSelection);
	}
	
	public void setSelectedUserObjects(Object[] objects) {
		this.setSelectedUserObjects(objects, false);
	}
	
	/**
	 * An object that is not found leaves a null at its own index, so treePaths[0] can be null.
	 */
	public void setSelectedUserObjects(Object[] objects, boolean fireSelection) {
		TreePath[] treePaths = new TreePath[objects.length];
		for (int i=0; i<objects.length; i++) {
			DefaultMutableTreeNode node = this.findObjectInHierarchy(this.topNode, objects[i]);
			if (node != null) {
				treePaths[i] = new TreePath(node.getPath());
			}
		}
		this.setSelectedPaths(treePaths, fireSelection);
	}
	
	public void setSelectedNode(DefaultMutableTreeNode node) {
		this.setSelectedNode(node, false);
	}
	
	public void setSelectedNode(DefaultMutableTreeNode node, boolean fireSelection) {
		if (node == null) {
			return;
		}
		DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[1];
		nodes[0] = node;
		this.setSelectedNodes(nodes, fireSelection);
	}
	
	public void setSelectedNodes(DefaultMutableTreeNode[] nodes) {
		this.setSelectedNodes(nodes, false);
	}
	
	/**
	 * Every node must be non-null; its path runs from its own root, so it should lie under topNode
	 * to be shown.
	 */
	public void setSelectedNodes(DefaultMutableTreeNode[] nodes, boolean fireSelection) {
		TreePath[] treePaths = new TreePath[nodes.length];
		for (int i=0; i<nodes.length; i++) {
			treePaths[i] = new TreePath(nodes[i].getPath());
		}
		this.setSelectedPaths(treePaths, fireSelection);
	}
	
	public void setSelectedPaths(TreePath[] treePaths) {
		this.setSelectedPaths(treePaths, false);
	}
	
	/**
	 * Applies the selection later on the event thread, so callers on any thread see it at once
	 * through the override, but the tree changes only when the queued task runs.
	 */
	public void setSelectedPaths(final TreePath[] treePaths, final boolean fireSelection) {
		// May itself be an earlier pending selection; it only decides whether to scroll.
		final TreePath[] oldTreePaths = this.getSelectedTreePath();
		// Report the pending selection until it has been applied on the event thread
		selectionPathsOverride = treePaths;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				TreeSelectionListener[] treeSelectionListeners = null;
				synchronized (MyJTree.this.treeSynchronizeObject) {
					// Listeners are detached so the programmatic change does not notify them;
					// fireSelection decides whether they hear of it.
					treeSelectionListeners = MyJTree.this.tree.getTreeSelectionListeners();
					for (int i=0; i<treeSelectionListeners.length; i++) {
						MyJTree.this.tree.removeTreeSelectionListener(treeSelectionListeners[i]);
					}
					
					// The toggle model's setSelectionPaths would flip paths, so the replacing
					// variant is used.
					if (MyJTree.this.treeSelectionModel != null) {
						MyJTree.this.treeSelectionModel.setSelectionPathsHack(treePaths);
					} else {
						MyJTree.this.tree.setSelectionPaths(treePaths);
					}
					// Scrolls only when there was no earlier selection or the first path changed,
					// so reapplying the same selection keeps the view where it is.
					if (treePaths != null && treePaths.length > 0&&(oldTreePaths == null || oldTreePaths.length == 0 || (treePaths[0] != null&&!treePaths[0].equals(oldTreePaths[0])))) {
						MyJTree.this.scrollToVisible(treePaths[0]);
					}
					
					// Reattached in their original order.
					if (treeSelectionListeners != null) {
						for (int i=0; i<treeSelectionListeners.length; i++) {
							MyJTree.this.tree.addTreeSelectionListener(treeSelectionListeners[i]);
						}
					}
				}
				
				// Listeners then receive a null event, not a real change description.
				if (fireSelection) {
					MyJTree.this.fireSelectionListener();
				}
				
				// Cleared only if no later call has installed a newer pending selection, by
				// identity.
				if (treePaths == MyJTree.this.selectionPathsOverride) {
					MyJTree.this.selectionPathsOverride = null;
				}
			}
		});
	}
	
	public void scrollSelectedToCenterVisibleInvokeLater() {
		SwingUtilities.invokeLater(new Runnable() {@Override
		public void run() {
			MyJTree.this.scrollSelectedToCenterVisible();
		}});
	}

	public void scrollSelectedToCenterVisible() {
		DefaultMutableTreeNode[] nodes = this.getSelectedNodes();
		if (nodes == null || nodes.length <= 0) {
			return;
		}
		
		this.scrollToCenterVisible(new TreePath(nodes[0].getPath()));
	}
	
	/**
	 * Scrolls to rows a fifth of the viewport height above and below the path, so it lands with a
	 * margin on both sides. Example: height 450 and row height 18 give 5 rows, so for row 40 it
	 * scrolls to 35 and then 45.
	 */
	public void scrollToCenterVisible(TreePath path) {
		int height = this.getHeight();
		int rowHeight = tree.getRowHeight();
		// A row height of zero means rows size themselves; 18 is used as an estimate.
		if (rowHeight == 0) {
			rowHeight = 18;
		}
		int rows = (height/5)/rowHeight;
		int selectedRow = tree.getRowForPath(path);
		tree.scrollRowToVisible(selectedRow - rows);
		tree.scrollRowToVisible(selectedRow + rows);
	}
	
	public void scrollSelectedToVisibleInvokeLater() {
		SwingUtilities.invokeLater(new Runnable() {@Override
		public void run() {
			MyJTree.this.scrollSelectedToVisible();
		}});
	}

	public void scrollSelectedToVisible() {
		DefaultMutableTreeNode[] nodes = this.getSelectedNodes();
		if (nodes == null || nodes.length <= 0) {
			return;
		}
		
		this.scrollToVisible(new TreePath(nodes[0].getPath()));
	}
	
	public void scrollToVisible(final TreePath path) {
		tree.scrollPathToVisible(path);
	}
	
	public void fireSelectionListener() {
		this.fireSelectionListener(null);
	}
	
	/**
	 * Calls every tree selection listener directly with the given event, which may be null.
	 */
	public void fireSelectionListener(TreeSelectionEvent tse) {
		TreeSelectionListener[] treeSelectionListeners = tree.getTreeSelectionListeners();
		for (int i=0; i<treeSelectionListeners.length; i++) {
			treeSelectionListeners[i].valueChanged(tse);
		}
	}
	
	public void selectFirstElement() {
		this.selectFirstElement(false);
	}
	
	/**
	 * Does nothing if anything is selected; otherwise selects the first top-level node, or clears
	 * the selection when the tree is empty.
	 */
	public void selectFirstElement(boolean fireSelection) {
		if (this.getSelectedUserObject() != null) {
			return;
		} else if (topNode.getChildCount() > 0) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) topNode.getChildAt(0);
			this.setSelectedUserObject(node.getUserObject(), fireSelection);
		} else {
			this.setSelectedUserObject(null, fireSelection);
		}
	}
	
	/**
	 * Selects the next sibling of the first selected node, or else the next sibling of its nearest
	 * ancestor that has one. Example: if C is the last child of B and D follows B, D is selected.
	 * At the tree's last branch nothing changes.
	 */
	public void selectNextSibling() {
		DefaultMutableTreeNode[] nodes = this.getSelectedNodes();
		if (nodes == null || nodes.length == 0) {
			return;
		}
		
		DefaultMutableTreeNode node = nodes[0];
		DefaultMutableTreeNode parent;
		while (node != null) {
			parent = (DefaultMutableTreeNode) node.getParent();
			if (parent == null) {
				break;
			}
			
			DefaultMutableTreeNode successor = (DefaultMutableTreeNode) parent.getChildAfter(node);
			if (successor != null) {
				this.setSelectedNode(successor);
				break;
			}
			
			node = parent;
		}
	}
	
	/**
	 * If nothing is selected, retries selecting the last leaf on MyTimer ticks until it succeeds.
	 * The single listener is created once and reused by later calls.
	 */
	public void selectLastElement() {
		if (this.getSelectedUserObject() != null) {
			return;
		} else {
			if (this.selectLastActionListener == null) {
				this.selectLastActionListener = new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent event) {
						final ActionListener l = this;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								eventSelectLastElementActionPerformed(event, l);
							}
						});
					}
				};
			}
			MyTimer.addActionListener(1, this.selectLastActionListener);
		}
	}
	
	/**
	 * Runs on the event thread. It unregisters the listener only after success, and clears the
	 * field only if it still refers to this listener.
	 */
	final void eventSelectLastElementActionPerformed(ActionEvent event, ActionListener l) {
		if (!this.selectLastElementLocal()) {
			return;
		}
		
		MyTimer.removeActionListener(l);
		if (l == this.selectLastActionListener) {
			this.selectLastActionListener = null;
		}
	}
	
	/**
	 * Selects the deepest last leaf and fires listeners. The retry ends when scrollToTheBottom
	 * returns true.
	 */
	private boolean selectLastElementLocal() {
		try {
			// With no children, getLastLeaf returns the root itself, whose user object clears the
			// selection.
			DefaultMutableTreeNode node = topNode.getLastLeaf();
			this.setSelectedUserObject(node.getUserObject(), true);
			return this.scrollToTheBottom();
		} catch (NoSuchElementException nsee) {
			this.setSelectedUserObject(null, true);
		}
		
		return true;
	}
	
	/**
	 * Takes the lock that setSelectedPaths holds while listeners are detached, so a listener added
	 * meanwhile is neither lost nor duplicated.
	 */
	public void addTreeSelectionListener(TreeSelectionListener tsl) {
		synchronized (this.treeSynchronizeObject) {
			tree.addTreeSelectionListener(tsl);
		}
	}
	
	public void removeTreeSelectionListener(TreeSelectionListener tsl) {
		synchronized (this.treeSynchronizeObject) {
			tree.removeTreeSelectionListener(tsl);
		}
	}
	
	public TreeSelectionListener[] getTreeSelectionListeners() {
		synchronized (this.treeSynchronizeObject) {
			return tree.getTreeSelectionListeners();
		}
	}
	
	/**
	 * Expands the subtree of each selected node; does nothing when nothing is selected.
	 */
	public void expandSelected() {
		DefaultMutableTreeNode[] nodes;
		nodes = this.getSelectedNodes();
		if (nodes == null) {
			return;
		}
		for (int i=0; i<nodes.length; i++) {
			this.expandTree(nodes[i]);
		}
	}
	
	public void expandAll() {
		GUIUtil.expandTree(tree, this.topNode);
	}
	
	public void expandTree(DefaultMutableTreeNode topNode) {
		GUIUtil.expandTree(tree, topNode);
	}
	
	public void expandNode(DefaultMutableTreeNode node) {
		GUIUtil.expandTreeNode(this.tree, node);
	}
	
	public void collapseAll() {
		GUIUtil.collapseTree(tree);
	}
	
	/**
	 * Matched by class name, since the tree UI's handler type cannot be named directly.
	 */
	private static boolean isFirstLetterNavigationKeyListener(KeyListener l) {
		return l.getClass().getName().startsWith("javax.swing.plaf.basic.BasicTreeUI$Handler");
	}
	
	/**
	 * Sets the flag first so that UI installs from now on are filtered too, then removes the
	 * listeners already installed.
	 */
	public void removeFirstLetterNavigation() {
		this.removeFirstLetterNavigation = true;
		KeyListener[] keyListeners = this.tree.getKeyListeners();
		for (int i=0; i<keyListeners.length; i++) {
			if (isFirstLetterNavigationKeyListener(keyListeners[i])) {
				this.tree.removeKeyListener(keyListeners[i]);
			}
		}
	}
	
	private static final long serialVersionUID = -1212159756993599368L;
	/**
	 * Gives the base class the wrapped tree as the component it delegates to.
	 */
	@Override
	protected JComponent getDelegatingJComponent() {
		return tree;
	}
}
