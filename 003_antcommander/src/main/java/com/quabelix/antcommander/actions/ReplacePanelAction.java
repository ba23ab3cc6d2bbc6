/*
 * Replaces the active panel with a panel of another type, or only moves it to a new location when
 * the type stays the same. perform uses an explicit "PanelType" value when one is set; otherwise
 * selectPanelModel derives the target from the mode. applyPanelModel asks resolveFile for the
 * location, then either edits the "Panel" layout node for a standard panel or swaps the content of
 * the panel's frame. refreshSelection defers a file reselection in a DirectoryTablePanel. The
 * static replacePanel reuses applyPanelModel with a given panel and a preset location.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.dialogs.PanelChooser;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.antcommander.plugins.ViewFrame;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.antcommander.plugins.image.ImageProPanel;
import com.quabelix.antcommander.plugins.image.ThumbnailsPanel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileObject;

/**
 * Action to replace the active panel by a new panel according to a model location.
 * Several modes are possible:
 * <li>ASK_REPLACE_PANEL: Open a popup asking for the type of panel to open
 * <li>PREVIEW: Open the type of panel associated with the first selected file
 * <li>ONE_UP: Open a directory table or thumbnails panel with the parent folder
 * <li>PanelType: To create a specific panel
 */
public final class ReplacePanelAction extends DefaultAction {

    public static enum ReplaceMode {
        ASK_REPLACE_PANEL, PREVIEW, ONE_UP;
    }

    /**
     * Set once in the constructor; it decides the action name, how the target model is chosen and
     * how the file is resolved.
     */
    private ReplaceMode mode;

    public ReplacePanelAction(Model model, ReplaceMode mode) {
        super(model, actionName(mode));
        this.mode = mode;
    }

    /**
     * For example, ONE_UP yields "ReplacePanelOneUp", which is passed to the DefaultAction
     * constructor.
     */
    private static String actionName(ReplaceMode mode) {
        switch (mode) {
            case ASK_REPLACE_PANEL:
                return "ReplacePanel";
            case PREVIEW:
                return "ReplacePanelPreview";
            case ONE_UP:
                return "ReplacePanelOneUp";
            default:
                throw new IllegalStateException("Invalid type " + mode);
        }
    }

    @Override
    protected boolean perform(ActionEvent ae) throws Exception {
        // An explicit "PanelType" value takes precedence over the mode, and its model is
        // initialised before use. The mode still matters afterwards in applyPanelModel and
        // resolveFile.
        Object panelType = getValue("PanelType");
        if (panelType != null) {
            LocationModel newPanelModel = new LocationModel(getModel(), (String) panelType);
            newPanelModel.init();
            return applyPanelModel(newPanelModel, null);
        }
        LocationModel newPanelModel = selectPanelModel();
        // null means the user cancelled or there was nothing to open, so nothing is replaced.
        if (newPanelModel == null) {
            return false;
        }
        return applyPanelModel(newPanelModel, null);
    }

    /**
     * Returns null on cancel, on an empty selection, when no viewer is chosen, or after a logged
     * IOException. It also returns null when the chooser is confirmed without a selection, after
     * showing a message.
     */
    private LocationModel selectPanelModel() {
        if (mode == ReplaceMode.ASK_REPLACE_PANEL) {
            PanelChooser p = new PanelChooser(getModel(), true, false, false);
            boolean ok = WindowUtils.showDialog(this, p);
            if (!ok) {
                return null;
            }
            LocationModel model = p.getSelectedModel();
            if (model == null) {
                DialogUtils.showMessage(getModel(), ActionUtils.getActivePanel(this), "NoPanelSelected");
            }
            return model;
        }
        ViewPanel panel = ActionUtils.getActionPanel(this);
        if (mode == ReplaceMode.PREVIEW) {
            FileObject[] selectedFiles = panel.getModel().getSelectedFiles();
            if (selectedFiles.length == 0) {
                return null;
            }
            try {
                String associatedPlugin = FileOpenAction.chooseViewer(getModel(), selectedFiles[0]);
                if (associatedPlugin == null) {
                    return null;
                }
                // When the viewer is the current plugin, the panel's own model is returned.
                // applyPanelModel then sees equal names and only changes the location.
                if (associatedPlugin.equals(panel.getName())) {
                    // Same plugin
                    return panel.getModel();
                }
                return new LocationModel(getModel(), associatedPlugin);
            } catch (IOException e) {
                LogManager.logError(e);
            }
        } else if (mode == ReplaceMode.ONE_UP) {
            // Thumbnails and directory tables keep their own model and only move up one level. An
            // ImageProPanel becomes a Thumbnails panel, and any other panel becomes a
            // DirectoryTable.
            if (panel instanceof ThumbnailsPanel || panel instanceof DirectoryTablePanel) {
                return panel.getModel();
            }
            LocationModel targetModel = new LocationModel(getModel(),
                    panel instanceof ImageProPanel ? "Thumbnails" : "DirectoryTable");
            targetModel.init();
            return targetModel;
        } else {
            throw new IllegalStateException("Invalid type " + mode);
        }
        return null;
    }

    /**
     * Returns false when PREVIEW or ONE_UP resolves no file, or when the type and the location
     * name are both unchanged. The same type with another location only calls resolveLocation on
     * the existing model. A different type builds a layout descriptor from the panel name and the
     * location.
     */
    private boolean applyPanelModel(LocationModel newPanelModel, ViewPanel panel) {
        if (panel == null) {
            panel = ActionUtils.getActivePanel(this);
        }
        LocationModel model = panel.getModel();
        FileObject file = resolveFile(newPanelModel);
        if (file == null && (mode == ReplaceMode.PREVIEW || mode == ReplaceMode.ONE_UP)) {
            return false; // nothing selected in Preview mode
        }
        if (model.getName().equals(newPanelModel.getName()) &&
                (file != null && file.getName().equals(model.getLocation().getName()))) {
            // Same type and same folder
            return false;
        }
        if (model.getName().equals(newPanelModel.getName())) {
            model.resolveLocation(file);
            return true;
        }

        newPanelModel.resolveLocation(file);
        // For example, a DirectoryTable target with a file gives "DirectoryTable Location=<encoded
        // uri>". Without a file the descriptor is "DirectoryTable " with a trailing space.
        String panelDirectory = file == null ? "" : "Location=" + FileObjectNames.getEncodedUri(file);
        // Standard panels are replaced through the layout node; other panels are swapped inside
        // their own frame.
        if (PanelViewUtils.isStandardModel(panel)) { // ViewPanel
            replacePanelElement(panel, newPanelModel, panelDirectory);
        } else {
            JFrame frame = model.getFrame();
            replaceInFrame(newPanelModel, panelDirectory, frame);
        }
        return true;
    }

    /**
     * Resolve the selected or reference file where the panel is going to be set.
     */
    private FileObject resolveFile(LocationModel targetModel) {
        // Selection and location always come from the active panel.
        ViewPanel activePanel = ActionUtils.getActivePanel(this);
        LocationModel model = activePanel.getModel();
        FileObject[] selectedFiles = model.getSelectedFiles();
        // PREVIEW uses only the first selected file, with no fallback and no parent step.
        if (mode == ReplaceMode.PREVIEW) {
            if (selectedFiles.length == 0) {
                return null;
            }
            return selectedFiles[0];
        }
        // From Location of a panel with a directory
        FileObject file = targetModel.getLocation();
        FileObject ref = model.getLocation();
        if (file == null && ref != null && FileObjectUtils.isDirectory(ref)
                && "Directory".equals(targetModel.getParam("LocationType"))) {
            file = ref;
        }
        // From selection
        if (file == null && selectedFiles.length > 0) { // first selected item
            file = selectedFiles[0];
        }
        if (file == null) {
            file = model.getLocation();
        }
        // In ONE_UP the parent is used. Commons VFS returns null for a root, which makes
        // applyPanelModel return false. If getParent throws, the file is kept.
        if (file != null && mode == ReplaceMode.ONE_UP) {
            // Take the parent
            try {
                file = file.getParent();
            } catch (Exception e) {
                // keep the current file
            }
        }
        return file;
    }

    /**
     * Called when the new Panel is to be displayed in the replaced panel, i.e.
     * current panel is a standard panel.
     */
    private void replacePanelElement(ViewPanel panel, LocationModel newPanelModel, String panelDirectory) {
        // The selected file is captured before the layout changes, so that refreshSelection can
        // select it again in the new panel.
        FileObject selectedFile = ActionUtils.getSelectedFile(panel.getModel());
        PanelLayout panelManager = ActionUtils.getPanelManager(getModel());
        panelManager.saveLayout();
        Node topNode = getModel().getParamNode("Panel", true);
        int tabIndex = panelManager.getSelectedIndex2();
        // The entry at the panel's index in the selected tab is replaced by the new descriptor.
        // Storing the node with setParamNode is the only step here that acts on the layout; the
        // panel itself is not touched.
        Node tabNode = ((Node) topNode.getElements().get(tabIndex));
        int selectedIndex = panelManager.indexOf(panel);
        tabNode.replaceElement(newPanelModel.getName() + " " + panelDirectory, selectedIndex);
        getModel().setParamNode(topNode, true);
        refreshSelection(panelManager, selectedFile);
    }

    /**
     * Replace entire frame if new Panel is different, i.e. current panel is a standalone panel/frame.
     * No editing of parameters.
     */
    private void replaceInFrame(LocationModel newPanelModel, String panelDirectory, JFrame frame) {
        try {
            FileObject currentFolder = null;
            PanelLayout panelManager = ActionUtils.getPanelManager(getModel());
            // The panel is created before anything else changes. If createPanel throws, the frame
            // keeps its old content and the error is only logged.
            ViewPanel newPanel = panelManager.createPanel(newPanelModel.getName() + " " + panelDirectory);
            // For a ViewFrame, the old folder is remembered for reselection, and the frame's panel
            // reference is switched to the new panel.
            if (frame instanceof ViewFrame) {
                currentFolder = ((ViewFrame) frame).getViewPanel().getModel().getLocation();
                ((ViewFrame) frame).setViewPanel(newPanel);
            }
            Container contentPane = frame.getContentPane();
            contentPane.invalidate();
            contentPane.removeAll();
            contentPane.add(newPanel);
            contentPane.validate();
            contentPane.addNotify();
            PanelViewUtils.getViewComponent(newPanel).requestFocusInWindow();
            // select the previous location in the new panel
            if (currentFolder != null) {
                refreshSelection(panelManager, currentFolder);
            }
        } catch (PanelCreationException e) {
            LogManager.logError(e);
        }
    }

    // Selects the file in the directory table panel once its location is set
    private static void refreshSelection(PanelLayout panelManager, FileObject file) {
        // Deferred with invokeLater so that the active panel is looked up after the current event
        // finishes. The listener then selects the file each time that panel's Location property
        // changes.
        SwingUtilities.invokeLater(() -> {
            ViewPanel newPanel = panelManager.getActivePanel();
            if (newPanel instanceof DirectoryTablePanel) {
                newPanel.getModel().getChangeListener().addPropertyChangeListener("Location",
                        event -> ((DirectoryTablePanel) newPanel).selectFiles(file,
                                newPanel.getModel().getLocation(), new FileObject[0], ""));
            }
        });
    }

    /**
     * Static method when this action needs to be called without a selection.
     */
    public static boolean replacePanel(Model model, ViewPanel panel, String panelName, FileObject newLocation)
            throws PanelCreationException, IOException {
        // The preset location becomes resolveFile's first choice. ASK_REPLACE_PANEL mode is used
        // so that a missing file does not abort the replacement.
        LocationModel newPanelModel = new LocationModel(model, panelName);
        newPanelModel.setLocation(newLocation);
        ReplacePanelAction action = new ReplacePanelAction(model, ReplaceMode.ASK_REPLACE_PANEL);
        boolean ok = action.applyPanelModel(newPanelModel, panel);
        return ok;
    }
}
