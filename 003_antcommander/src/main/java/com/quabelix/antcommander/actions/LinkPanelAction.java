package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.vfs2.FileObject;

/** Action to link or unlink a panel so that it follows the file selection of another panel.
 */
public final class LinkPanelAction extends DefaultAction {
    
    /**
     * Chooses between linking and unlinking, and also picks the action name.
     */
    private boolean link;
    private ViewPanel targetPanel;

    /**
     * Creates a link or unlink panel action
     * @param model the model
     * @param link true to link, false to unlink
     */
    public LinkPanelAction(Model model, boolean link) {
        // Passes a null target, so the listener follows the neighbour panel of the selecting
        // panel, looked up on each selection.
        this(model, link, null);
    }

    /**
     * Creates a link or unlink panel action for the target panel
     * @param model the model
     * @param link true to link, false to unlink
     * @param targetPanel the panel following the selection, null for the neighbour panel
     */
    private LinkPanelAction(Model model, boolean link, ViewPanel targetPanel) {
        super(model, link ? "LinkPanel" : "UnlinkPanel");
        this.link = link;
        this.targetPanel = targetPanel;
    }
    
    @Override
    protected boolean perform(ActionEvent evt) throws Exception {
        ViewPanel viewPanel = ActionUtils.getActionPanel(this);
        if (!link) {
            unlinkPanel(viewPanel.getModel());
            return true;
        }
        return linkPanels(viewPanel, targetPanel);
    }
    
    /**
     * Remove current link on selected file
     */
    public static void unlinkPanel(LocationModel sourcePanel) {
        // Clears LinkToPanel and removes every SelectionLinkListener on SelectedFiles, so all
        // links from this panel go whatever their target. Other SelectedFiles listeners stay.
        sourcePanel.setParam("LinkToPanel", null);
        // Remove property change listeners for selected file
        PropertyChangeListener[] listeners = sourcePanel.getChangeListener().getPropertyChangeListeners("SelectedFiles");
        for (PropertyChangeListener listener : listeners) {
            if (listener instanceof SelectionLinkListener) {
                sourcePanel.getChangeListener().removePropertyChangeListener("SelectedFiles", listener);
            }
        }
    }
    
    /**
     * Link selected file into another panel
     */
    public static boolean linkPanels(ViewPanel selectLink, ViewPanel followLink) {
        // Only panels with the SelectFiles capability can be a link source; otherwise a message is
        // shown and false returned. Each call adds one more listener, and unlinkPanel removes them
        // all.
        LocationModel selectModel = selectLink.getModel();
        if (!selectLink.getCapabilities().contains(ViewPanel.ViewCapability.SelectFiles)) {
            DialogUtils.showMessage(selectModel, "CannotSelectLinkPanel", new String[0]);
            return false;
        }
        selectModel.setParam("LinkToPanel", "Selection:Next");
        PropertyChangeListener selectionLink = new SelectionLinkListener(followLink);
        selectModel.getChangeListener().addPropertyChangeListener("SelectedFiles", selectionLink);
        return true;
    }
    
    /**
     * Listener for a selection link
     */
    static final class SelectionLinkListener implements PropertyChangeListener {
        private ViewPanel panel;
        
        public SelectionLinkListener(ViewPanel panel) {
            this.panel = panel;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only the first selected file is followed; a null or empty selection changes nothing.
            FileObject[] selectedFiles = (FileObject[]) evt.getNewValue();
            if (selectedFiles == null || selectedFiles.length == 0) {
                return;
            }
            FileObject selectedFile = selectedFiles[0];
            ViewPanel linkPanel = panel;
            // The neighbour is resolved at event time from the panel that fired the event, so the
            // link follows whichever panel is currently next to it.
            if (panel == null) // neighbour panel
            {
                LocationModel selectModel = (LocationModel) evt.getSource();
                ViewPanel selectPanel = selectModel.getViewPanel();
                PanelLayout panelLayout = PanelLayout.forModel(selectPanel.getModel());
                linkPanel = panelLayout.getNeighbourPanel(selectPanel);
            }
            FileObject linkLocation = linkPanel.getModel().getLocation();
            // The follow panel moves only when it accepts the file and is not already at a
            // location with the same name.
            if (linkPanel.accept(selectedFile)
                    && (linkLocation == null || !selectedFile.getName().equals(linkLocation.getName()))) {
                linkPanel.getModel().resolveLocation(selectedFile);
            }
        }
    }
    
}
