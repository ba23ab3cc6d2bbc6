/*
 * Binary editor panel built on the BinEd CodeArea. initUI creates the area with editable
 * byte-array content, an undo handler and an operation command handler, and binds the editing
 * shortcuts. setNewLocation first closes the previous stream, then loads the new file's bytes,
 * clears undo history and repaints before delegating to super. Any non-directory is accepted, and
 * the only capability offered is ViewFile.
 */
package com.quabelix.antcommander.plugins.editor;

import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.io.LogManager;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.UIUtils;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import javax.swing.Action;
import javax.swing.JComponent;

import org.apache.commons.vfs2.FileObject;
import org.exbin.auxiliary.binary_data.array.ByteArrayEditableData;
import org.exbin.auxiliary.binary_data.EditableBinaryData;
import org.exbin.bined.operation.swing.CodeAreaOperationCommandHandler;
import org.exbin.bined.operation.swing.CodeAreaUndoHandler;
import org.exbin.bined.swing.CodeAreaCommandHandler;
import org.exbin.bined.swing.basic.CodeArea;

public class BinEdPanel extends ViewPanel {

  private CodeArea codeArea;
  private CodeAreaUndoHandler undoHandler;
  private CodeAreaCommandHandler commandHandler;
  /**
   * Stream of the currently shown file; it stays open until the next location change or close.
   */
  private InputStream fileStream;

  public BinEdPanel(LocationModel model) throws PanelCreationException {
    super(model);
  }

  @Override
  public JComponent initUI() throws PanelCreationException {
    codeArea = new CodeArea();
    // The content must be an EditableBinaryData, because setNewLocation casts to that type to load
    // new bytes.
    codeArea.setContentData(new ByteArrayEditableData());
    undoHandler = new CodeAreaUndoHandler(codeArea);
    // Operations run through this handler are recorded in undoHandler, which is what lets Ctrl+Z
    // and Ctrl+Y reverse them.
    commandHandler = new CodeAreaOperationCommandHandler(codeArea, undoHandler);
    codeArea.setCommandHandler(commandHandler);
    codeArea.setPreferredSize(new Dimension(640, 640));
    initActions();
    PanelViewUtils.applyStyle(getModel(), codeArea);
    add(codeArea, "center, push, grow");
    return codeArea;
  }

  private void initActions() {
    // Cut, copy and paste use application actions named "BinaryEditor" plus a suffix, taken from
    // the model's action context. Delete, undo and redo call the code area or the undo handler
    // directly.
    EventUtils.addShortcut(codeArea, KeyEvent.VK_X, UIUtils.CTRL, "cut", getBinEdAction("Cut"));
    EventUtils.addShortcut(codeArea, KeyEvent.VK_C, UIUtils.CTRL, "copy", getBinEdAction("Copy"));
    EventUtils.addShortcut(codeArea, KeyEvent.VK_V, UIUtils.CTRL, "paste", getBinEdAction("Paste"));
    EventUtils.addShortcut(codeArea, KeyEvent.VK_DELETE, 0, "delete", ae -> codeArea.delete());
    EventUtils.addShortcut(codeArea, KeyEvent.VK_Z, UIUtils.CTRL, "undo", ae -> {
      try {
        undoHandler.performUndo();
      } catch (Exception e) {
        LogManager.logError(e);
      }
    });
    EventUtils.addShortcut(codeArea, KeyEvent.VK_Y, UIUtils.CTRL, "redo", ae -> {
      try {
        undoHandler.performRedo();
      } catch (Exception e) {
        LogManager.logError(e);
      }
    });
  }

  private Action getBinEdAction(String suffix) {
    return getModel().getActionContext().getAction("BinaryEditor" + suffix);
  }

  @Override
  public void setNewLocation(FileObject newLocation) {
    // The earlier file's stream and content are closed before the new one is opened.
    closeStream();
    try {
      fileStream = newLocation.getContent().getInputStream();
      ((EditableBinaryData)codeArea.getContentData()).loadFromStream(fileStream);
      // Clearing undo stops edits made to the previous file from being replayed on the new data.
      // notifyDataChanged makes the area pick up the new content before repainting.
      undoHandler.clear();
      codeArea.notifyDataChanged();
      codeArea.repaint();
    } catch (IOException e) {
      LogManager.logError(e);
    }
    // Reached even when loading failed; the failure is only logged.
    super.setNewLocation(newLocation);
  }

  @Override
  public EnumSet<ViewCapability> getCapabilities() {
    return EnumSet.of(ViewCapability.ViewFile);
  }

  @Override
  public boolean accept(FileObject file) {
    if (!FileObjectUtils.isDirectory(file)) {
      return true;
    }
    return false;
  }

  @Override
  public void close() {
    closeStream();
    super.close();
  }

  private void closeStream() {
    try {
      if (fileStream != null) {
        fileStream.close();
        // Closes the content of the location the model holds at call time. Any IOException is
        // swallowed, so closing and location changes always continue.
        getModel().getLocation().getContent().close();
      }
    } catch (IOException e) {
      // Ignore
    }
  }

}
