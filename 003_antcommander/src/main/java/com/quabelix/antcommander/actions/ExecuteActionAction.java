/*
 * Lets the user pick an eligible action from a chooser dialog and then runs it with the same
 * event. The panel the action was invoked from is stored in viewPanel at the start of perform, and
 * both chooser predicates read it, so they must only run after that assignment.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.ActionChooser;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action to choose and execute another action. 
 */
public final class ExecuteActionAction extends DefaultAction {
    
    private ViewPanel viewPanel;
    
    public ExecuteActionAction(Model model) {
        super(model, "ExecuteAction");
    }

    @Override
    protected boolean perform(ActionEvent evt) throws Exception {
        viewPanel = ActionUtils.getActionPanel(this);
        ActionChooser actionChooser = new ActionChooser(getModel());
        actionChooser.setActionActionable(action -> isEnabledForPanel(action));
        // The filter hides actions that have no Category, a one-character name, are not enabled
        // for this panel, or go to a breadcrumb location; the actionable check uses only the panel
        // test.
        actionChooser.setActionFilter(action -> isChooserAction(action));
        actionChooser.initUI();
        boolean dlgShown = WindowUtils.showDialog(this, actionChooser);
        // Execute chosen action
        String actionName = dlgShown ? (String) actionChooser.getSelectedAction().getValue(Action.DEFAULT) : null;
        if (actionName != null) {
            Action action = getModel().getActionContext().getAction(actionName);
            action.actionPerformed(evt);
        }
        return actionName != null;
    }
    
    private boolean isChooserAction(Action action) {
        return action.getValue("Category") != null
                && ((String) action.getValue(Action.NAME)).length() > 1
                && isEnabledForPanel(action)
                && !(action instanceof LocationAction && ((LocationAction) action).getLocationType() == LocationAction.LocationType.GO_TO_BREADCRUMB);
    }

    /**
     * An action restricted through ActionForPanelClass applies only when the current panel is an
     * instance of that class; without it, being enabled is enough.
     */
    private boolean isEnabledForPanel(Action action) {
        if (!action.isEnabled()) {
            return false;
        }
        Class panelClass = (Class) action.getValue("ActionForPanelClass");
        if (panelClass != null) {
            return panelClass.isInstance(viewPanel);
        }
        return true;
    }
    
    @Override
    protected void afterAction(ActionEvent evt, boolean success) {
        if (!success) {
            LogManager.logInfo("Action ExecuteAction cancelled" + ".");
        }
        firePropertyChange("performed", !success, success);
    }
    
}
