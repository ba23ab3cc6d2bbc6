// Stand-in (stubs/jediterm): one line of terminal text.
package com.jediterm.terminal.model;

public final class TerminalLine {

    private final String text;

    TerminalLine(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
