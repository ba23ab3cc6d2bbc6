/*
 * Finds which selected file matches a hex checksum copied to the clipboard, choosing the digest
 * algorithms by the checksum's length. perform accepts clipboard text of at least six hex digits
 * and stores it trimmed on the queue as "Checksum". archiveEntry hashes each file and, on the
 * first match, records "Algorithm" and "FoundFile" on the queue. finish then reports the matching
 * file and algorithm, or that none matched.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * Check which selected file has the checksum in the clipboard
 *
 */
public final class CheckFileAction extends FileAction {

    public CheckFileAction(Model model) {
        super(model, "CheckFile", ActionTarget.SELECTION);
    }

    @Override
    protected boolean perform(ActionEvent e) throws Exception {
        String content = TransferableUtils.getStringClipboardContent();
        // Text that is not six or more hex digits shows the WrongClipboard message and queues
        // nothing.
        if (content != null && content.trim().matches("[a-fA-F0-9]{6,}")) {
            FileQueue fileQueue = new FileQueue();
            fileQueue.setSource(getTargetFile());
            fileQueue.addFiles(true, ActionUtils.getSelectedFiles(getModel()));
            fileQueue.setProperty("Checksum", content.trim());
            return execute(fileQueue);
        } else {
            DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "CheckFile.WrongClipboard");
        }
        return false;
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
        // After a match every later file is skipped, so the first matching file in queue order is
        // the one reported.
        if (queue.getProperty("Algorithm") != null) {
            return false;
        }
        String checksum = (String) queue.getProperty("Checksum");
        try {
            // The whole file is read into memory before any digest is computed.
            byte[] bytes = FileObjectUtils2.readBytes(file);
            String algorithm = "";
            // The checksum length picks which digests are computed: under 12 CRC32, 32 MD5, 40
            // SHA-1, 64 SHA-256 then SHA3-256, 128 SHA-512 then SHA3-512. A CRC32 is compared as
            // a number, so upper case and leading zeros (as other tools write it) match too.
            if (checksum.length() < 12 && Long.parseLong(checksum, 16) == Long.parseLong(FileStatsAction.crc32Hex(bytes), 16)) {
                algorithm = "CRC32/SVF";
            } else if (checksum.length() == 32 && checksum.equalsIgnoreCase(FileStatsAction.hexDigest(bytes, "MD5"))) {
                algorithm = "MD5";
            } else if (checksum.length() == 40 && checksum.equalsIgnoreCase(FileStatsAction.hexDigest(bytes, "SHA-1"))) {
                algorithm = "SHA-1";
            } else if (checksum.length() == 64 && checksum.equalsIgnoreCase(FileStatsAction.hexDigest(bytes, "SHA-256"))) {
                algorithm = "SHA-256";
            } else if (checksum.length() == 128 && checksum.equalsIgnoreCase(FileStatsAction.hexDigest(bytes, "SHA-512"))) {
                algorithm = "SHA-512";
            } else if (checksum.length() == 64 && checksum.equalsIgnoreCase(FileStatsAction.hexDigest(bytes, "SHA3-256"))) {
                algorithm = "SHA3-256";
            } else if (checksum.length() == 128 && checksum.equalsIgnoreCase(FileStatsAction.hexDigest(bytes, "SHA3-512"))) {
                algorithm = "SHA3-512";
            }
            // An unexpected length, or a length with no matching digest, leaves the algorithm
            // empty and the file unmatched.
            if (algorithm.isEmpty()) {
                return false;
            }
            queue.setProperty("Algorithm", algorithm);
            // The FileName, not the FileObject, is stored; finish casts it back to FileName to
            // show its base name.
            queue.setProperty("FoundFile", file.getName());
            return true;
        } catch (NoSuchAlgorithmException e) {
            // A digest the runtime does not provide is logged, and the file counts as unmatched.
            LogManager.logError(e);
        }
        return false;
    }

    @Override
    public void finish(FileQueue queue) {
        String algorithm = (String) queue.getProperty("Algorithm");
        if (algorithm != null) {
            FileName foundFile = (FileName) queue.getProperty("FoundFile");
            DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "CheckFile.Found", foundFile.getBaseName(), algorithm);
        } else {
            DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "CheckFile.NotFound");
        }
    }
}
