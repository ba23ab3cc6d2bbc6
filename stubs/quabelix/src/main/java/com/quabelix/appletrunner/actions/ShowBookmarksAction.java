// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * Pops up, under the triggering component, the applet runner's bookmarks (the tree parameter
 * {@code PlugInBookmark>AppletRunner Bookmarks}), each as the action toAction makes.
 */
public class ShowBookmarksAction extends DefaultAction {

	public ShowBookmarksAction(Model model, String id) {
		super(model, id);
	}

	/** An action making the bookmark's value the model's "Location". */
	protected Action toAction(Bookmark b) {
		return new AbstractAction(b.getName()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				getModel().setParam("Location", b.getValue());
			}
		};
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		if (e == null || !(e.getSource() instanceof Component) || !((Component) e.getSource()).isShowing()) {
			return false;
		}
		Node<Bookmark> bookmarks = Bookmark.getBookmarks(getModel(), "PlugInBookmark>AppletRunner Bookmarks", value -> value);
		JPopupMenu menu = getModel().getActionContext().createMenu(bookmarks.transform(this::toAction)).getPopupMenu();
		Component source = (Component) e.getSource();
		menu.show(source, 0, source.getHeight());
		return true;
	}
}
