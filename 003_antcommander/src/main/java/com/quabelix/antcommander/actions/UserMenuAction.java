/*
 * Lets the user edit the UserMenu setting, a tree of action names, in a dialog and save it. Names
 * are turned into Action objects for editing, with the name | becoming a placeholder separator
 * action. On confirmation, the tree is mapped back to names through each action's Action.DEFAULT
 * value, stored as the UserMenu node, and written with saveSettings. A notice then says the menu
 * change needs a restart.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.ActionChooser;
import com.quabelix.ui.components.tree.NodeTree;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public final class UserMenuAction extends DefaultAction {

    public UserMenuAction(Model model) {
        super(model, "UserMenu");
    }

    @Override
    protected boolean perform(ActionEvent e) throws Exception {
        Node<String> userMenuNode = getModel().getParamNode("UserMenu", true);
        Node<Action> editableNode = userMenuNode.transform(s -> findAction(s));
        NodeTree<Action> tree = new NodeTree<>(editableNode, true);
        tree.setName("UserMenuConfiguration");
        ActionChooser actionChooser = new ActionChooser(getModel());
        // Only actions that carry a Category value can be picked for the menu.
        actionChooser.setActionFilter(action -> {
            if (action.getValue("Category") != null) {
                return true;
            }
            return false;
        });
        actionChooser.initUI();
        tree.enableEditing(actionChooser.actionEditor(tree), n -> {});
        // Rows show the action's NAME and SMALL_ICON; the separator row shows | with no icon.
        tree.setCellRenderer((node, label) -> {
            Action action = node;
            label.setText((String) action.getValue(Action.NAME));
            label.setIcon((Icon) action.getValue(Action.SMALL_ICON));
            return label;

        });
        tree.addManagementButtons();
        boolean saved = WindowUtils.showDialog(this, tree);
        if (saved) {
            // Each node is written back as its Action.DEFAULT value. The separator stores | there,
            // so it survives the round trip.
            Node<String> saveNode = tree.getNode().transform(action -> (String) action.getValue(Action.DEFAULT));
            getModel().setParamNode(saveNode, true);
            getModel().saveSettings();
            DialogUtils.showMessage(getModel(), "MenuChangeNeedsRestart");
        }
        return saved;
    }

    private Action findAction(String actionName) {
        if (actionName.equals("|")) {
            Action separator = new AbstractAction("|") { // separator
                @Override
                public void actionPerformed(ActionEvent e) {}
            };
            separator.putValue(Action.DEFAULT, "|");
            return separator;
        }
        // Names other than | are looked up in the model's action context.
        return getModel().getActionContext().getAction(actionName);
    }
}
