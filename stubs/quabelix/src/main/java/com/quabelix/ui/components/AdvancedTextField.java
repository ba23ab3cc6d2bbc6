// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.model.Model;
import com.quabelix.model.Node;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Text field (15 columns wide unless its layout stretches it) named {@code id}, with the tooltip of the resource {@code TextField.<id>.Tooltip}.
 * Its history (newest first, at most 20 texts) is the tree parameter {@code TextFieldHistory>id}
 * of the application model, so {@code getParam("TextFieldHistory>id>0")} is the last text used.
 */
public class AdvancedTextField extends JTextField {
	private static final int HISTORY_SIZE = 20;
	private final Model model;
	private final String id;
	private boolean regularExpression;

	public AdvancedTextField(Model model, String id) {
		this.model = root(model);
		this.id = id;
		setName(id);
		setColumns(15);
		String tooltip = model.getRscString("TextField." + id + ".Tooltip");
		if (!tooltip.isEmpty()) {
			setToolTipText(tooltip);
		}
		TextComponentUtils.link(this, text -> checkRegularExpression());
	}

	private static Model root(Model model) {
		Model root = model;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	/** Records texts confirmed with Enter, and shows the history with the Down key or the pop-up trigger. */
	public void enableBookmarkAndHistory() {
		addActionListener(e -> addTextToHistory());
		registerKeyboardAction(e -> showHistory(), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showHistory();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showHistory();
				}
			}
		});
	}

	private void showHistory() {
		JPopupMenu menu = new JPopupMenu();
		for (String text : history().getSubElements()) {
			JMenuItem item = new JMenuItem(text);
			item.addActionListener(e -> setText(text));
			menu.add(item);
		}
		if (menu.getComponentCount() > 0) {
			menu.show(this, 0, getHeight());
		}
	}

	private Node<String> history() {
		return model.getParamNode("TextFieldHistory>" + id, true);
	}

	/** Puts the current text (unless blank) first in the history. */
	public void addTextToHistory() {
		String text = getText();
		if (text == null || text.isBlank()) {
			return;
		}
		Node<String> history = new Node<>("TextFieldHistory>" + id);
		history.addElement(text);
		for (String old : history().getSubElements()) {
			if (!old.equals(text) && history.size() < HISTORY_SIZE) {
				history.addElement(old);
			}
		}
		model.setParamNode(history, false);
	}

	/** With {@code b}, an empty field starts with the last text of the history. */
	public void setUseLastValue(boolean b) {
		if (b && getText().isEmpty()) {
			setText(model.getParam("TextFieldHistory>" + id + ">0"));
		}
	}

	/** With {@code b}, a text that is no valid regular expression is shown in red. */
	public void setRegularExpression(boolean b) {
		regularExpression = b;
		checkRegularExpression();
	}

	private void checkRegularExpression() {
		boolean valid = true;
		if (regularExpression) {
			try {
				Pattern.compile(getText());
			} catch (PatternSyntaxException e) {
				valid = false;
			}
		}
		setForeground(valid ? null : Color.RED);
	}

	/** With false, layouts may not make the field wider than its preferred width. */
	public void setResizable(boolean b) {
		setMaximumSize(b ? null : getPreferredSize());
	}
}
