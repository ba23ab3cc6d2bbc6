/*
 * Editor action that undoes or redoes one step on the active editor panel's UndoManager. The
 * constructor flag chooses which, and it also sets the action id to "Undo" or "Redo".
 */
package com.quabelix.antcommander.plugins.editor;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public final class UndoRedoAction extends DefaultAction {
	private boolean undoMode;

	public UndoRedoAction(Model<?> parent, boolean undo) {
		super(parent, undo ? "Undo" : "Redo");
		this.undoMode = undo;
		ActionUtils.setPanelClass(this, AbstractEditorPanel.class);
	}

	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		AbstractEditorPanel filePanel = (AbstractEditorPanel) ActionUtils.getActionPanel(this);
		UndoManager manager = filePanel.getUndoManager();
		boolean changed = false;

		if (undoMode) {
			changed = undo(manager);
		} else {
			changed = redo(manager);
		}
		return changed;
	}

	/**
	 * Returns false when nothing can be undone or the manager refuses, so perform reports no
	 * change instead of throwing.
	 */
	private static boolean undo(UndoManager manager) {
		try {
			if (!manager.canUndo()) {
				return false;
			}
			manager.undo();
			return true;
		} catch (CannotUndoException ex) {
			return false;
		}
	}

	private static boolean redo(UndoManager manager) {
		try {
			if (!manager.canRedo()) {
				return false;
			}
			manager.redo();
			return true;
		} catch (CannotUndoException ex) {
			return false;
		}
	}
}
