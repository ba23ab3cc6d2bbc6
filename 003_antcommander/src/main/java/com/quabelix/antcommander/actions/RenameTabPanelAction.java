/*
 * Renames the selected tab through an input dialog that starts with the current title, then writes
 * the new title into that tab's node in the "Panel" layout parameter and stores it.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;

public final class RenameTabPanelAction extends DefaultAction {

    public RenameTabPanelAction(Model model) {
        super(model, "RenameTabPanel");
    }

    @Override
    protected boolean perform(ActionEvent ae) throws Exception {
        PanelLayout panelManager = ActionUtils.getPanelManager(getModel());
        // The "RenameTab" input dialog takes its initial text from this parameter.
        getModel().setParam("TextField.RenameTab.Value", panelManager.getSelectedTitle());
        String newTitle = DialogUtils.showInputDialog(getModel(), "RenameTab", newName -> validateName((String) newName));
        // A blank title or an unchanged title returns false without touching the layout.
        if (StringUtils.isBlank(newTitle) || newTitle.equals(panelManager.getSelectedTitle())) {
            return false;
        }
        // Change the title in node
        panelManager.saveLayout();
        // saveLayout runs first, and the tab node is then taken from the stored layout at the
        // selected tab index.
        Node panelNode = getModel().getParamNode("Panel", true);
        int tabIndex = panelManager.getSelectedIndex2();
        Node tabNode = (Node) panelNode.getElements().get(tabIndex);
        tabNode.setName(newTitle);
        getModel().setParamNode(panelNode, true);
        return true;
    }

    /**
     * Returns an empty string when the name is acceptable and a resource message otherwise. For
     * example, with tabs "A" and "B" and "A" selected: "B" gets the Existing message, "A" is
     * accepted, and "  " gets the Blank message.
     */
    private String validateName(String name) {
        PanelLayout panelManager = ActionUtils.getPanelManager(getModel());
        if (panelManager.getTabTitles().contains(name)) {
            if (!name.equals(panelManager.getSelectedTitle())) {
                return getModel().getRscString("RenameTab.Existing.text");
            }
        }
        if (StringUtils.isNotBlank(name)) {
            return ""; // name OK
        }
        return getModel().getRscString("RenameTab.Blank.text");
    }
}
