package com.quabelix.filesshare.ftp;

import com.guichaguri.minimalftp.FTPConnection;
import com.quabelix.filesshare.data.CommandListener;

import java.io.IOException;
import java.net.Socket;

/**
 * FTPConnection allowing to receive notification on commands.
 *
 *
 */
public final class ShareConnection extends FTPConnection {
  /**
   * Creates a new FTPConnection
   * 
   * @param server The FTP server
   * @param socket The connection socket
   * @param idleTimeout Socket timeout
   * @param bufferSize Buffer size
   * @throws java.io.IOException If an I/O error occurs
   */
  public ShareConnection(final ShareServer server, final Socket socket, final int idleTimeout, final int bufferSize) throws IOException {
    // Connections are built only by ShareServer.createConnection, so getServer always returns a
    // ShareServer.
    super(server, socket, idleTimeout, bufferSize);
  }

  /* (non-Javadoc)
   * @see com.guichaguri.minimalftp.FTPConnection#process(java.lang.String)
   */
  @Override
  protected final void process(final String cmd) {
    // Every listener sees the raw command line before it runs. The username may be null before
    // login.
    for (CommandListener commandListener : ((ShareServer) getServer()).getCommandListeners()) {
      commandListener.commandProcessing(cmd, getUsername(), getAddress());
    }
    // Without passive mode, the passive commands are refused and clients use active mode (checked
    // here, as the connection reads commands from the moment it is built).
    if (!((ShareServer) getServer()).isPassiveModeEnabled() && cmd.toUpperCase().matches("(PASV|EPSV|LPSV)\\b.*")) {
      sendResponse(502, "Passive mode is disabled");
      return;
    }
    // The command runs only after all listeners have returned.
    super.process(cmd);
  }

}
