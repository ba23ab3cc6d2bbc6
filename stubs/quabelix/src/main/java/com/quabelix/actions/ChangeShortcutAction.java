// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.ActionChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * "ChangeShortcut": the user picks an action and presses its new key combination; the action's
 * accelerator changes at once and is kept in the parameter {@code Shortcut.<id>} (read again when
 * the action is created at the next start).
 */
public class ChangeShortcutAction extends DefaultAction {

	public ChangeShortcutAction(Model model) {
		super(model, "ChangeShortcut");
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		ActionChooser chooser = new ActionChooser(getModel());
		chooser.setActionFilter(action -> action.getValue(DEFAULT) != null);
		chooser.initUI();
		JTextField keyField = new JTextField(20);
		KeyStroke[] chosen = new KeyStroke[1];
		keyField.setEditable(false);
		keyField.setFocusTraversalKeysEnabled(false);
		keyField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent ke) {
				int code = ke.getKeyCode();
				if (code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL && code != KeyEvent.VK_ALT && code != KeyEvent.VK_META) {
					chosen[0] = KeyStroke.getKeyStroke(code, ke.getModifiersEx());
					keyField.setText(chosen[0].toString().replace("pressed ", ""));
				}
				ke.consume();
			}
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.setName("ChangeShortcut");
		panel.add(chooser, BorderLayout.CENTER);
		panel.add(keyField, BorderLayout.SOUTH);
		if (!WindowUtils.showDialog(this, panel) || chosen[0] == null) {
			return false;
		}
		Action action = chooser.getSelectedAction();
		if (action == null) {
			return false;
		}
		action.putValue(ACCELERATOR_KEY, chosen[0]);
		getModel().setParam("Shortcut." + action.getValue(DEFAULT), chosen[0].toString());
		return true;
	}
}
