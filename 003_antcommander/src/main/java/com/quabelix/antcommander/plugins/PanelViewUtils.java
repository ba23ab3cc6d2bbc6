/*
 * Static helpers that tie a view panel to the display settings and location stored in its model.
 * The Font, BackgroundColor, ForegroundColor, BackgroundImage and BackgroundBrightness parameters
 * style a component, and setupViewport places the component in a scroll pane whose viewport reacts
 * to a double click with the model's "Up" action. findAcceptableFile walks outward from a location
 * to something the panel accepts: the wrapped file, the archive layer, the link target, the
 * parent, and finally the first match that findFiles returns. autoReloadIfChanged and
 * isModifiedSinceUpdate share the panel's "LastUpdateTime" client property, and the model's
 * "Reload" parameter remembers the user's answer between checks.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.actions.LocationAction;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileProvider2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.listing.ListingFileObject;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.antcommander.plugins.directorytree.DirectoryTreePanel;
import com.quabelix.antcommander.plugins.shells.Terminal;
import com.quabelix.model.Model;
import com.quabelix.ui.ColorUtils;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.apache.commons.vfs2.FileFilterSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelector;

/**
 * Utility methods to display a file object in a panel
 */
public final class PanelViewUtils {

    /**
     * Applies default settings to the view component
     */
    public static void applyStyle(Model model, Component viewComponent) {
        // An empty parameter keeps the component's current font; Font.decode accepts strings such
        // as "Arial-BOLD-12".
        if (!model.getParam("Font").isEmpty()) {
            viewComponent.setFont(Font.decode(model.getParam("Font")));
        }
        Color color;
        if (!model.getParam("BackgroundColor").isEmpty()) {
            // A null color from ColorUtils leaves the current background as it is.
            color = ColorUtils.stringToColor(model.getParam("BackgroundColor"));
            if (color != null) {
                viewComponent.setBackground(color);
            }
        }
        if (!model.getParam("ForegroundColor").isEmpty()) {
            color = ColorUtils.stringToColor(model.getParam("ForegroundColor"));
            if (color != null) {
                viewComponent.setForeground(color);
            }
        }
    }

    /**
     * Creates a scroll pane to contain the view component
     */
    public static JScrollPane wrapInScrollPane(Model model, Component viewComponent) {
        return setupViewport(model, viewComponent, new JScrollPane());
    }

    /**
     * Setup the view point of a scroll pane
     */
    public static JScrollPane setupViewport(Model model, Component viewComponent, JScrollPane scrollPane) {
        applyStyle(model, viewComponent);
        Color color;
        JViewport viewport = scrollPane.getViewport();
        // The image is only used for a JComponent, because setOpaque is needed so that the image
        // painted by the viewport shows through the component.
        if (!model.getParam("BackgroundImage").isEmpty()
                && viewComponent instanceof JComponent) {
            try {
                FileObject imageFile = VfsFileManager.resolveLocation(model.getParam("BackgroundImage"), model);
                if (!model.getParam("BackgroundBrightness").isEmpty()) {
                    // The brightness is parsed as a float and passed to the image viewport
                    // together with the image file.
                    float brightness = Float.parseFloat(model.getParam("BackgroundBrightness"));
                    viewport = new ThumbnailViewport(imageFile, brightness);
                } else {
                    viewport = new ThumbnailViewport(imageFile);
                }
                scrollPane.setViewport(viewport);
                ((JComponent) viewComponent).setOpaque(false);
            } catch (IOException ex) {
                // The viewport variable is reassigned only after the image viewport has been
                // built, so here it still refers to the scroll pane's own viewport, which gets the
                // plain background color instead.
                if (!model.getParam("BackgroundColor").isEmpty()) {
                    color = ColorUtils.stringToColor(model.getParam("BackgroundColor"));
                    if (color != null) {
                        viewport.setBackground(color);
                    }
                }
            }
        } else {
            if (!model.getParam("BackgroundColor").isEmpty()) {
                color = ColorUtils.stringToColor(model.getParam("BackgroundColor"));
                if (color != null) {
                    viewport.setBackground(color);
                }
            }
        }
        // The view is set last so that the component lands in whichever viewport is installed by
        // now.
        viewport.setView(viewComponent);
        EventUtils.onDoubleClick(viewport, model.getActionContext().getAction("Up"));
        return scrollPane;
    }

    /**
     * Creates a file selector to select file that the panel can display.
     */
    public static FileSelector createFileSelector(ViewPanel panel) {
        // The selector keeps exactly the files for which panel.accept returns true.
        return new FileFilterSelector(
                fileSelectInfo -> panel.accept(fileSelectInfo.getFile()));
    }

    /**
     * Finds an acceptable file object starting from the given location.
     *
     * @throws java.io.IOException
     */
    public static FileObject findAcceptableFile(FileObject location, ViewPanel panel) throws IOException {
        // A FileProvider2 that wraps a file is replaced by that file, unless it is a listing
        // object that is a directory, which is kept as it is.
        FileObject fileToShow = location;
        if (fileToShow instanceof FileProvider2
                && (!(fileToShow instanceof ListingFileObject) || !FileObjectUtils.isDirectory(fileToShow))
                && ((FileProvider2) fileToShow).getFile() != null) {
            fileToShow = ((FileProvider2) fileToShow).getFile();
        }
        // On Windows a symbolic link is never returned directly; the link-target branch below
        // handles it instead.
        if (panel.accept(fileToShow) && !(UIUtils.IS_WINDOWS && FileObjectUtils.isSymbolicLink(fileToShow))) {
            return fileToShow;
        }
        // A panel that rejects the zip file itself may still accept its archive-layer view.
        if (FileObjectUtils.isZip(fileToShow)) {
            FileObject archive = VfsFileManager.toArchiveLayer(fileToShow);
            if (panel.accept(archive)) {
                return archive;
            }
        }
        if (FileObjectUtils.isSymbolicLink(fileToShow)) {
            FileObject linkTarget = FileObjectUtils.resolveLinkTarget(fileToShow);
            if (panel.accept(linkTarget)) {
                return linkTarget;
            }
        }
        // The parent is returned only if it exists and the panel accepts it.
        if (fileToShow.getParent() != null && fileToShow.getParent().exists()
                && panel.accept(fileToShow.getParent())) {
            return fileToShow.getParent();
        }
        // As a last resort the search runs inside the archive layer of a zip, in the parent of a
        // plain file, or inside the directory itself.
        if (FileObjectUtils.isZip(fileToShow)) {
            fileToShow = VfsFileManager.toArchiveLayer(fileToShow);
        } else if (!FileObjectUtils.isDirectory(fileToShow) && fileToShow.getParent() != null) {
            fileToShow = fileToShow.getParent();
        }
        FileObject[] acceptableFiles = fileToShow.findFiles(PanelViewUtils.createFileSelector(panel));
        // The first entry in findFiles order wins; when nothing matches the result is null, so
        // callers must handle null.
        if (acceptableFiles != null && acceptableFiles.length > 0) {
            return acceptableFiles[0];
        }
        return null;
    }

    /**
     * Get the view component of the panel although the panel has a scroll pane
     */
    public static Component getViewComponent(ViewPanel panel) {
        // The main component may be a scroll pane around the real view, so it is unwrapped here.
        Component component = panel.getMainComponent();
        if (component instanceof JScrollPane) {
            component = ((JScrollPane) component).getViewport().getView();
        }
        return component;
    }

    /**
     * True unless the model's frame is a ViewFrame; a null frame also counts as standard.
     */
    public static boolean isStandardModel(ViewPanel panel) {
        return !(panel.getModel().getFrame() != null
                && panel.getModel().getFrame() instanceof ViewFrame);
    }

    /**
     * Reloads the panel if auto update is on and the location has changed.
     * For files, the Reload parameter decides whether the user is asked.
     */
    public static void autoReloadIfChanged(ViewPanel panel) {
        boolean reload = false;
        if (panel.getModel().getBoolParam("AutoUpdate")
                && panel.getModel().getLocation() != null) {
            // File panels reload only when the file changed after the last recorded update time,
            // and only as the Reload parameter and the user decide.
            if (panel.getCapabilities().contains(ViewPanel.ViewCapability.ViewFile)) {
                if (isModifiedSinceUpdate(panel)) {
                    LocationModel model = panel.getModel();
                    String name = model.getLocation().getName().getBaseName();
                    String reloadOption = model.getParam("Reload");
                    // The position of each choice matters: the stored Reload value is read by its
                    // text, and the indexes 0 and 2 mean reload.
                    String[] choices = {"Yes", "No", "Always", "Never"};
                    if (reloadOption.isEmpty()) {
                        // The update time is reset before the dialog is shown, so the same change
                        // does not prompt again on the next check.
                        panel.putClientProperty("LastUpdateTime", System.currentTimeMillis());
                        JOptionPane pane = DialogUtils.showMessage(panel.getModel(),
                                panel, "ReloadChangedFile", new String[]{name});
                        // A null value means the dialog was closed without an answer, so nothing
                        // is stored and no reload happens.
                        Integer value = (Integer) pane.getValue();
                        if (value != null) {
                            model.setParam("Reload", choices[value]);
                            reload = value.equals(0);
                        }
                    } else {
                        // "Always" reloads without asking, "Never" does nothing, and any other
                        // stored answer shows the second dialog.
                        if (reloadOption.equals("Always")) {
                            reload = true;
                        } else if (!reloadOption.equals("Never")) {
                            panel.putClientProperty("LastUpdateTime", System.currentTimeMillis());
                            JOptionPane pane = DialogUtils.showMessage(panel.getModel(),
                                    panel, "ReloadChangedFile2", new String[]{name});
                            // This dialog returns the text of the pressed button, so the text is
                            // mapped back to its index through the resource strings
                            // "Dialog.<choice>.text"; for example, the translation of "Always"
                            // gives index 2, which stores "Always" and reloads.
                            String value = (String) pane.getValue();
                            if (value != null) {
                                List<String> translations = CollectionUtils.convert(s -> model.getParent().getRscString("Dialog." + s + ".text"), choices);
                                int index = translations.indexOf(value);
                                model.setParam("Reload", choices[index]);
                                reload = index == 0 || index == 2;
                            }
                        }
                    }
                }
            } else if (panel.getCapabilities().contains(ViewPanel.ViewCapability.ViewDirectory)) {
                // Directory panels reload unless they are terminals or tree panels, and a table
                // panel skips the reload while its search field starts with "*".
                reload = !(panel instanceof Terminal) && !(panel instanceof DirectoryTreePanel);
                if (reload && panel instanceof DirectoryTablePanel) {
                    reload = !((DirectoryTablePanel) panel).getSearchField().getText().startsWith("*");
                }
            }
        }
        if (reload) {
            // File panels get a full RELOAD and directory panels a LAZY_RELOAD.
            boolean viewFile = panel.getCapabilities().contains(ViewPanel.ViewCapability.ViewFile);
            LocationAction reloadAction = new LocationAction(panel.getModel(),
                    viewFile ? LocationAction.LocationType.RELOAD : LocationAction.LocationType.LAZY_RELOAD);
            reloadAction.perform(null);
        }
    }

    /**
     * True only when LastUpdateTime is set and the file's modification time is later than it but
     * less than one second past now; for example, with lastUpdate 1000 and now 2000, a file time
     * of 1500 counts, while 5000 does not because it is not below 3000.
     */
    private static boolean isModifiedSinceUpdate(ViewPanel panel) {
        FileObject file = panel.getModel().getLocation();
        if (file == null) {
            return false;
        }
        try {
            Long lastUpdate = (Long) panel.getClientProperty("LastUpdateTime");
            if (lastUpdate == null) {
                return false;
            }
            long fileUpdate = file.getContent().getLastModifiedTime();
            if (lastUpdate < fileUpdate && fileUpdate < System.currentTimeMillis() + 1000) {
                return true;
            }
        } catch (IOException ex) {
        }
        return false;
    }
}
