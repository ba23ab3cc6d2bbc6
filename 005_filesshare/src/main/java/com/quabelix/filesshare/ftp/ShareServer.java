package com.quabelix.filesshare.ftp;

import com.guichaguri.minimalftp.FTPConnection;
import com.guichaguri.minimalftp.FTPServer;
import com.quabelix.filesshare.data.CommandListener;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * FTPServer allowing to receive notification on commands.
 *
 *
 */
public final class ShareServer extends FTPServer {
  /**
   * Holds command listeners, not connections. Every ShareConnection of this server reads this same
   * list.
   */
  private List<CommandListener> connections = new ArrayList<>();
  private boolean passiveModeEnabled = true;

  @Override
  protected final FTPConnection createConnection(final Socket socket) throws IOException {
    // Every connection is a ShareConnection, which is what makes the cast in
    // ShareConnection.process hold.
    return new ShareConnection(this, socket, idleTimeout, bufferSize);
  }

  final boolean isPassiveModeEnabled() {
    return passiveModeEnabled;
  }

  public final void setPassiveModeEnabled(final boolean passiveModeEnabled) {
    this.passiveModeEnabled = passiveModeEnabled;
  }
  
  /**
   * A connection is closed twice (after QUIT and when its thread ends); the listeners hear of it
   * only the first time.
   */
  @Override
  protected final void removeConnection(final FTPConnection connection) throws IOException {
    if (super.connections.contains(connection)) {
      super.removeConnection(connection);
    }
  }

  public final void addCommandListener(final CommandListener commandListener) {
    connections.add(commandListener);
  }
  
  /**
   * Returns the live list, not a copy.
   */
  public final List<CommandListener> getCommandListeners() {
    return connections;
  }
}
