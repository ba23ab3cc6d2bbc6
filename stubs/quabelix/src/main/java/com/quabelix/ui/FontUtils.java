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

	public static void makeItalic(JComponent c) {
		c.setFont(c.getFont().deriveFont(c.getFont().getStyle() | Font.ITALIC));
	}

	public static void makeUnderline(JComponent c) {
		c.setFont(c.getFont().deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
	}

	/** Multiplies the font size by {@code factor}. */
	public static void resizeFont(JComponent c, float factor) {
		c.setFont(c.getFont().deriveFont(c.getFont().getSize2D() * factor));
	}
}
