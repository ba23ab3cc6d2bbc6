// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JProgressBar;

/** A progress bar that also shows a second value (e.g. the estimated progress) as a translucent band. */
public class DoubleProgressBar extends JProgressBar {
	private int secondValue;

	public void setSecondValue(int v) {
		secondValue = v;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int range = getMaximum() - getMinimum();
		if (range > 0 && secondValue > getMinimum()) {
			int width = (int) ((long) (Math.min(secondValue, getMaximum()) - getMinimum()) * getWidth() / range);
			Color c = getForeground();
			g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 70));
			g.fillRect(0, getHeight() - 4, width, 4);
		}
	}
}
