/*
 * Shows the applet bookmarks through the shared bookmark list logic, turning each bookmark into a
 * location action.
 */
package com.quabelix.antcommander.plugins.applet;

import com.quabelix.antcommander.actions.LocationAction;
import com.quabelix.appletrunner.actions.ShowBookmarksAction;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;

import javax.swing.Action;

public final class AppletBookmarksAction extends ShowBookmarksAction {

    public AppletBookmarksAction(Model model) {
        super(model, "AppletBookmarks");
    }

    @Override
    protected final Action toAction(Bookmark b) {
        // Each bookmark gets a new GO_TO_BOOKMARK action that carries that bookmark.
        LocationAction action = new LocationAction(getModel(), LocationAction.LocationType.GO_TO_BOOKMARK);
        action.applyBookmark(b);
        return action;
    }

}
