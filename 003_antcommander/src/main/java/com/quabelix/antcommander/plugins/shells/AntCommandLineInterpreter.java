/*
 * Runs a typed command as an Ant build: the command goes into the "command" property of an
 * AntAction built from the panel's model and cmdline.xml, and a ShellBuildListener sends the
 * build's log to the shell panel.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.antcommander.ant.AntAction;

import java.util.Properties;

@Deprecated
public class AntCommandLineInterpreter implements ShellInterpreter {

    private ShellPanel shellPanel;

    public AntCommandLineInterpreter(ShellPanel shellPanel) {
        this.shellPanel = shellPanel;
    }

    @Override
    public boolean execute(String command) {
        Properties params = new Properties();
        params.put("command", command);
        AntAction action = new AntAction(shellPanel.getModel(), "CmdLine", "cmdline.xml", "cmdline", params);
        action.addBuildListener(new ShellBuildListener(shellPanel));
        // The action is triggered with no event, and execute returns true whatever the build's
        // outcome.
        action.actionPerformed(null);
        return true;
    }
}
