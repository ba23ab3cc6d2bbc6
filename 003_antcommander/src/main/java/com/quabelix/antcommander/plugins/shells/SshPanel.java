/*
 * Hosts a JCTerm terminal inside a view panel, connecting at once when the model supplies a
 * user-host parameter; close quits the terminal.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.h;
import com.quabelix.util.NoObfuscationName;
import com.quabelix.util.StringUtils;
import com.jcraft.jcterm.JCTermSwingFrame;

import java.awt.Component;

@NoObfuscationName
public class SshPanel extends ViewPanel {

    /**
     * Key of the model parameter holding the user and host to connect to.
     */
    public static final String USER_HOST = "UserHost";

    private JCTermSwingFrame term;

    public SshPanel(h model) throws PanelCreationException {
        super(model);
    }

    @Override
    public Component initUI() {
        term = new JCTermSwingFrame();
        add(term.getJMenuBar(), "dock north");
        add(term.getContentPane(), "center, push, grow");
        String param;
        // A null or blank value skips connecting, so the terminal starts without a session.
        if (StringUtils.isNotBlank(param = getModel().getParam(USER_HOST))) {
            term.setUserHost(param);
            term.openSession();
        }
        return term.getContentPane();
    }

    public JCTermSwingFrame getTerm() {
        return term;
    }

    @Override
    public void close() {
        // term stays null if initUI never ran, so quitting is skipped then.
        if (term != null) term.quit();
    }
    
}
