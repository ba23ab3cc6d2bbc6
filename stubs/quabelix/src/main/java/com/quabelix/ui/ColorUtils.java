// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import java.awt.Color;

/** Colour helpers; colours are written "#rrggbb" (what Color.decode reads; alpha is not written). */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** The colour of "#RRGGBB", "#RRGGBBAA" or any text Color.decode reads; null when it reads none. */
	public static Color stringToColor(String s) {
		if (s == null || s.isBlank()) {
			return null;
		}
		String text = s.trim();
		try {
			if (text.startsWith("#") && text.length() == 9) {
				long rgba = Long.parseLong(text.substring(1), 16);
				return new Color((int) (rgba >> 24) & 0xff, (int) (rgba >> 16) & 0xff, (int) (rgba >> 8) & 0xff, (int) rgba & 0xff);
			}
			return Color.decode(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String colorToString(Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/** The colour {@code ratio} (0 to 1) of the way from {@code a} to {@code b}. */
	public static Color getInBetween(Color a, Color b, double ratio) {
		double r = Math.max(0, Math.min(1, ratio));
		return new Color(mix(a.getRed(), b.getRed(), r), mix(a.getGreen(), b.getGreen(), r), mix(a.getBlue(), b.getBlue(), r),
				mix(a.getAlpha(), b.getAlpha(), r));
	}

	private static int mix(int from, int to, double ratio) {
		return (int) Math.round(from + (to - from) * ratio);
	}

	/** True when the colour's brightness (0 to 1) is below {@code threshold}. */
	public static boolean isDark(Color c, double threshold) {
		return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255 < threshold;
	}

	/** The colour with the alpha {@code alpha} (0 to 255). */
	public static Color withTransparency(Color c, int alpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
	}
}
