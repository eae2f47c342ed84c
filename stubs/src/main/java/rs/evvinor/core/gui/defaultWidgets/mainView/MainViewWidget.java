/* Stand-in for the host program's rs.evvinor.core.gui.defaultWidgets.mainView.MainViewWidget (the host ERP is not part of this repository). */
package rs.evvinor.core.gui.defaultWidgets.mainView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** The navigation tree of the workbench: one branch per extension's tree element. */
public class MainViewWidget extends JPanel {
	private static final long serialVersionUID = 1L;
	public static final String ID = "MAIN_VIEW";

	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	private final DefaultTreeModel model = new DefaultTreeModel(root);
	private final JTree tree = new JTree(model);

	public MainViewWidget() {
		super(new BorderLayout());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
				super.getTreeCellRendererComponent(t, value, sel, exp, leaf, row, focus);
				if (value instanceof TreeElement && ((TreeElement) value).getIcon() != null) {
					setIcon(((TreeElement) value).getIcon());
				}
				return this;
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (e.getClickCount() == 2 && path != null) {
					open(path);
				}
			}
		});
		tree.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "open");
		tree.getActionMap().put("open", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				open(tree.getSelectionPath());
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	private static void open(TreePath path) {
		if (path != null && path.getLastPathComponent() instanceof TreeElement) {
			((TreeElement) path.getLastPathComponent()).open();
		}
	}

	public void addElement(TreeElement element) {
		root.add(element);
		model.reload();
		tree.expandPath(new TreePath(element.getPath()));
	}

	public void removeElement(TreeElement element) {
		if (element != null && element.getParent() == root) {
			root.remove(element);
			model.reload();
		}
	}
}
