/*
 * Builds a dropdown button listing root folders and, when the application reports pro, bookmark
 * and RAM locations as well. Choosing an entry passes its FileObject to directoryConsumer. An
 * extra location is added only if it resolves, exists and has at least one child.
 */
package com.quabelix.antcommander.browse;

import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.bookmark.BookmarkFileObject2;
import com.quabelix.antcommander.plugins.IconProvider;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.util.CollectionUtils;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JComponent;

import jiconfont.swing.IconFactory;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.ram.RamFileObject;

/**
 * Factory to create location button components.
 */
public final class LocationDropdownFactory {

    /**
     * For PRO version, also adds bookmarks, panel bookmarks and RAM locations.
     *
     * @param directoryConsumer apply when a new directory is selected
     */
    public static JComponent createLocationButton(Model model, Consumer<FileObject> directoryConsumer) {
        List<FileObject> locations = VfsFileManager.listRootFolders();
        if (model.getApp().isPro()) {
            ViewPanel activePanel = ActionUtils.getPanelManager(model).getActivePanel();
            // The active panel's model name is part of the bookmark paths below, so these bookmark
            // entries depend on the active panel.
            String panelName = activePanel.getModel().getName();
            addLocation(model, locations, "bookmark:///");
            // Add the panel bookmark directory names as children:
            addLocation(model, locations, "bookmark://panel/" + panelName + " Bookmarks/");
            // A panel that can view directories gets its set-location bookmarks; otherwise a
            // file-viewing panel gets the execution bookmarks. A panel with neither capability
            // gets none.
            if (activePanel.getCapabilities().contains(ViewPanel.ViewCapability.ViewDirectory)) {
                addLocation(model, locations, "bookmark://setlocation/" + panelName + "/");
            } else if (activePanel.getCapabilities().contains(ViewPanel.ViewCapability.ViewFile)) {
                addLocation(model, locations, "bookmark://execution/");
            }
            // Add the RAM folder
            addLocation(model, locations, "ram://");
        }
        // Each action captures its own FileObject and is labelled with that object's display name.
        List<Action> actions = CollectionUtils.convert(locations, fileObject -> {
            QuickAction action = new QuickAction("FileObject", (ActionListener) event -> {
                directoryConsumer.accept(fileObject);
            });
            action.putValue(Action.NAME, FileObjectNames.getDisplayName(fileObject));
            boolean hasIcon = IconProvider.getInstance().assignIconToAction(fileObject, action);
            // When IconProvider assigns no icon, a fallback is picked by type: bookmark, RAM, or a
            // plain open folder.
            if (!hasIcon) {
                if (fileObject instanceof BookmarkFileObject2) {
                    action.putValue(Action.SMALL_ICON, IconFactory.buildFontIcon("GoogleMaterialDesignIcons.BOOKMARK_BORDER"));
                } else if (fileObject instanceof RamFileObject) {
                    action.putValue(Action.SMALL_ICON, IconFactory.buildFontIcon("FontAwesomeSolid5.MEMORY"));
                } else {
                    action.putValue(Action.SMALL_ICON, IconFactory.buildFontIcon("GoogleMaterialDesignIcons.FOLDER_OPEN"));
                }
            }
            return action;
        });
        return ComponentFactory.createButtonWithDropdown(actions);
    }

    /**
     * Skips a location whose resolution or child listing throws IOException, and skips an empty
     * one, so only locations with children reach the dropdown.
     */
    private static void addLocation(Model model, List<FileObject> locations, String location) {
        try {
            FileObject dir = VfsFileManager.resolveLocation(location, model);
            if (dir.exists() && dir.getChildren().length > 0) {
                locations.add(dir);
            }
        } catch (IOException e) {
            // ignore
        }
    }
}
