/*
 * Runs cut, copy or paste on the text component of the active editor panel, chosen by whether the
 * "Default" value is "CutText", "CopyText" or "PasteText".
 */
package com.quabelix.antcommander.plugins.editor;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;

/**
 * Action to manage clipboard action in text editors.
 */
public final class ClipboardAction extends DefaultAction {

    private JTextComponent editorPane;

    public ClipboardAction(Model model, String command) {
        super(model, command);
        ActionUtils.setPanelClass(this, AbstractEditorPanel.class);
    }

    @Override
    protected boolean perform(ActionEvent ae) {
        AbstractEditorPanel actionPanel = (AbstractEditorPanel) ActionUtils.getActionPanel(this);
        // The pane is fetched anew on each call, so the field refers to the panel of the latest
        // call.
        editorPane = actionPanel.getEditorPane();
        final boolean cut = getValue("Default").equals("CutText");
        boolean copy = getValue("Default").equals("CopyText");
        boolean paste = getValue("Default").equals("PasteText");
        if (cut) {
            editorPane.cut();
        }
        if (copy) {
            editorPane.copy();
        }
        if (paste) {
            editorPane.paste();
        }
        // Any other command value leaves the editor untouched and reports false.
        return cut || copy || paste;
    }
}
