/*
 * Moves a destination panel to the file selected in a source panel, or to the source panel's own
 * location when not exactly one file is selected, using the nearest file the destination accepts.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

import org.apache.commons.vfs2.FileObject;

public final class ChangeLocationAction extends DefaultAction {
    
    public ChangeLocationAction(Model model, ViewPanel sourcePanel, ViewPanel targetPanel, ActionUtils.Direction direction) {
        super(model, "ChangeLocation");
        ActionUtils.setDirectionIcon(this, sourcePanel, targetPanel, direction);
    }

    @Override
    protected boolean perform(ActionEvent evt) throws Exception {
        // Both panels are taken from the DestinationPanel and SourcePanel action values at each
        // call.
        ViewPanel targetPanel = (ViewPanel) getValue("DestinationPanel");
        ViewPanel sourcePanel = (ViewPanel) getValue("SourcePanel");
        FileObject currentDir;
        FileObject[] selectedFiles = sourcePanel.getModel().getSelectedFiles();
        if (selectedFiles.length == 1) {
            currentDir = PanelViewUtils.findAcceptableFile(selectedFiles[0], targetPanel);
        } else {
            currentDir = PanelViewUtils.findAcceptableFile(sourcePanel.getModel().getLocation(), targetPanel);
        }
        // A null result from findAcceptableFile leaves the destination unchanged and reports
        // failure.
        if (currentDir != null) {
            targetPanel.getModel().resolveLocation(currentDir);
        }
        return currentDir != null;
    }

}
