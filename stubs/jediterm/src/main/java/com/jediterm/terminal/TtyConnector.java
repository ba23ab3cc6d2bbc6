// Stand-in (stubs/jediterm): the process a terminal talks to.
package com.jediterm.terminal;

import java.io.IOException;

public interface TtyConnector {

    int read(char[] buffer, int offset, int length) throws IOException;

    void write(String text) throws IOException;

    boolean isConnected();

    void close();
}
