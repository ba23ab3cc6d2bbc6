// Stand-in (stubs/jediterm): the text of a terminal. Output of the process is appended with its
// escape sequences removed ("clear" empties the panel); keys typed go to the process.
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JTextArea;

/**
 * A read-only text area that only appends the output, unlike jediterm's panel, which draws a
 * character grid kept by its emulator; cursor moves and colours sent by the process have no
 * effect.
 */
public class TerminalPanel extends JTextArea {

    private final DefaultSettingsProvider settings;
    private final TerminalTextBuffer textBuffer;
    private TtyConnector connector;
    private int escape; // 0 none, 1 after ESC, 2 in a CSI sequence, 3 in an OSC sequence
    private final StringBuilder sequence = new StringBuilder();

    TerminalPanel(DefaultSettingsProvider settings) {
        this.settings = settings;
        this.textBuffer = new TerminalTextBuffer(this::getText, () -> Math.max(24, getVisibleRect().height / Math.max(1, getRowHeight())));
        setEditable(false);
        setFont(settings.getTerminalFont());
        applyStyle();
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (c == '\n') {
                    send("\r");
                } else if (c == '\b') {
                    send("\u007f");
                } else if (c != KeyEvent.CHAR_UNDEFINED) {
                    send(String.valueOf(c));
                }
                e.consume();
            }

            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_UP -> send("\u001b[A");
                    case KeyEvent.VK_DOWN -> send("\u001b[B");
                    case KeyEvent.VK_RIGHT -> send("\u001b[C");
                    case KeyEvent.VK_LEFT -> send("\u001b[D");
                    default -> {
                        return;
                    }
                }
                e.consume();
            }
        });
    }

    void setConnector(TtyConnector connector) {
        this.connector = connector;
    }

    private void applyStyle() {
        TextStyle style = settings.getDefaultStyle();
        setForeground(style.getForeground().toAwtColor());
        setBackground(style.getBackground().toAwtColor());
        setCaretColor(getForeground());
    }

    private void send(String text) {
        getTerminalOutputStream().sendString(text, true);
    }

    public TerminalOutputStream getTerminalOutputStream() {
        return (text, userInput) -> {
            try {
                if (connector != null) {
                    connector.write(text);
                }
            } catch (IOException e) {
                append("\n" + e.getMessage() + "\n");
            }
        };
    }

    public void addCustomKeyListener(KeyListener listener) {
        addKeyListener(listener);
    }

    public void removeCustomKeyListener(KeyListener listener) {
        removeKeyListener(listener);
    }

    public TerminalTextBuffer getTerminalTextBuffer() {
        return textBuffer;
    }

    public void clearScreen() {
        setText("");
    }

    /** The line of the cursor on the screen, from 1: the output ends there. */
    public int getCursorY() {
        // This is the number of screen lines, since the output is taken to end on the last line;
        // in jediterm the cursor can sit on any row.
        return textBuffer.getHeight();
    }

    /** Appends process output; called on the event thread. */
    void output(char[] chars, int length) {
        applyStyle();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (escape == 1) {
                escape = c == '[' ? 2 : c == ']' ? 3 : 0;
                sequence.setLength(0);
            } else if (escape == 2) {
                sequence.append(c);
                if (c >= '@' && c <= '~') {
                    escape = 0;
                    // ESC [ 2 J is the only sequence acted on: it empties the panel and the text
                    // gathered so far in this call; every other sequence is dropped.
                    if (sequence.toString().equals("2J")) {
                        setText("");
                        text.setLength(0);
                    }
                }
            } else if (escape == 3) {
                if (c == 7 || c == '\\') {
                    escape = 0;
                }
            } else if (c == 27) {
                escape = 1;
            } else if (c == '\b') {
                if (text.length() > 0) {
                    text.setLength(text.length() - 1);
                } else if (getDocument().getLength() > 0) {
                    replaceRange("", getDocument().getLength() - 1, getDocument().getLength());
                }
            } else if (c == '\n' || (c >= ' ' && c != 127) || c == '\t') {
                text.append(c);
            }
        }
        append(text.toString());
        setCaretPosition(getDocument().getLength());
    }

    /** Sends text to the process. */
    public interface TerminalOutputStream {
        void sendString(String text, boolean userInput);
    }
}
