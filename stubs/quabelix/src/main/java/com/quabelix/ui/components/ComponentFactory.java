// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.model.Model;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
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

	/** A bold title followed by a line across the rest of the width. */
	public static JComponent createSeparator(String title) {
		JPanel separator = new JPanel(new MigLayout("insets 0, fillx", "[][grow, fill]"));
		JLabel label = new JLabel(title);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		separator.add(label);
		separator.add(new JSeparator(), "growx");
		return separator;
	}

	public static JComponent createToolBarSeparator(JToolBar toolBar) {
		JToolBar.Separator separator = new JToolBar.Separator();
		separator.setOrientation(toolBar.getOrientation() == JToolBar.HORIZONTAL ? JSeparator.VERTICAL : JSeparator.HORIZONTAL);
		return separator;
	}

	/** The buttons in one group (only one selected at a time). */
	public static ButtonGroup createButtonGroup(JToggleButton[] buttons) {
		ButtonGroup group = new ButtonGroup();
		for (JToggleButton button : buttons) {
			group.add(button);
		}
		return group;
	}

	/** A button for the first action and a small arrow button listing all of them. */
	public static JComponent createButtonWithDropdown(List<Action> actions) {
		JPanel panel = new JPanel(new MigLayout("insets 0, gap 0"));
		if (actions.isEmpty()) {
			return panel;
		}
		panel.add(createSmallButton(actions.get(0)));
		JButton arrow = new JButton("\u25BE");
		arrow.setMargin(new Insets(1, 1, 1, 1));
		arrow.setFocusable(false);
		arrow.addActionListener(e -> {
			JPopupMenu menu = new JPopupMenu();
			actions.forEach(menu::add);
			menu.show(arrow, 0, arrow.getHeight());
		});
		panel.add(arrow, "growy");
		return panel;
	}

	/** A compact button for the action (only its icon when it has one). */
	public static JButton createSmallButton(Action action) {
		JButton button = new JButton(action);
		button.setMargin(new Insets(1, 2, 1, 2));
		button.setFocusable(false);
		button.setHideActionText(action != null && action.getValue(Action.SMALL_ICON) != null);
		return button;
	}

	/**
	 * A button whose background shows the colour; clicking it opens a colour chooser and passes the
	 * chosen colour to {@code onChange} (may be null). The second flag of the maker's API is not
	 * used by this stand-in.
	 */
	public static JButton createColorChooserButton(Color initial, boolean b, Consumer<Color> onChange) {
		JButton button = new JButton("   ");
		if (initial != null) {
			button.setBackground(initial);
		}
		button.addActionListener(e -> {
			Color chosen = JColorChooser.showDialog(button, "", button.getBackground());
			if (chosen != null) {
				button.setBackground(chosen);
				if (onChange != null) {
					onChange.accept(chosen);
				}
			}
		});
		return button;
	}

	/**
	 * Buttons for the editing actions ("add", "addFolder", "edit", "remove", "up", "down") that
	 * editing put in the component's action map; their words are the resources Table.<name>.text.
	 */
	public static JPanel createManagementButtons(JComponent listOrTable) {
		JPanel buttons = new JPanel(new MigLayout("insets 0"));
		for (String name : new String[] {"add", "addFolder", "edit", "remove", "up", "down"}) {
			Action action = listOrTable.getActionMap().get(name);
			if (action != null) {
				JButton button = new JButton(action);
				String text = Model.FIRST_MODEL == null ? "" : Model.FIRST_MODEL.getRscString("Table." + name + ".text");
				if (!text.isEmpty()) {
					button.setText(text);
				}
				buttons.add(button);
			}
		}
		return buttons;
	}
}
