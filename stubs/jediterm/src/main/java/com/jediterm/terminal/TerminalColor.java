// Stand-in (stubs/jediterm): a terminal colour.
package com.jediterm.terminal;

import java.awt.Color;

public final class TerminalColor {

    private final Color color;

    private TerminalColor(Color color) {
        this.color = color;
    }

    public static TerminalColor awt(Color color) {
        return new TerminalColor(color);
    }

    public Color toAwtColor() {
        return color;
    }
}
