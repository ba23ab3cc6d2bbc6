/*
 * Fills the bookmark panel's tree with a node chosen by the action id. The choices are the top
 * visited locations, the top executed items, the main "Bookmark" node, or the bookmarks of the
 * active panel. Each branch builds a Node, and showNodes swaps it into the tree and revalidates
 * the panel. Unknown ids show nothing but still return true.
 */
package com.quabelix.antcommander.plugins.generic;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.store.TopUsedTracker;
import com.quabelix.model.Model;
import com.quabelix.model.Node;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class ShowBookmarkAction extends DefaultAction {
	public ShowBookmarkAction(Model<?> parent, String id) {
		super(parent, id);
		ActionUtils.setPanelClass(this, BookmarkPanel.class);
	}

	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		String id = (String) getValue(Action.DEFAULT);
		if (id.equals("ShowBookmarkTopVisited")) {
			TopUsedTracker tracker = TopUsedTracker.forName(getModel(), "SetLocation");
			Node<String> node = tracker.toNode();
			showNodes(node);
		} else if (id.equals("ShowBookmarkTopExecuted")) {
			TopUsedTracker tracker = TopUsedTracker.forName(getModel(), "Execution");
			Node<String> node = tracker.toNode();
			showNodes(node);
		} else if (id.equals("ShowMainBookmarks")) {
			Node<String> node = getModel().getParamNode("Bookmark", true);
			showNodes(node);
		} else if (id.equals("ShowPlugInBookmarks")) {
			String panelName = PanelLayout.forModel(getModel()).getActivePanel().getModel().getName();
			Node<String> node = getModel().getParamNode("PlugInBookmark", true);
			// Looks up "<name> Bookmarks", for example "Editor Bookmarks", and falls back to an
			// empty node named after the panel when none exists.
			node = node.findNode(panelName + " Bookmarks").orElse(new Node<>(panelName));
			showNodes(node);
		}
		return true;
	}

	private void showNodes(Node<String> node) {
		BookmarkPanel panel = (BookmarkPanel) ActionUtils.getActionPanel(this);
		panel.getTreeNode().changeNode(node);
		panel.revalidate();
	}
}
