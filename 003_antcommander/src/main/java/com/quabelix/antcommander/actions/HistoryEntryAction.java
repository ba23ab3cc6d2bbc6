/*
 * Loads the history entry at a fixed offset from the current position into the panel the action
 * was invoked from.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.file.FileLoader;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

/** Selects a history entry and puts this entry as current location.
 */
public final class HistoryEntryAction extends DefaultAction {
    
    public HistoryEntryAction(Model model, String name, int offset) {
        super(model, name);
        putValue("Direction", offset);
    }

    @Override
    protected boolean perform(ActionEvent evt) {
        // The offset is kept in the Direction action value; a null URI from the history means
        // there is no entry at that offset, so nothing loads and the action fails.
        int offset = (Integer) getValue("Direction");
        LocationModel model = ActionUtils.getActionPanel(this).getModel();
        String fileUri = model.getHistory().getHistoryValue(offset);
        boolean fileSelected = fileUri != null;
        if (fileSelected) {
            FileLoader loader = new FileLoader(model.getViewPanel(), fileUri);
            // The action reports success as soon as the loader for the panel and URI has been
            // started.
            loader.execute();
        }
        return fileSelected;
    }
    
}
