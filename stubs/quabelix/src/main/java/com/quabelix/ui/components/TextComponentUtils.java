// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.ui.UIUtils;
import com.quabelix.ui.WindowUtils;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/** Text component helpers. */
public final class TextComponentUtils {

	private TextComponentUtils() {
	}

	/** Calls {@code onChange} with the whole text after every change. */
	public static void link(JTextComponent c, Consumer<String> onChange) {
		c.getDocument().addDocumentListener(createTextChangeListener(text -> onChange.accept(c.getText())));
	}

	/** A document listener calling {@code onChange} with the document's whole text after every change. */
	public static DocumentListener createTextChangeListener(Consumer<String> onChange) {
		return new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				changed(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed(e);
			}

			private void changed(DocumentEvent e) {
				try {
					onChange.accept(e.getDocument().getText(0, e.getDocument().getLength()));
				} catch (BadLocationException ex) {
					throw new IllegalStateException(ex);
				}
			}
		};
	}

	/** Enter in {@code c} accepts the dialog showing {@code dialogPanel}, unless its form has errors. */
	public static void acceptOnEnter(JTextComponent c, JComponent dialogPanel) {
		c.registerKeyboardAction(e -> {
			Object errors = dialogPanel.getClientProperty("Window.FormErrors");
			if (!(errors instanceof List) || ((List<?>) errors).isEmpty()) {
				WindowUtils.acceptWindow(dialogPanel);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
	}

	/** Ctrl+Z undoes and Ctrl+Y redoes the edits (Cmd on macOS). */
	public static void addUndoRedoCapability(JTextComponent c) {
		UndoManager undo = new UndoManager();
		c.getDocument().addUndoableEditListener(undo);
		c.registerKeyboardAction(e -> {
			if (undo.canUndo()) {
				undo.undo();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_Z, UIUtils.CTRL), JComponent.WHEN_FOCUSED);
		c.registerKeyboardAction(e -> {
			if (undo.canRedo()) {
				undo.redo();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_Y, UIUtils.CTRL), JComponent.WHEN_FOCUSED);
	}

	/** Refuses edits after which the text would not match {@code regexp} (e.g. "[0-9]*"). */
	public static void setRegExp(JTextComponent c, String regexp) {
		((AbstractDocument) c.getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
				replace(fb, offset, 0, string, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				String current = fb.getDocument().getText(0, fb.getDocument().getLength());
				String next = current.substring(0, offset) + (text == null ? "" : text) + current.substring(offset + length);
				if (next.matches(regexp)) {
					super.replace(fb, offset, length, text, attrs);
				}
			}

			@Override
			public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
				replace(fb, offset, length, "", null);
			}
		});
	}

	/**
	 * An editor for AdvancedList.enableEditing that asks for the text in a small dialog; its first
	 * argument is not used; null when cancelled or blank.
	 */
	public static BiFunction<AdvancedList<String>, String, String> createTextEditor(AdvancedList<String> list) {
		return (ignored, old) -> {
			String text = (String) JOptionPane.showInputDialog(list, "", "", JOptionPane.PLAIN_MESSAGE, null, null, old == null ? "" : old);
			return text == null || text.isBlank() ? null : text.trim();
		};
	}
}
