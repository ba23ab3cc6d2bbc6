/*
 * Action bound to a JBTerminalPanel that carries out one TerminalCommand. Its action name is the
 * command's enum name passed through StringUtils.toCamelCase.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;

public final class TerminalCommandAction extends DefaultAction {
    
    public enum TerminalCommand { CLEAR_SCREEN };

    private final TerminalCommand command;
    
    public TerminalCommandAction(Model model, TerminalCommand command) {
        super(model, StringUtils.toCamelCase(command.name(), true));
        this.command = command;
        ActionUtils.setPanelClass(this, JBTerminalPanel.class);
    }

    @Override
    protected boolean perform(ActionEvent ae) throws Exception {
        JBTerminalPanel panel = (JBTerminalPanel) ActionUtils.getActionPanel(this);
        if (command == TerminalCommand.CLEAR_SCREEN) {
            panel.clearScreen();
        }
        // Always reports success. The only command, CLEAR_SCREEN, simply clears the panel.
        return true;
    }
    
}
