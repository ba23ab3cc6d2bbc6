/*
 * Sends each command to a remote host over the BSD rexec protocol with Apache Commons Net. The
 * host, username and password come from the location URL, which PropertyParser turns into
 * properties in the constructor. The constructor also makes a first connection attempt. Each
 * execute call connects again if needed, calls rexec and disconnects in its finally block. As a
 * result, every later call opens a fresh connection. The command's output stream is not read here,
 * so true only means rexec returned without an IOException.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.store.PropertyParser;
import com.quabelix.io.LogManager;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.net.bsd.RExecClient;

public class RExecInterpreter implements ShellInterpreter {

    /**
     * The client is reused across calls, but it is disconnected after each command.
     */
    private RExecClient client;
    private String userName;
    private String password;
    private String host;

    /**
     * Connects with host and credentials taken from the location URL; a failed connection is
     * only logged and attempted again on execute.
     */
    public RExecInterpreter(LocationModel model) {
        try {
            Properties p = PropertyParser.urlToProperties(model.getLocation().getURL());
            client = new RExecClient();
            host = p.getProperty("host");
            userName = p.getProperty("username");
            password = p.getProperty("password");
            client.connect(host);
        } catch (IOException e) {
            LogManager.logError(e);
        }
    }

    @Override
    public boolean execute(String command) {
        try {
            // After the previous call's disconnect, or after a failed first attempt, the client is
            // not connected, so it reconnects here to the stored host.
            if (!client.isConnected()) {
                client.connect(host);
            }
            client.rexec(userName, password, command);
            return true;
        } catch (IOException e) {
            LogManager.logError(e);
            return false;
        } finally {
            // Disconnecting runs after both success and failure. Errors while disconnecting are
            // only logged and do not change the result.
            disconnect();
        }
    }

    private void disconnect() {
        try {
            client.disconnect();
        } catch (IOException e) {
            LogManager.logError(e);
        }
    }
}
