/*
 * Snapshot of one client command, stamped with the local time it was created, the user, the
 * command text and the host address.
 */
package com.quabelix.filesshare.data;

import com.quabelix.util.StringUtils;

import java.net.InetAddress;
import java.time.LocalDateTime;

/**
 * Information about client
 *
 *
 */
public final class ClientInfo {
  private LocalDateTime time;
  private String user;
  private String command;
  private String host;

  /** Build a new info. */
  public static ClientInfo create(String user, String command, InetAddress address) {
    ClientInfo c = new ClientInfo();
    c.time = LocalDateTime.now();
    // StringUtils.defaultString supplies "-" in place of a missing user.
    c.user = StringUtils.defaultString(user, "-");
    c.command = command;

    // Without an address, host stays null.
    if (address != null) {
      c.host = address.getHostAddress();
    }

    return c;
  }
    
  public final LocalDateTime getTime() {
    return time;
  }

  public final String getUser() {
    return user;
  }

  public final String getCommand() {
    return command;
  }

  public final String getHost() {
    return host;
  }
}
