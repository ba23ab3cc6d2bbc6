/*
 * Closes the active panel, or with tabPanel every panel of the selected tab, and removes the
 * matching entry from the "Panel" layout parameter node. A panel that sits alone in a ViewFrame is
 * handled by closing that window, and the layout node is not changed. Otherwise saveLayout runs
 * before the node is read. The node is then edited by tab index and panel index and stored back
 * with setParamNode.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewFrame;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.WindowUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public final class RemovePanelAction extends DefaultAction {

    public RemovePanelAction(Model model, boolean tabPanel) {
        super(model, tabPanel ? "RemoveTabPanel" : "RemovePanel");
        // Marks the tab variant; perform reads this flag with isTrue("TabPanel").
        if (tabPanel) {
            putValue("TabPanel", "true");
        }
    }

    @Override
    protected boolean perform(ActionEvent ae) throws Exception {
        ViewPanel panel = ActionUtils.getActivePanel(this);
        Window frame = SwingUtilities.windowForComponent(panel);
        boolean standaloneView = frame instanceof ViewFrame;
        if (standaloneView) { // case of standalone View directly closed
            WindowUtils.closeWindow(frame);
            return true;
        }
        PanelLayout panelManager = ActionUtils.getPanelManager(getModel());
        // The node is read only after saveLayout, and the tab and panel indices used below rely on
        // that node.
        panelManager.saveLayout();
        Node panelNode = getModel().getParamNode("Panel", true);
        boolean removeTab = isTrue("TabPanel");
        int tabIndex = panelManager.getSelectedIndex2();
        int panelsCount = panelManager.getPanelCount();
        // Removing the only panel of the only tab is refused. The exception ends the action before
        // any panel is closed or the node is stored.
        boolean lastPanel = tabIndex == 0 && panelNode.getElements().size() == 1 && panelsCount == 1;
        // For example, with the first tab selected, a node holding one tab and that tab holding
        // one panel, this throws. A second tab, or any other selected tab, lets the removal
        // proceed.
        if (lastPanel) {
            throw new Exception("You are not allowed to remove the last panel");
        }
        if (removeTab) {
            // Close all panels of the tab
            for (int i = 0; i < panelsCount; i++) {
                panelManager.getPanelInTab(i).close();
            }
        } else {
            panel.close();
        }

        // Removes one panel entry only when the tab keeps other panels. Removing a tab, or the
        // last panel of a tab, drops the whole tab entry. For example, with three panels, removing
        // the panel at index 1 deletes element 1 of that tab node.
        if (!removeTab && panelsCount != 1) {
            Node tabNode = (Node) panelNode.getElements().get(tabIndex);
            int selectedIndex = panelManager.indexOf(panel);
            tabNode.getElements().remove(selectedIndex);
        } else {
            // Remove the whole tab
            panelNode.getElements().remove(tabIndex);
        }
        getModel().setParamNode(panelNode, true);
        return true;
    }
}
