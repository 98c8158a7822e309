/*
 * Builds trees from compact strings with the nodes helper and drives a MyJTree through its main
 * operations: merging new nodes, expanding and collapsing, adding and removing nodes, and
 * selecting. The rows and selected helpers read the state on the event thread after pending work
 * has run. The listener records every selection event, so the test can tell which calls fire
 * events. setNodes, the single-object select and the array select fire none. The list select with
 * true, and selectLastElement, each fire one.
 */
package norvinia.ui.component;

import static norvinia.ui.window.WindowTestHelper.dispose;
import static norvinia.ui.window.WindowTestHelper.onEdt;
import static norvinia.ui.window.WindowTestHelper.show;
import static norvinia.ui.window.WindowTestHelper.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class MyJTreeTest {

	/** A node per argument: "A" is a leaf, "A(A1,A2)" has children. Equal names are the same object. */
	private static DefaultMutableTreeNode nodes(final String... children) {
		// The returned parent has no user object. Only its children carry names.
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		for (final String child : children) {
			// For example, "A(A1,A2)" has its '(' at index 1. The text between the parentheses,
			// "A1,A2", becomes two leaf children, and the node itself is named "A".
			final int open = child.indexOf('(');
			if (open == -1) {
				// Interning makes equal names the same String object across separate calls, so the
				// trees built for merges and removals share their user objects.
				node.add(new DefaultMutableTreeNode(child.intern()));
			}
			else {
				final DefaultMutableTreeNode sub = nodes(child.substring(open + 1, child.length() - 1).split(","));
				sub.setUserObject(child.substring(0, open).intern());
				node.add(sub);
			}
		}
		return node;
	}

	/** The visible rows, after the pending updates and selections have run. */
	private static List<String> rows(final MyJTree tree) {
		return onEdt(() -> {
			final JTree inner = (JTree) tree.getDelegatingJComponent();
			final List<String> rows = new ArrayList<>();
			for (int i = 0; i < inner.getRowCount(); i++) {
				// Each visible row is named by the user object of the last node in its path.
				rows.add(String.valueOf(inner.getPathForRow(i).getLastPathComponent()));
			}
			return rows;
		});
	}

	private static Object selected(final MyJTree tree) {
		// one more turn of the event queue for a selection set from a timer tick
		onEdt(() -> {
		});
		return onEdt(() -> tree.getSelectedUserObject());
	}

	@Test
	void nodesSelectionAndExpansion() {
		final List<String> fired = new ArrayList<>();
		final MyJTree tree = onEdt(() -> new MyJTree(true));
		final JFrame frame = show(tree, 200, 300);
		try {
			onEdt(() -> {
				// Every selection event appends the currently selected user object.
				tree.addTreeSelectionListener(e -> fired.add(String.valueOf(tree.getSelectedUserObject())));
				tree.setNodes(nodes("A(A1,A2)", "B", "C"));
			});
			assertEquals(List.of("A", "B", "C"), rows(tree));
			// Node A is kept so the test can check that the merge below reuses the same node
			// object.
			final DefaultMutableTreeNode nodeA = onEdt(() -> (DefaultMutableTreeNode) tree.getTopNode().getChildAt(0));

			onEdt(() -> tree.setSelectedUserObject("B"));
			assertEquals("B", selected(tree));
			// merged: A is kept, C goes, D comes; B stays selected
			onEdt(() -> tree.setNodes(nodes("A(A1,A3)", "B", "D")));
			assertEquals(List.of("A", "B", "D"), rows(tree));
			assertEquals("B", selected(tree));
			assertSame(nodeA, onEdt(() -> tree.getTopNode().getChildAt(0)));
			// Neither the merge nor setSelectedUserObject fired a selection event.
			assertEquals(List.of(), fired);

			// Expanding shows A's children as merged, A1 and A3, since A2 was dropped.
			onEdt(() -> tree.expandAll());
			assertEquals(List.of("A", "A1", "A3", "B", "D"), rows(tree));
			onEdt(() -> tree.collapseAll());
			assertEquals(List.of("A", "B", "D"), rows(tree));

			// B already exists, so only E is added, at the end.
			onEdt(() -> tree.addNodes(nodes("B", "E")));
			assertEquals(List.of("A", "B", "D", "E"), rows(tree));
			onEdt(() -> tree.removeNodes(nodes("B")));
			assertEquals(List.of("A", "D", "E"), rows(tree));
			// X is not in the tree and is ignored. D and E are removed.
			onEdt(() -> tree.removeNodes(nodes("D", "E", "X")));
			assertEquals(List.of("A"), rows(tree));
			onEdt(() -> tree.addNodes(nodes("B", "C")));
			assertEquals(List.of("A", "B", "C"), rows(tree));

			// This call fires exactly one event, and at that point "A3" is the selected user
			// object.
			onEdt(() -> tree.setSelectedUserObjects(List.of("A3", "C"), true));
			assertArrayEquals(new Object[] { "A3", "C" }, onEdt(() -> tree.getSelectedUserObjects()));
			assertEquals(List.of("A3"), fired);
			// The array form changes the selection to B but fires nothing, so the count stays 1.
			onEdt(() -> tree.setSelectedUserObjects(new Object[] { "B" }));
			assertEquals("B", selected(tree));
			assertEquals(1, fired.size());

			onEdt(() -> tree.setSelectedUserObject(null));
			assertNull(selected(tree));
			onEdt(() -> tree.selectFirstElement());
			assertEquals("A", selected(tree));
			onEdt(() -> tree.selectNextSibling());
			assertEquals("B", selected(tree));
			// From A3, moving to the next sibling must end on B.
			onEdt(() -> tree.setSelectedUserObject("A3"));
			onEdt(() -> tree.selectNextSibling());
			assertEquals("B", selected(tree));
			// while a cleared or unmatched selection is pending there is nothing to move from
			onEdt(() -> {
				tree.setSelectedUserObject(null);
				tree.selectNextSibling();
				tree.setSelectedUserObjects(new Object[] { "X" });
				tree.selectNextSibling();
			});
			assertNull(selected(tree));

			onEdt(() -> tree.setSelectedUserObject(null));
			onEdt(() -> tree.selectLastElement());
			// selectLastElement is expected to fire the second event, with C. The test polls
			// because that event may arrive later.
			waitFor(() -> fired.size() == 2 && "C".equals(fired.get(1)), "the last element to be selected");
			assertEquals("C", selected(tree));
		}
		finally {
			// The tree is disposed on the event thread before its frame is closed.
			onEdt(() -> tree.dispose());
			dispose(frame);
		}
	}
}
