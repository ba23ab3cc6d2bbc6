// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JComponent;

/** In-place font changes. */
public final class FontUtils {

	private FontUtils() {
	}

	public static void makeBold(JComponent c) {
		c.setFont(c.getFont().deriveFont(c.getFont().getStyle() | Font.BOLD));
	}

	public static void makeItalic(JComponent c) {
		c.setFont(c.getFont().deriveFont(c.getFont().getStyle() | Font.ITALIC));
	}

	public static void makePlain(JComponent c) {
		c.setFont(c.getFont().deriveFont(Font.PLAIN));
	}

	public static void makeUnderline(JComponent c) {
		c.setFont(c.getFont().deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
	}

	/** Sets the font size to {@code size} points. */
	public static void makeSize(JComponent c, int size) {
		c.setFont(c.getFont().deriveFont((float) size));
	}

	/** Multiplies the font size by {@code factor}. */
	public static void resizeFont(JComponent c, float factor) {
		c.setFont(c.getFont().deriveFont(c.getFont().getSize2D() * factor));
	}

	/** Makes the font {@code relative} steps (of 2 points) larger, or smaller when negative. */
	public static void setFontSize(JComponent c, int relative) {
		c.setFont(c.getFont().deriveFont(Math.max(6f, c.getFont().getSize2D() + 2 * relative)));
	}
}
