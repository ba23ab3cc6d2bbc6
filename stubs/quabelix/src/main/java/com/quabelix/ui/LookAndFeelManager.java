// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import java.awt.Color;

import javax.swing.UIManager;

/** Questions about the installed Swing look and feel. */
public final class LookAndFeelManager {

	private LookAndFeelManager() {
	}

	/** True when the panels' background is dark. */
	public static boolean isDarkTheme() {
		Color background = UIManager.getColor("Panel.background");
		return background != null && ColorUtils.isDark(background, 0.5);
	}

	/** True for a FlatLaf look and feel. */
	public static boolean isFlatLnf() {
		return UIManager.getLookAndFeel().getClass().getName().startsWith("com.formdev.flatlaf");
	}

	/** True for a look and feel named after IntelliJ. */
	public static boolean isIntelliJLnF() {
		return UIManager.getLookAndFeel().getName().contains("IntelliJ");
	}

	/** The colour to paint tool bar icons with on a dark theme; null when icons keep their colours. */
	public static Color getRepaintToolBarIconColor() {
		return isDarkTheme() ? UIManager.getColor("Label.foreground") : null;
	}
}
