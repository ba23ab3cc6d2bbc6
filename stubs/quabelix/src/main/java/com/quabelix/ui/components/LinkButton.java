// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

/** A flat button that looks like a hyperlink. */
public class LinkButton extends JButton {

	public LinkButton(Action action) {
		super(action);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setMargin(new Insets(0, 2, 0, 2));
		setForeground(new Color(0x1a, 0x4d, 0xb3));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/** A link showing {@code text} (the action may be null). */
	public LinkButton(String text, Action action) {
		this(action);
		setText(text);
	}
}
