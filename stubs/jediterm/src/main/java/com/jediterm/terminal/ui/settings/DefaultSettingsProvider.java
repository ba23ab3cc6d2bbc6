// Stand-in (stubs/jediterm): terminal settings; subclasses change the default style.
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.Color;
import java.awt.Font;

public class DefaultSettingsProvider {

    public TextStyle getDefaultStyle() {
        return new TextStyle(TerminalColor.awt(Color.BLACK), TerminalColor.awt(Color.WHITE));
    }

    public Font getTerminalFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, 14);
    }
}
