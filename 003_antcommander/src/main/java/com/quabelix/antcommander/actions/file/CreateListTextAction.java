/*
 * Writes a text listing of a directory tree to a .lst file. perform asks for the file name,
 * chooses where the file goes, and queues the current directory mapped to that file. archiveEntry
 * walks the tree and writes one line per entry, joined with '\n', through
 * VfsFileManager.writeString. The first line is the root's display name followed by a separator.
 * The root's files come next, then the root's subfolders in order, each expanded depth-first by
 * collectEntries. formatEntry builds every line after the first as name, size and UTC modification
 * date, separated by tabs.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.browse.cloud.VFSFileChooser;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.listing.ListingFileSystem;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

/**
 * Create a text file with a list of files contained in a directory
 */
public final class CreateListTextAction extends FileAction {

    public CreateListTextAction(Model model) {
        super(model, "CreateListText", ActionTarget.CREATE_FILE);
    }

    protected boolean perform(ActionEvent ae) throws Exception {
        if (checkDirectoryWritable() && !isBookmarkForbidden()) {
            JLabel label = new JLabel(getModel().getRscString("CreateListText.Header.text"));
            AdvancedTextField nameTF = new AdvancedTextField(getModel(), "CreateListText");
            JButton browse = VFSFileChooser.createBrowseButton(getModel(), nameTF, false, "*.lst");
            JPanel panel = new JPanel(new MigLayout("fill, insets 0"));
            panel.add(label, "span, wrap");
            panel.add(nameTF, "pushx, grow");
            panel.add(browse, "wrap");
            boolean ok = DialogUtils.showOkCancelDialog(ActionUtils.getActionPanel(this),
                    getModel().getRscString("CreateListText.Window.Title"), new Object[]{panel});
            // Cancelling gives null, which is handled the same way as a blank name.
            String name = ok ? nameTF.getText() : null;
            if (StringUtils.isBlank(name)) {
                return false;
            }
            // The check ignores case: "report.LST" is kept, "report" becomes "report.lst", and
            // "report.txt" becomes "report.txt.lst".
            if (!name.toLowerCase().endsWith(".lst")) {
                name += ".lst";
            }
            final String fileName = name;
            FileObject source = getTargetFile();
            ViewPanel neighbourPanel = PanelLayout.forModel(getModel()).getNeighbourPanel(ActionUtils.getActionPanel(this));
            // The list goes to the neighbour panel's location; with no neighbour panel it is
            // written into the listed directory itself.
            FileObject target = neighbourPanel == null ? source : neighbourPanel.getModel().getLocation();
            // A name containing a slash or backslash is resolved as a full location; any other
            // name is taken relative to the target directory, so "files" with the neighbour at
            // /tmp gives /tmp/files.lst.
            FileObject listFile = StringUtils.containsAny(fileName, new String[]{"/", "\\"}) ? VfsFileManager.resolveLocation(fileName, getModel()) : target.resolveFile(fileName);
            FileQueue fileQueue = new FileQueue();
            fileQueue.setSource(source);
            fileQueue.setTarget(target);
            fileQueue.addFiles(true, new FileObject[]{source});
            // The lister ignores its argument and always maps the queued directory to the single
            // list file.
            fileQueue.setChildLister(src -> List.of(listFile));
            return execute(fileQueue);
        }
        return false;
    }

    /**
     * Returns the folder's own line first, then its non-folder children, then the full subtree of
     * each subfolder. Within each level, files therefore come before subfolder contents. Called
     * with a non-folder, it returns just that file's line.
     */
    private List<String> collectEntries(FileObject srcFile, FileObject file) throws IOException {
        List<String> listFileItems = new ArrayList<>();
        listFileItems.add(formatEntry(srcFile, file));
        if (file.getType() == FileType.FOLDER) {
            List<FileObject> dirs = new ArrayList<>();
            for (FileObject child : file.findFiles(FileSelectors.CHILDREN_SELECTOR)) {
                if (child.getType() == FileType.FOLDER) {
                    dirs.add(child);
                } else {
                    listFileItems.add(formatEntry(srcFile, child));
                }
            }
            for (FileObject dir : dirs) {
                listFileItems.addAll(collectEntries(srcFile, dir));
            }
        }
        return listFileItems;
    }

    /**
     * Folder lines use the path relative to the listing root, with '/' turned into the platform
     * separator, a trailing separator and size 0. File lines use only the base name, so a file's
     * folder is known only from the nearest preceding folder line. For example, a 12-byte x.txt
     * gives "x.txt", a tab, "12", a tab and the date.
     */
    private static String formatEntry(FileObject srcFile, FileObject file) throws IOException {
        long lastModified =  FileObjectUtils2.getLastModifiedTime(file);
        String formattedDate = ListingFileSystem.DATE_FORMAT.format(Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC));
        if (file.getType() == FileType.FOLDER) {
            return FileObjectNames.getRelativePath(file, srcFile).replace('/', File.separatorChar) + File.separator + "\t0\t" + formattedDate;
        }
        return file.getName().getBaseName() + "\t" + FileObjectUtils.getFileSize(file) + "\t" + formattedDate;
    }

    @Override
    public boolean archiveEntry(FileObject source, FileQueue queue) throws IOException {
        // The root line, unlike every later line, has no size or date columns.
        List<String> entries = new ArrayList<>();
        // Add root dir
        entries.add(FileObjectNames.getDisplayName(source) + File.separator);
        List<FileObject> dirs = new ArrayList<>();
        // Subfolders are set aside so that all of the root's files are listed before any
        // subfolder.
        FileObject[] children = source.findFiles(FileSelectors.CHILDREN_SELECTOR);
        // Collect children
        for (FileObject child : children) {
            if (child.getType() == FileType.FOLDER) {
                dirs.add(child);
            } else {
                entries.add(formatEntry(source, child));
            }
        }
        // Collect folders and sub children
        for (FileObject dir : dirs) {
            entries.addAll(collectEntries(source, dir));
        }
        // The list file is looked up only after the whole tree has been walked; with no mapping,
        // nothing is written and false is returned.
        FileObject targetFile = queue.getFirstMappedChild(source);
        if (targetFile == null) {
            return false;
        }
        // Lines are joined with '\n' on every platform, and there is no trailing newline.
        String list = StringUtils.join(entries, '\n');
        VfsFileManager.writeString(targetFile, list);
        return true;
    }

}
