// Stand-in (stubs/jediterm): a terminal panel in a scroll pane, reading its process on its own
// thread. It is also its own session.
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class JediTermWidget extends JPanel {

    private final TerminalPanel terminalPanel;
    private TtyConnector ttyConnector;
    private Thread reader;

    public JediTermWidget(DefaultSettingsProvider settings) {
        super(new BorderLayout());
        terminalPanel = new TerminalPanel(settings);
        add(new JScrollPane(terminalPanel), BorderLayout.CENTER);
    }

    public void setTtyConnector(TtyConnector ttyConnector) {
        this.ttyConnector = ttyConnector;
        terminalPanel.setConnector(ttyConnector);
    }

    public TtyConnector getTtyConnector() {
        return ttyConnector;
    }

    /**
     * Call setTtyConnector first, since the thread reads that field. The thread only copies the
     * process's characters into the panel, with no terminal emulation as jediterm has.
     */
    public void start() {
        reader = new Thread(() -> {
            char[] buffer = new char[4096];
            try {
                int read;
                while ((read = ttyConnector.read(buffer, 0, buffer.length)) != -1) {
                    char[] chars = buffer.clone();
                    int length = read;
                    SwingUtilities.invokeLater(() -> terminalPanel.output(chars, length));
                }
            } catch (IOException e) {
                // The process ended
            }
        }, "Terminal reader");
        reader.setDaemon(true);
        reader.start();
    }

    public TerminalPanel getTerminalPanel() {
        return terminalPanel;
    }

    /**
     * Gives the panel itself, where jediterm gives its terminal emulator object.
     */
    public TerminalPanel getTerminal() {
        return terminalPanel;
    }

    public TerminalTextBuffer getTerminalTextBuffer() {
        return terminalPanel.getTerminalTextBuffer();
    }

    public JediTermWidget getCurrentSession() {
        return this;
    }

    public void close() {
        if (ttyConnector != null) {
            ttyConnector.close();
        }
    }

    @Override
    public boolean requestFocusInWindow() {
        return terminalPanel.requestFocusInWindow();
    }
}
