package com.quabelix.filesshare.data;

import java.net.InetAddress;

/**
 * Allows to listen to commands on the FTP server.
 *
 *
 */
public interface CommandListener {
  /**
   * Called once for every command line, before it executes. The username may be null before login,
   * and the address is the client's.
   */
  void commandProcessing(String cmd, String username, InetAddress address);
}
