/*
 * Checked exception thrown by ViewPanel.initUI and the ViewPanel constructor when a panel cannot
 * be built. It adds nothing beyond Exception's message and cause.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.util.NoObfuscation;

@NoObfuscation
public class PanelCreationException extends Exception {

    public PanelCreationException() {
        super();
    }

    public PanelCreationException(final String message) {
        super(message);
    }

    public PanelCreationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
