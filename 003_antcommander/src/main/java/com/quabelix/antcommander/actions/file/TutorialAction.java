/*
 * Generates a sample folder of files in the temp location and opens it in the active directory
 * table panel. The contents follow a line-based script read from a resource inside the application
 * jar. perform walks the script once, carrying the current file number, the open output stream and
 * the pending modification time across lines. setModifiedTime applies that time after each file is
 * written or copied, or a folder is created.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.util.DateUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.Selectors;

public final class TutorialAction extends DefaultAction {

    public TutorialAction(Model model) {
        super(model, "GenerateTutorial");
    }

    @Override
    protected final boolean perform(ActionEvent ae) throws Exception {
        ViewPanel panel = ActionUtils.getPanelManager(getModel()).getActivePanel();
        if (!(panel instanceof DirectoryTablePanel)) {
            return false;
        }
        FileObject tempDir = VfsFileManager.resolveLocation("<temp>", getModel());
        FileObject folder = tempDir.resolveFile("ant-commander-tutorial");
        folder.createFolder();
        // The panel is switched to the folder before any file is written into it.
        panel.getModel().setCurrentFolder(folder);

        try (InputStream in = VfsFileManager.resolveLocation("<antcommander.jar>com/quabelix/antcommander/resources/tutorial-files.txt",
                getModel()).getContent().getInputStream()) {
            String content = IOUtils.readFully(in);
            List<String> lines = StringUtils.split(content, '\n');
            int fileNumber = 1;
            FileObject currentFile = null;
            OutputStream out = null;
            LocalDateTime modifiedTime = null;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Only a line starting with "$-" is a file header. "\$-" stops that by dropping
                // the backslash, but every "$-" in any line, escaped or not, is still replaced by
                // the current number; for example, with fileNumber 2, "\$-x" is written as "2-x".
                boolean hasNumber = line.startsWith("$-");
                if (line.startsWith("\\$-")) {
                    line = line.substring(1);
                }
                line = line.replace("$-", fileNumber + "-");
                if (hasNumber) {
                    // The previous file is closed and given its time before modifiedTime is
                    // replaced by this header's value; setting the time before closing could let
                    // the later writes change it.
                    if (out != null) {
                        out.close();
                        out = null;
                        setModifiedTime(currentFile, modifiedTime);
                    }
                    if (line.contains("|")) { // Date given after |
                        modifiedTime = DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(StringUtils.stringAfter(line, "|"), LocalDateTime::from);
                        line = StringUtils.stringBefore(line, "|");
                    } else {
                        modifiedTime = null;
                    }
                    currentFile = folder.resolveFile(line);
                    if (line.endsWith("/")) {
                        currentFile.createFolder();
                        setModifiedTime(currentFile, modifiedTime);
                    } else {
                        currentFile.getParent().createFolder();
                        // A file header must be followed by another line, since lines.get(i + 1)
                        // throws otherwise. A "-> path" line copies an existing location, and that
                        // line is then skipped because no stream is open.
                        String nextLine = lines.get(i + 1);
                        if (nextLine.startsWith("-> ")) { // Copy a file
                            String path = lines.get(i + 1).substring(3);
                            FileObject source = VfsFileManager.resolveLocation(path, getModel());
                            currentFile.copyFrom(source, Selectors.SELECT_SELF);
                            setModifiedTime(currentFile, modifiedTime);
                        } else {
                            // Following lines are written to this stream as UTF-8 with a newline
                            // each, until the next header or "$+".
                            out = currentFile.getContent().getOutputStream();
                        }
                    }
                } else if (line.equals("$+")) { // Close previous file
                    if (out != null) {
                        out.close();
                        out = null;
                        setModifiedTime(currentFile, modifiedTime);
                    }
                    fileNumber++;
                } else if (out != null) {
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                    out.write("\n".getBytes());
                }
            }
        }
        ActionUtils.refreshPanels(getModel(), true, false);
        return true;
    }

    /**
     * Does nothing without both a file and a time. A failure to set the time is logged rather than
     * thrown, so generation goes on.
     */
    private static void setModifiedTime(FileObject file, LocalDateTime modifiedTime) throws IOException {
        if (file == null || modifiedTime == null) {
            return;
        }
        try {
            long time = DateUtils.toEpoch(modifiedTime);
            file.getContent().setLastModifiedTime(time);
        } catch (IOException ex) {
            LogManager.logError(ex);
        }
    }
}
