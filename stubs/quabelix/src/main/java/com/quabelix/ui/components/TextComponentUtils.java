// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/** Text component helpers. */
public final class TextComponentUtils {

	private TextComponentUtils() {
	}

	/** Calls {@code onChange} with the whole text after every change. */
	public static void link(JTextComponent c, Consumer<String> onChange) {
		c.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				onChange.accept(c.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onChange.accept(c.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				onChange.accept(c.getText());
			}
		});
	}

	/** Ctrl+Z undoes and Ctrl+Y redoes the edits. */
	public static void addUndoRedoCapability(JTextComponent c) {
		UndoManager undo = new UndoManager();
		c.getDocument().addUndoableEditListener(undo);
		c.registerKeyboardAction(e -> {
			if (undo.canUndo()) {
				undo.undo();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED);
		c.registerKeyboardAction(e -> {
			if (undo.canRedo()) {
				undo.redo();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED);
	}
}
