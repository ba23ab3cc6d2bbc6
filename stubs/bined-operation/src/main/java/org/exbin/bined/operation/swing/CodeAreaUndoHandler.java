// Stand-in (stubs/bined-operation) for BinEd's undo handler: keeps copies of the data taken
// before each edit and puts them back on undo.
package org.exbin.bined.operation.swing;

import java.util.ArrayDeque;
import java.util.Deque;

import org.exbin.auxiliary.binary_data.BinaryData;
import org.exbin.auxiliary.binary_data.EditableBinaryData;
import org.exbin.bined.swing.basic.CodeArea;

public class CodeAreaUndoHandler {

    private static final int MAX_STEPS = 50;
    private final CodeArea codeArea;
    private final Deque<BinaryData> undoSteps = new ArrayDeque<>();
    private final Deque<BinaryData> redoSteps = new ArrayDeque<>();

    public CodeAreaUndoHandler(CodeArea codeArea) {
        this.codeArea = codeArea;
    }

    /** Called before an edit: the current data becomes the next undo step. */
    void beforeEdit() {
        undoSteps.push(codeArea.getContentData().copy());
        if (undoSteps.size() > MAX_STEPS) {
            undoSteps.removeLast();
        }
        redoSteps.clear();
    }

    public void performUndo() {
        if (!undoSteps.isEmpty()) {
            redoSteps.push(codeArea.getContentData().copy());
            restore(undoSteps.pop());
        }
    }

    public void performRedo() {
        if (!redoSteps.isEmpty()) {
            undoSteps.push(codeArea.getContentData().copy());
            restore(redoSteps.pop());
        }
    }

    public void clear() {
        undoSteps.clear();
        redoSteps.clear();
    }

    private void restore(BinaryData data) {
        EditableBinaryData content = (EditableBinaryData) codeArea.getContentData();
        content.clear();
        content.insert(0, data);
        codeArea.notifyDataChanged();
        codeArea.repaint();
    }
}
