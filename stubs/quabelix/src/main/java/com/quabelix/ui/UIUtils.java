// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/** Platform constants and small component helpers. */
public final class UIUtils {
	private static final String OS = System.getProperty("os.name").toLowerCase();
	public static final boolean IS_WINDOWS = OS.startsWith("windows");
	public static final boolean IS_LINUX = OS.startsWith("linux");

	private UIUtils() {
	}

	public static void setRaisedLoweredBorder(JComponent c) {
		c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createLoweredBevelBorder()));
	}
}
