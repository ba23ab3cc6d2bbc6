// Stand-in (stubs/jediterm): lines kept in order, oldest first.
package com.jediterm.terminal.model;

import java.util.List;

public final class LinesBuffer {

    private final List<String> lines;

    LinesBuffer(List<String> lines) {
        this.lines = lines;
    }

    public int getLineCount() {
        return lines.size();
    }

    public TerminalLine getLine(int index) {
        return new TerminalLine(index >= 0 && index < lines.size() ? lines.get(index) : "");
    }
}
