package com.quabelix.antcommander.plugins.shells;

import com.quabelix.util.NoObfuscation;

/**
 * Console text area that shells write to. With replace true, the current last line is overwritten.
 */
@NoObfuscation
public interface Terminal {

    /**
     * Return last line if exists from the terminal.
     *
     * @return the last line without line separator
     */
    public String getLastLine();

    /** Add text  into the terminal. */
    public void appendText(String text, boolean replace);

    /** Add text  into the terminal. */
    public void appendText(String text);

    public void clearScreen();
}
