package com.quabelix.antcommander.plugins.editor;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.actions.ReplacePanelAction;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.IOUtils;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelector;
import org.exbin.auxiliary.binary_data.EditableBinaryData;
import org.exbin.bined.swing.basic.CodeArea;
import org.jetbrains.java.decompiler.main.decompiler.ConsoleDecompiler;
import org.jetbrains.java.decompiler.main.decompiler.PrintStreamLogger;

/**
 * Action to perform binary editor actions
 */
public final class BinaryEditorAction extends DefaultAction {

    /**
     * The action name is "BinaryEditor" followed by gotoAction, and the panel class ties the
     * action to BinEdPanel panels.
     */
    public BinaryEditorAction(Model model, String gotoAction) {
        super(model, "BinaryEditor" + gotoAction);
        ActionUtils.setPanelClass(this, BinEdPanel.class);
    }

    @Override
    protected boolean perform(ActionEvent ae) throws Exception {
        String command = (String) getValue("Default");
        ViewPanel panel = ActionUtils.getActionPanel(this);
        // Any other panel type offers no CodeArea to work on, so the action reports that it did
        // nothing.
        if (!(panel instanceof BinEdPanel)) {
            return false;
        }
        CodeArea codeArea = (CodeArea) panel.getMainComponent();
        if (command.equals("BinaryEditorCut")) {
            codeArea.cut();
            return true;
        }
        if (command.equals("BinaryEditorCopy")) {
            codeArea.copy();
            return true;
        }
        if (command.equals("BinaryEditorPaste")) {
            // When nothing can be pasted, this branch falls through the remaining checks and the
            // method ends with false.
            if (codeArea.canPaste()) {
                codeArea.paste();
                return true;
            }
        }
        if (command.equals("BinaryEditorSave")) {
            // Writes over the file of the panel's own model, and the LastUpdateTime client
            // property records the save time in milliseconds.
            try (FileContent content = panel.getModel().getFile().getContent();
                    OutputStream os = content.getOutputStream()) {
                EditableBinaryData codeAreaData = (EditableBinaryData) codeArea.getContentData();
                // The size attribute is set from the edited data size before the bytes are
                // streamed out, where the file system keeps attributes (a local file has none).
                if (content.getFile().getFileSystem().hasCapability(Capability.ATTRIBUTES)) {
                    content.setAttribute("Content-Length", codeAreaData.getDataSize());
                }
                codeAreaData.saveToStream(os);
                panel.putClientProperty("LastUpdateTime", System.currentTimeMillis());
            }
            return true;
        }
        if (command.equals("BinaryEditorSaveAs")) {
            File saveFile = JFileChooserUtils.showSaveDialog(getModel(), null, "Binary files", null);
            // A null file returns false without writing anything.
            if (saveFile == null) {
                return false;
            }
            try (FileOutputStream fos = new FileOutputStream(saveFile);) {
                EditableBinaryData codeAreaData = (EditableBinaryData) codeArea.getContentData();
                codeAreaData.saveToStream(fos);
                // After the bytes are written, the panel model is pointed at the new file, so a
                // later BinaryEditorSave writes there.
                panel.getModel().setFile(VfsFileManager.toFileObject(saveFile));
            }
            return true;
        }
        if (command.equals("BinaryEditorDecompile")) {
            FileObject file = ActionUtils.getSelectedFile(getModel());
            boolean isClass = canDecompile(file, panel);
            if (!isClass) {
                return false;
            }
            FileObject fileObject = decompileClass(getModel(), file);
            // A null result means no output file was produced, so the panel is left as it is and
            // false is returned.
            if (fileObject != null) {
                return ReplacePanelAction.replacePanel(getModel(), panel, "RichTextEditor", fileObject);
            }
        }
        return false;
    }

    /**
     * Only the name is tested, not the content; on failure the user sees the NoClassFile message
     * with the base name as its argument.
     */
    public boolean canDecompile(FileObject file, ViewPanel panel) {
        String name = file.getName().getBaseName();
        if (!name.endsWith(".class")) {
            DialogUtils.showMessage(getModel(), panel, "NoClassFile", new String[] {name});
            return false;
        }
        return true;
    }

    public static FileObject decompileClass(final Model model, final FileObject classFile) throws IOException {
        Map<String, Object> options = new HashMap<>();
        PrintStreamLogger logger = new PrintStreamLogger(System.out);
        final File destinationDir = Files.createTempDirectory(IOUtils.getTempDirectory(model).toPath(), "decompile").toFile();
        ConsoleDecompiler decompiler = new ConsoleDecompiler(destinationDir, options, logger,
                ConsoleDecompiler.SaveType.FOLDER) {
                    // Each bytecode request is answered with the bytes read from classFile through
                    // VFS, whatever paths are passed in.
                    @Override
                    public byte[] getBytecode(String externalPath, String internalPath) throws IOException {
                        return FileObjectUtils2.readBytes(classFile);
                    }
                };
        // add the class, and its outer class if it is an inner class
        decompiler.addSource(VfsFileManager.toLocalFile(classFile, true));
        String classBaseName = classFile.getName().getBaseName();
        // Strips the six characters of ".class", so "Outer$Inner.class" gives "Outer$Inner". The
        // text before the first $ then names the sibling "Outer.class", which is added as a second
        // source.
        String className = classBaseName.substring(0, classFile.getName().getBaseName().length() - 6);
        if (className.contains("$")) {
            FileObject outerClass = classFile.getParent().getChild(className.substring(0, className.indexOf("$")) + ".class");
            decompiler.addSource(VfsFileManager.toLocalFile(outerClass, true));
        }
        // decompile
        decompiler.decompileContext();

        destinationDir.deleteOnExit();
        FileObject decompressedDir = VfsFileManager.toFileObject(destinationDir);
        FileSelector selector = FileSelectors.allOf(
                FileSelectors.EXCLUDE_SELF_SELECTOR,
                FileSelectors.FILES_SELECTOR);
        // Lists the decompiled files of the destination folder, excluding the root itself.
        FileObject[] allChildren = decompressedDir.findFiles(selector);
        if (allChildren.length > 0) { // otherwise decompilation failed
            return allChildren[0];
        }
        return null;
    }
}
