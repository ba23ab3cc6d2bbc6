/*
 * Packs the selected files into one zip, tar.gz or tar.bz2 archive. perform asks for the archive
 * path and format, builds a request with createRequest, and then sets the archive file as the
 * target and the format as a queue property. archiveEntry writes each queued file into a single
 * stream kept in the queue property CompressedOutputStream, which is created when the first entry
 * is written. finish closes that stream and then runs the base clean-up.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.browse.cloud.VFSFileChooser;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;

/**
 * Create a zip file from selected files or a Tar file compress with
 * Gzip or BZip2.
 * Uses Apache compress
 */
public final class PackAction extends FileAction {

    /**
     * DestinationType is non-null, so createRequest opens the directory chooser, and cancelling it
     * cancels the pack; perform then replaces the chosen target with the archive file.
     */
    public PackAction(Model model) {
        super(model, "Pack", ActionTarget.SELECTION);
        putValue("DestinationType", "");
        putValue("ChooseTitle", getText("Title"));
        putValue("ChooseButton", getText("Button"));
    }

    protected final boolean perform(ActionEvent ae) throws Exception {
        AdvancedTextField textField = new AdvancedTextField(getModel(), "PackFile");
        JPanel panel = new JPanel(new MigLayout());
        panel.setName("AskPackFileAndFormat");
        // Edits to the field are mirrored into the panel's PackFile property, which is read after
        // the dialog closes.
        TextComponentUtils.link(textField, s -> panel.putClientProperty("PackFile", s));
        TextComponentUtils.acceptOnEnter(textField, panel);
        JButton button = new JButton("Select...");
        // Kept as the chooser's starting file; the field text is computed by a second call.
        final FileObject defaultFile = getArchiveFile();
        textField.setText(FileObjectNames.getDisplayName(getArchiveFile()));
        button.addActionListener(e -> {
            VFSFileChooser fileChooser = new VFSFileChooser(getModel(), false, defaultFile, "*");
            fileChooser.putClientProperty("Window.RelativeComponent", button);
            boolean ok = WindowUtils.showDialog(getModel(), fileChooser);
            if (ok) {
                textField.setText(FileObjectNames.getDisplayName(fileChooser.getFile()));
            }
        });
        String[] extensions = { "zip", "tar.gz", "tar.bz2" };
        JComboBox comboBox = new JComboBox(extensions);
        // Only a known trailing extension is swapped. Example: "docs.zip" with "tar.gz" selected
        // becomes "docs." plus "tar.gz", giving "docs.tar.gz". A name with no known extension
        // keeps its text, but the format choice is still recorded.
        EventUtils.onSelect(comboBox, selected -> {
            panel.putClientProperty("Compression", selected);
            String text = textField.getText();
            // Just replace the extension in the text if there is one
            for (String extension : extensions) {
                if (text.toLowerCase().endsWith("." + extension)) {
                    textField.setText(text.substring(0, text.length() - extension.length()) + selected);
                    break;
                }
            }
        });
        panel.add(new JLabel(getText("File")));
        panel.add(textField, "growx, push");
        panel.add(button);
        panel.add(comboBox, "wrap");
        boolean ok = WindowUtils.showDialog(this, panel);
        FileQueue request = null;
        if (ok != false) {
            String packFile = (String) panel.getClientProperty("PackFile");
            // A missing or empty name logs a message and leads to a false result, with no request.
            if (packFile != null && !packFile.isEmpty()) {
                FileObject packFileObject = VfsFileManager.resolveLocation(packFile, getModel());
                String compression = (String) panel.getClientProperty("Compression");
                // If the combo box was never changed, zip is used.
                if (compression == null || compression.isEmpty()) {
                    compression = "zip";
                }
                request = createRequest();
                if (request != null) {
                    request.setTarget(packFileObject);
                    request.setProperty("Compression", compression);
                    request.setOperationName("Pack to " + FileObjectNames.getDecodedBaseName(packFileObject));
                }
            } else {
                LogManager.logInfo("No file specified");
            }
        }
        // False when the dialog is cancelled, no file is given, or createRequest returned null.
        return request != null ? execute(request) : false;
    }

    /**
     * Needs at least one selection. A single file report.txt in /x gives /x/report.txt.zip; a
     * single selected folder docs gives docs/docs.zip inside that folder; several files in /x give
     * /x/x.zip.
     */
    private FileObject getArchiveFile() throws IOException {
        FileObject file = getTargetFile();
        String name;
        if (ActionUtils.getSelectedFiles(getModel()).length == 1) {
            name = ActionUtils.getSelectedFiles(getModel())[0].getName().getBaseName();
        } else {
            // Use the parent directory name
            name = ActionUtils.getSelectedFiles(getModel())[0].getParent().getName().getBaseName();
        }
        return file.resolveFile(name + ".zip");
    }

    @Override
    public final boolean archiveEntry(FileObject sourceFile, FileQueue queue) throws IOException {
        // Any value not starting with tar, including the empty default, goes to the zip branch.
        String compression = getOption(queue, "Compression");
        if(compression.startsWith("tar")) {
            TarArchiveOutputStream tarOutputStream = (TarArchiveOutputStream) queue.getProperty("CompressedOutputStream");
            // Created on the first entry and stored on the queue, so later entries append to the
            // same archive.
            if (tarOutputStream == null) {
                FileObject archiveFile = queue.getTarget();
                if (!archiveFile.exists()) {
                    archiveFile.createFile();
                }
                String selectedCompression = getOption(queue, "Compression");
                OutputStream output = archiveFile.getContent().getOutputStream();
                // Only "tar.gz" selects gzip; any other tar value selects bzip2.
                Object gzipOutputStream = selectedCompression.equals("tar.gz") ? new GzipCompressorOutputStream(output)
                        : new BZip2CompressorOutputStream(output);
                tarOutputStream = new TarArchiveOutputStream((OutputStream) gzipOutputStream);
                // Allow longer file names
                tarOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
                // Allow larger than 8Gb files
                tarOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
                queue.setProperty("CompressedOutputStream", tarOutputStream);
            }
            FileContent content = sourceFile.getContent();
            // Entry names are relative to the queue source, and directory entries get a trailing
            // slash that marks them as directories in the archive.
            String entryName = FileObjectNames.getRelativePath(sourceFile, queue.getSource());
            if (FileObjectUtils.isDirectory(sourceFile)) {
                entryName = entryName + "/";
            }
            TarArchiveEntry archiveEntry = new TarArchiveEntry(entryName);
            archiveEntry.setModTime(FileTime.fromMillis(content.getLastModifiedTime()));
            if (!FileObjectUtils.isDirectory(sourceFile)) {
                // The tar header holds the size, so it must be set before putArchiveEntry;
                // closeArchiveEntry fails if the bytes written differ from it.
                archiveEntry.setSize(content.getSize());
            }
            tarOutputStream.putArchiveEntry(archiveEntry);
            if (!FileObjectUtils.isDirectory(sourceFile)) {
                try (InputStream input = content.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n = 0;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while ((n = input.read(buffer)) != -1) {
                        tarOutputStream.write(buffer, 0, n);
                    }
                }
            }
            tarOutputStream.closeArchiveEntry();
        } else {
            writeZipEntry(sourceFile, queue);
        }
        return true;
    }

    /**
     * Same lazy stream set-up and naming as the tar branch; zip entries need no size up front.
     */
    private static void writeZipEntry(FileObject file, FileQueue queue) throws IOException {
        ZipOutputStream zipOutputStream = (ZipOutputStream) queue.getProperty("CompressedOutputStream");
        if (zipOutputStream == null) {
            FileObject archiveFile = queue.getTarget();
            if (!archiveFile.exists()) {
                archiveFile.createFile();
            }
            zipOutputStream = new ZipOutputStream(archiveFile.getContent().getOutputStream());
            queue.setProperty("CompressedOutputStream", zipOutputStream);
        }
        String entryName = FileObjectNames.getRelativePath(file, queue.getSource());
        if (FileObjectUtils.isDirectory(file)) {
            entryName = entryName + "/";
        }
        ZipEntry zipEntry = new ZipEntry(entryName);
        zipEntry.setLastModifiedTime(FileTime.fromMillis(file.getContent().getLastModifiedTime()));
        zipOutputStream.putNextEntry(zipEntry);
        if (!FileObjectUtils.isDirectory(file)) {
            try (InputStream input = file.getContent().getInputStream()) {
                byte[] buffer = new byte[4096];
                int n = 0;
                while ((n = input.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, n);
                }
            }
        }
        zipOutputStream.closeEntry();
    }

    @Override
    public final void finish(FileQueue queue) {
        // Closing writes the archive trailer and closes the target content. Close errors are
        // shown, not thrown, so the base finish still clears caches and refreshes panels.
        OutputStream output = (OutputStream) queue.getProperty("CompressedOutputStream");
        try {
            // The property is null when no entry was ever written, so no stream was opened.
            if (output != null) {
                output.close();
            }
        } catch (IOException ex) {
            LogManager.showError(getModel(), ex);
        }
        super.finish(queue);
    }
}
