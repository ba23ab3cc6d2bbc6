// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import javax.swing.JFrame;

/** The application's main window. */
public class MainFrame extends JFrame {

	public MainFrame(String title) {
		super(title);
	}
}
