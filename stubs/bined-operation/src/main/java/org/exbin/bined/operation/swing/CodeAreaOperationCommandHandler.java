// Stand-in (stubs/bined-operation) for BinEd's command handler that records each edit in the
// undo handler; the editing itself is bined-swing's default handler.
package org.exbin.bined.operation.swing;

import java.awt.event.KeyEvent;

import org.exbin.bined.swing.basic.CodeArea;
import org.exbin.bined.swing.basic.DefaultCodeAreaCommandHandler;

/**
 * Edits are done by the default handler, with only a copy of the whole data saved before each one;
 * BinEd's own handler instead turns each edit into an undoable command.
 */
public class CodeAreaOperationCommandHandler extends DefaultCodeAreaCommandHandler {

    private final CodeAreaUndoHandler undoHandler;

    public CodeAreaOperationCommandHandler(CodeArea codeArea, CodeAreaUndoHandler undoHandler) {
        super(codeArea);
        this.undoHandler = undoHandler;
    }

    @Override
    public void keyTyped(KeyEvent keyEvent) {
        if (isValidChar(keyEvent.getKeyChar()) && checkEditAllowed()) {
            undoHandler.beforeEdit();
        }
        super.keyTyped(keyEvent);
    }

    @Override
    public void backSpacePressed() {
        recordEdit();
        super.backSpacePressed();
    }

    @Override
    public void deletePressed() {
        recordEdit();
        super.deletePressed();
    }

    @Override
    public void delete() {
        recordEdit();
        super.delete();
    }

    @Override
    public void cut() {
        recordEdit();
        super.cut();
    }

    @Override
    public void paste() {
        recordEdit();
        super.paste();
    }

    @Override
    public void pasteFromCode() {
        recordEdit();
        super.pasteFromCode();
    }

    private void recordEdit() {
        if (checkEditAllowed()) {
            undoHandler.beforeEdit();
        }
    }
}
