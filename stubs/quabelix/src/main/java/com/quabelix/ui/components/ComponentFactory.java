// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import java.awt.Font;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/** Small ready-made components. */
public final class ComponentFactory {

	private ComponentFactory() {
	}

	/** A banner with a bold title above a description. */
	public static JPanel createHeader(String title, String description) {
		JPanel header = new JPanel(new MigLayout("flowy, insets 8"));
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() * 1.3f));
		header.add(titleLabel);
		header.add(new JLabel(description));
		header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")));
		return header;
	}

	/** Buttons for the "add", "edit" and "remove" actions that editing put in the component's action map. */
	public static JPanel createManagementButtons(JComponent listOrTable) {
		JPanel buttons = new JPanel(new MigLayout("insets 0"));
		for (String name : new String[] {"add", "edit", "remove"}) {
			Action action = listOrTable.getActionMap().get(name);
			if (action != null) {
				buttons.add(new JButton(action));
			}
		}
		return buttons;
	}
}
