/*
 * Shows a tree of string nodes taken from the panel model's params and sends the chosen entry to
 * another panel as a location to load. initUI builds the tree from the param node named by the
 * "Map" param and wraps it in a scroll pane. It wires a single click, the Enter key and a filter
 * field to changeDestinationLocation. The string overload loads the path into the active or
 * neighbouring panel through FileLoader, or opens a new panel with FileOpenAction when no other
 * panel is found. ShowBookmarkAction swaps the shown node through getTreeNode.
 */
package com.quabelix.antcommander.plugins.generic;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.actions.FileOpenAction;
import com.quabelix.antcommander.file.FileLoader;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytree.FileTreeCellRenderer;
import com.quabelix.model.Node;
import com.quabelix.ui.components.tree.NodeTree;
import com.quabelix.util.NoObfuscationName;
import com.quabelix.util.StringUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.function.BiFunction;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree panel to show menus and files, it can be used with menus or favorites for example
 */
@NoObfuscationName
public class BookmarkPanel extends ViewPanel {

	/**
	 * Param key whose value names the param node to display; a blank or missing value falls back
	 * to "Bookmark".
	 */
	public static final String MAP = "Map";

	private NodeTree<String> tree;
	private JTextField jtfFilter;

	public BookmarkPanel(LocationModel model) throws PanelCreationException {
		super(model);
	}

	@Override
	public JComponent initUI() throws PanelCreationException {
		String mapName = getModel().getParam(MAP);
		if (StringUtils.isBlank(mapName)) {
			mapName = "Bookmark"; // Generic node
		}
		Node<String> map = getModel().getParamNode(mapName, true);
		tree = new NodeTree<>(map, true);
		tree.getJTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getJTree().addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent me) {
				// Only single clicks navigate; the second and later clicks of a multi-click are
				// ignored.
				if (me.getClickCount() > 1) {
					return;
				}
				TreePath path = tree.getJTree().getSelectionPath();
				changeDestinationLocation(path);
			}
		});
		tree.getJTree().addKeyListener(new KeyAdapter() {
			@Override
			public final void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					TreePath path = tree.getJTree().getSelectionPath();
					changeDestinationLocation(path);
				}
			}
		});
		tree.setCellRenderer(new FileTreeCellRenderer(getModel().getParent()).pathLabeler());
		ToolTipManager.sharedInstance().registerComponent(tree.getJTree());
 	    // Case-insensitive substring match, for example a filter of "doc" keeps "/home/Docs".
 	    BiFunction<String, String, Boolean> filterFunction = (fileName, filter) -> fileName.toLowerCase().contains(filter.toLowerCase());
 	    jtfFilter = tree.createFilterField(filterFunction);
 	    jtfFilter.addActionListener(ae -> {
			// Pressing Enter in the filter field opens the entry at row index 1 of the filtered
			// tree.
			TreePath path = tree.getJTree().getPathForRow(1);
			String location;
			if ((location = tree.getValue(path)) != null) {
				changeDestinationLocation(location);
			}
	    });
		JScrollPane scrollPane = PanelViewUtils.wrapInScrollPane(getModel(), tree.getJTree());
		add(scrollPane, "center, push, grow");
		return scrollPane;
	}

	public NodeTree<String> getTreeNode() {
		return tree;
	}

	private void changeDestinationLocation(TreePath path) {
		if (path == null) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		Object value = node.getUserObject();
		// Only a leaf whose user object is not a Node is opened, and that user object is cast to
		// String.
		if (value instanceof Node) {
			return; // Don't do anything
		}
		if (node.isLeaf()) {
			changeDestinationLocation((String) value);
			return;
		}
	}

	private void changeDestinationLocation(String filePath) {
		// The "Location=" prefix is 9 characters long, so "Location=/tmp" becomes "/tmp".
		if (filePath.startsWith("Location=")) {
			filePath = filePath.substring(9);
		}
		PanelLayout panelLayout = ActionUtils.getPanelManager(getModel());
		ViewPanel panel = panelLayout.getActivePanel();
		if (panel == null) {
			panel = panelLayout.getNeighbourPanel(this);
		}
		// The target must differ from this panel, so the bookmark tree never loads a location into
		// itself. With no other panel, a new one is opened with the path as its Location argument.
		if (panel != null && panel != this) {
			FileLoader fileLoader = new FileLoader(panel, filePath);
			fileLoader.execute();
			return;
		}
		FileOpenAction openAction = new FileOpenAction(getModel().getParent(), "PanelArguments=\"Location=" + filePath + "\"");
		openAction.actionPerformed(null);
	}
	
   /**
    * Relies on initUI having run first, because jtfFilter is only created there.
    */
   @Override
    public JToolBar initToolbar() {
    	JToolBar toolBar = super.initToolbar();
    	toolBar.add(jtfFilter);
        return toolBar;
    }

	@Override
	public EnumSet<ViewCapability> getCapabilities() {
		return EnumSet.of(ViewCapability.SelectFiles);
	}
}
