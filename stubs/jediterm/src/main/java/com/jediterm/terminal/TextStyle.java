// Stand-in (stubs/jediterm): foreground and background of the terminal text.
package com.jediterm.terminal;

public class TextStyle {

    private final TerminalColor foreground;
    private final TerminalColor background;

    public TextStyle(TerminalColor foreground, TerminalColor background) {
        this.foreground = foreground;
        this.background = background;
    }

    public TerminalColor getForeground() {
        return foreground;
    }

    public TerminalColor getBackground() {
        return background;
    }
}
