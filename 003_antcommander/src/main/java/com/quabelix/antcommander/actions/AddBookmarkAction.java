/*
 * Adds bookmarks either to the general bookmark tree or, in plug-in mode, to a subnode named after
 * the panel's model. The URI comes from the action's Bookmark value when that is set. Otherwise it
 * comes from the panel's selection or location, and the user is asked which when files are
 * selected. New entries either replace equal ones directly or first go through the bookmark
 * editor, prefilled with panel state such as filter, sorting, caret or zoom. The whole root is
 * saved afterwards.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.antcommander.plugins.editor.AbstractEditorPanel;
import com.quabelix.antcommander.plugins.image.ImagePanel;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.components.BookmarkEditor;
import com.quabelix.util.NoObfuscationName;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.vfs2.FileObject;

@NoObfuscationName
public class AddBookmarkAction extends DefaultAction {

    public AddBookmarkAction(Model model, boolean usePlugInBookmark) {
        super(model, usePlugInBookmark ? "AddPlugInBookmark" : "AddBookmark");
        // The mode is stored as a string action value so perform can read it back with isTrue. The
        // action name also differs per mode.
        putValue("UsePlugInBookmark", String.valueOf(usePlugInBookmark));
    }

    @Override
    protected boolean perform(ActionEvent ae) {
        boolean usePlugInBookmark = isTrue("UsePlugInBookmark");
        String uri = (String) getValue("Bookmark");
        String rootName = usePlugInBookmark ? "PlugInBookmark" : "Bookmark";
        Node<Bookmark> root = Bookmark.getBookmarks(getModel(), rootName, FileObjectNames.shortNamer);
        // Plug-in bookmarks go under a subnode named from the panel model's name; for example, a
        // model named Editor gives "Editor Bookmarks".
        Node<Bookmark> bookmarks = isTrue("UsePlugInBookmark") ?
                root.getSubNode(this.resolvePanel().getModel().getName() + " Bookmarks", true) :
                root;
        if (uri == null) {
            ViewPanel panel = this.resolvePanel();
            FileObject[] selectedFiles = panel.getModel().getSelectedFiles();
            // The question is asked only in normal mode, with at least one selected file, on a
            // panel that offers SelectFiles. YES adds each selected file without editing, and NO
            // sends the panel location through the editor.
            if (!isTrue("UsePlugInBookmark") && selectedFiles.length > 0 && panel.getCapabilities().contains(ViewPanel.ViewCapability.SelectFiles)) {
                int result = (Integer) DialogUtils.showMessage(this.getModel(), "AskBookmarkSelection").getValue();
                if (result == JOptionPane.YES_OPTION) {
                    for (FileObject selectedFile : selectedFiles) {
                        addBookmark(bookmarks, FileObjectNames.getEncodedUri(selectedFile), true);
                    }
                } else if (result == JOptionPane.NO_OPTION) {
                    addBookmark(bookmarks, FileObjectNames.getEncodedUri(panel.getModel().getLocation()), false);
                } else {
                    // Any other answer, such as closing the dialog, returns before saveBookmarks,
                    // so nothing is written.
                    return false;
                }
            } else {
                FileObject fileObject = panel.getModel().getLocation();
                // A panel without a location adds nothing, but the root is still saved.
                if (fileObject != null) {
                    addBookmark(bookmarks, FileObjectNames.getEncodedUri(fileObject), false);
                }
            }
        } else {
            addBookmark(bookmarks, uri, false);
        }
        Bookmark.saveBookmarks(getModel(), root);
        return true;
    }

    // When save is true the bookmark is added directly, otherwise the user edits it first
    private void addBookmark(Node<Bookmark> bookmarks, String uri, boolean save) {
        Bookmark bookmark = new Bookmark(uri, FileObjectNames.shortNamer);
        // Any entry equal to the new one is removed just before adding, so it is not listed twice.
        if (save) {
            bookmarks.getElements().remove(bookmark);
            bookmarks.addElement(bookmark);
        } else {
            bookmark.setAttributes(bookmarkAttributes());
            if (BookmarkEditor.editBookmark(this.getModel(), this.resolvePanel(), bookmark)) {
                // Removal matches against a freshly built bookmark for the original URI, so it
                // does not depend on changes made in the editor.
                bookmarks.getElements().remove(new Bookmark(uri, FileObjectNames.shortNamer));
                bookmarks.addElement(bookmark);
            }
        }
    }

    /**
     * Records only non-default state: a non-blank search filter, a sorted column other than 0, and
     * a caret past position 0. Image zoom is always recorded, and the LinkedHashMap keeps
     * insertion order.
     */
    private Map<String, String> bookmarkAttributes() {
        ViewPanel panel = this.resolvePanel();
        Map<String, String> attributes = new LinkedHashMap<>();
        if (panel instanceof DirectoryTablePanel) {
            String filter = ((DirectoryTablePanel) panel).getSearchField().getText();
            if (!filter.isBlank()) {
                attributes.put("Filter", filter);
            }
            int sorting = ((DirectoryTablePanel) panel).getTable().getSortedColumn();
            if (sorting != 0) {
                attributes.put("Sorting", String.valueOf(sorting));
            }
        }
        if (panel instanceof AbstractEditorPanel) {
            int pos = ((AbstractEditorPanel) panel).getEditorPane().getCaretPosition();
            if (pos > 0) {
                attributes.put("Caret", String.valueOf(pos));
            }
        }
        if (panel instanceof ImagePanel) {
            attributes.put("Zoom", String.valueOf(((ImagePanel) panel).getScale()));
        }
        return attributes;
    }

    /**
     * An explicit PlugInPanel value wins. Otherwise getActionPanel resolves the panel, and its
     * panel class check may throw IllegalStateException.
     */
    private ViewPanel resolvePanel() {
        ViewPanel panel = (ViewPanel) getValue("PlugInPanel");
        if (panel == null) {
            panel = ActionUtils.getActionPanel(this);
        }
        return panel;
    }
}
