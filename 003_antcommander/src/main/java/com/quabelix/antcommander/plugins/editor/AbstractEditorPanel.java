/*
 * Base class for text editor panels: a subclass assigns the JTextComponent `editor` and must do so
 * before initListeners or setNewLocation run, since both dereference it. initListeners sets
 * read-only mode or the undo/redo shortcuts, adds the find shortcuts and registers the caret and
 * TEXT_CHANGED listeners. setNewLocation re-attaches the document and undo listeners, and any edit
 * then sets the model's TEXT_CHANGED param to "true". That flag drives the "Edited" status text
 * and the save prompt in closeTextFile. Building the caret status both formats line:column and
 * records the caret offset per file name in the shared static CARET_POSITIONS map.
 */
package com.quabelix.antcommander.plugins.editor;

import com.quabelix.antcommander.file.FileFormat;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.io.LogManager;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * Abstract class for text edition
 */
public abstract class AbstractEditorPanel extends ViewPanel {

    public static final String TEXT_CHANGED = "TextChanged";
    public static final String READ_ONLY = "ReadOnly";

    /**
     * Shared by every editor panel and keyed by file name; it is written each time the caret
     * status text is computed.
     */
    static final Map<FileName, Integer> CARET_POSITIONS = new ConcurrentHashMap<>();

    protected JTextComponent editor;
    private UndoManager undo = new UndoManager();
    /**
     * Sends every undoable edit of the attached document to `undo`, which the Undo/Redo shortcuts
     * act on.
     */
    private UndoableEditListener undoListener = evt -> undo.addEdit(evt.getEdit());
    protected DocumentListener textChangeListener = TextComponentUtils.createTextChangeListener(this::documentChanged);

    protected Exception openingError;

    public AbstractEditorPanel(LocationModel model) throws PanelCreationException {
        super(model);
    }

    protected void initListeners() {
        try {
            // Read-only panels get no Undo/Redo shortcuts. A failure here is only logged, so the
            // caret and property listeners below are still registered.
            if (getModel().getBoolParam(READ_ONLY)) {
                editor.setEditable(false);
            } else {
                addUndoManager();
            }
            editor.setDragEnabled(true);
            addFindNext();
        } catch (Exception e) {
            LogManager.logError(e);
        }
        editor.addCaretListener(cce -> {
            // Skips the status refresh while the panel has no location, because the status
            // suppliers read the location.
            if (getModel().getLocation() != null) {
                statusBar.refreshContent();
            }
        });
        getModel().getChangeListener().addPropertyChangeListener(TEXT_CHANGED, pce -> {
            // Fires when TEXT_CHANGED is reset to null or "false", and stamps the panel with the
            // time of that reset.
            if (pce.getNewValue() == null || "false".equals(pce.getNewValue())) {
                this.putClientProperty("LastUpdateTime", System.currentTimeMillis());
            }
        });
    }

    @Override
    public void setNewLocation(FileObject newLocation) {
        getModel().setParam(TEXT_CHANGED, null);
        // Removing each listener before adding it keeps repeated location changes from registering
        // it twice. Undo history from the previous file is discarded.
        editor.getDocument().removeDocumentListener(textChangeListener);
        editor.getDocument().addDocumentListener(textChangeListener);
        undo.discardAllEdits();
        editor.getDocument().removeUndoableEditListener(undoListener);
        editor.getDocument().addUndoableEditListener(undoListener);
        super.setNewLocation(newLocation);
    }

    /**
     * Gets the text component of this editor
     *
     * @return the text component of this editor
     */
    public JTextComponent getEditorPane() {
        return editor;
    }

    /**
     * Gets the current undo manager
     *
     * @return The undo manager of this editor
     */
    public UndoManager getUndoManager() {
        return undo;
    }

    /**
     * The new text is ignored; any change just marks the model as edited.
     */
    private void documentChanged(String newText) {
        getModel().setParam(TEXT_CHANGED, "true");
    }

    @Override
    public boolean accept(FileObject file) {
        if (FileObjectUtils.isDirectory(file)) {
            return false;
        }
        FileFormat format;
        // Binary formats are refused, but a file with no registered format is still accepted as
        // text.
        if ((format = FileFormatRegistry.getInstance().getFormat(file)) != null && format.getBinary()) {
            return false;
        }
        return true;
    }

    @Override
    protected List<Supplier<String>> getStatusBarInfosSuppliers() {
        Supplier<String> infoSupplier = () -> FileObjectUtils.formatSize(getModel().getLocation());
        // Later checks overwrite earlier ones, so the priority is Error, then Read-only, then
        // Edited, then "-". Pro apps append " | " and the branch name when that name is non-empty.
        Supplier<String> statusSupplier = () -> {
            String status = "-";
            if (getModel().getBoolParam(TEXT_CHANGED)) {
                status = "Edited";
            }
            if (FileObjectUtils.isReadOnly(getModel().getLocation())) {
                status = "Read-only";
            }
            if (openingError != null) {
                status = "Error";
            }
            String branchName;
            if (getModel().getApp().isPro() && !(branchName = FileObjectUtils.getBranchName(getModel().getLocation())).isEmpty()) {
                status = status + " | " + branchName;
            }
            return status;
        };
        Supplier<String> caretSupplier = () -> getCaretPosition();
        // Copied into an ArrayList because List.of returns an immutable list, and callers may need
        // to change it.
        return new ArrayList<>(List.of(infoSupplier, statusSupplier, caretSupplier));
    }

    @Override
    public EnumSet<ViewCapability> getCapabilities() {
        if (getModel().getBoolParam(READ_ONLY)) {
            return EnumSet.of(ViewCapability.ViewFile);
        }
        // CopyText is offered only when the panel is editable, because copyText inserts into the
        // document.
        return EnumSet.of(ViewCapability.ViewFile, ViewCapability.CopyText);
    }

    @Override
    public void copyText(String text) {
        try {
            editor.getDocument().insertString(editor.getCaretPosition(), text, null);
        } catch (BadLocationException e) {
            LogManager.logError(e);
        }
    }

    @Override
    public void close() {
        closeTextFile();
        super.close();
    }

    protected void closeTextFile() {
        boolean textChanged = getModel().getBoolParam(TEXT_CHANGED);
        if (textChanged) {
            String s = FileObjectNames.getDecodedBaseName(getModel().getLocation());
            JOptionPane pane = DialogUtils.showMessage(getModel(), this, "SaveCurrentFile", s);
            // Only the OK option saves, by running SaveTextAction directly with a null event. Any
            // other answer closes without saving.
            if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
                SaveTextAction saveAction = new SaveTextAction(getModel(), "SaveText");
                saveAction.actionPerformed(null);
            }
        }
        // After this the document listener is detached, so later changes no longer mark the model
        // as edited.
        editor.getDocument().removeDocumentListener(textChangeListener);
    }

    /**
     * Adds the Find Next and Find Previous shortcuts to the editor
     */
    public void addFindNext() {
        EventUtils.addShortcut(getModel(), editor, "EditorFindNext");
        EventUtils.addShortcut(getModel(), editor, "EditorFindPrevious");
    }

    /**
     * Adds the Undo and Redo shortcuts to the editor
     */
    public void addUndoManager() {
        EventUtils.addShortcut(getModel(), editor, "Undo");
        EventUtils.addShortcut(getModel(), editor, "Redo");
    }

    /**
     * The line is the number of '\n' before the caret plus one. The column is the length of
     * stringAfterLast's result on that prefix plus one. Example: with caret offset 4 in "ab\ncd",
     * the prefix is "ab\nc", which has one newline, so the line is 2.
     */
    private String getCaretPosition() {
        int caretPosition = editor.getCaretPosition();
        try {
            // The offset is stored before the text is read, so it is recorded even when getText
            // fails.
            CARET_POSITIONS.put(getModel().getLocation().getName(), caretPosition);
            String text = editor.getText(0, caretPosition);
            return (int) text.chars().filter(car -> {
                if (car == '\n') {
                    return true;
                }
                return false;
            }).count() + 1
                    + ":"
                    + (StringUtils.stringAfterLast(text, "\n", true).length() + 1);
        } catch (BadLocationException e) {
            return "";
        }
    }

}
