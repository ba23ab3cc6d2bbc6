// Stand-in (stubs/jediterm): connects a terminal to a pty4j process.
package com.jediterm.pty;

import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class PtyProcessTtyConnector implements TtyConnector {

    private final PtyProcess process;
    private final Charset charset;
    private final Reader reader;

    public PtyProcessTtyConnector(PtyProcess process, Charset charset) {
        this.process = process;
        this.charset = charset;
        this.reader = new InputStreamReader(process.getInputStream(), charset);
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return reader.read(buffer, offset, length);
    }

    @Override
    public void write(String text) throws IOException {
        process.getOutputStream().write(text.getBytes(charset));
        process.getOutputStream().flush();
    }

    @Override
    public boolean isConnected() {
        return process.isAlive();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
