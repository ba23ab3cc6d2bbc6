// Stand-in (stubs/jediterm): the terminal text as screen lines (0 to height - 1, the last lines)
// and history lines above them (negative indexes).
package com.jediterm.terminal.model;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public final class TerminalTextBuffer {

    private final Supplier<String> text;
    private final IntSupplier rows;

    public TerminalTextBuffer(Supplier<String> text, IntSupplier rows) {
        this.text = text;
        this.rows = rows;
    }

    private List<String> lines() {
        return Arrays.asList(text.get().split("\n", -1));
    }

    public int getHeight() {
        return Math.min(rows.getAsInt(), lines().size());
    }

    public int getScreenLinesCount() {
        return getHeight();
    }

    public int getHistoryLinesCount() {
        return lines().size() - getHeight();
    }

    public TerminalLine getLine(int index) {
        return new LinesBuffer(lines()).getLine(getHistoryLinesCount() + index);
    }

    /** All the lines, history first. */
    public LinesBuffer getHistoryBuffer() {
        return new LinesBuffer(lines());
    }
}
