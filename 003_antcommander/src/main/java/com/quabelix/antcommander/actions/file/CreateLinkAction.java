/*
 * Lets the user create a symbolic or hard link and then creates it with java.nio Files. perform
 * shows a dialog asking for the link name and the existing file to link to. The link-to field is
 * filled in from ActionUtils.getTargetFile, and a browse button can replace it. Once both values
 * pass the checks, perform queues the link-to file and maps it to the link path inside the current
 * directory. archiveEntry reads that mapping back: the queued file is what the link points to, and
 * its first mapped child is the path the link is created at.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jiconfont.icons.font_awesome.FontAwesome5;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * Create symbolic or hard link file
 */
public final class CreateLinkAction extends FileAction {

    /**
     * Fixed at construction; it picks the action name "CreateHardLink" over "CreateLink" and makes
     * archiveEntry call Files.createLink instead of Files.createSymbolicLink.
     */
    private boolean hard;

    public CreateLinkAction(Model model, boolean hard) {
        super(model, hard ? "CreateHardLink" : "CreateLink", ActionTarget.CREATE_FILE);
        this.hard = hard;
    }

    protected boolean perform(ActionEvent ae) throws Exception {
        // When the directory is not writable or the bookmark check forbids the action, no dialog
        // is shown and the method falls through to return false.
        if (checkDirectoryWritable() && !isBookmarkForbidden()) {
            // Stays null unless the dialog is confirmed with a non-blank name and an existing
            // link-to path, so cancel and both error messages all end at the final return false.
            FileQueue fileQueue = null;
            JPanel panel = new JPanel(new MigLayout());
            panel.setName("CreateLink");
            FileObject source = getTargetFile();
            String link = FileObjectNames.getDisplayName(source);
            FileObject target = ActionUtils.getTargetFile(this);
            String targetName = FileObjectNames.getDisplayName(target);
            JLabel namelabel = new JLabel(String.format(getModel().getRscString(panel, "CreateLink"), link));
            JLabel label = new JLabel(getModel().getRscString(panel, "LinkName"));
            AdvancedTextField name = new AdvancedTextField(getModel(), "LinkName");
            JLabel targetlabel = new JLabel(getModel().getRscString(panel, "LinkTo"));
            AdvancedTextField location = new AdvancedTextField(getModel(), "LinkTo");
            location.setText(targetName);
            JButton browse = IconFontSwing.buildButton(FontAwesome5.FOLDER_OPEN);
            browse.addActionListener(ev -> {
                // The chooser starts at whatever the field holds; a cancelled chooser returns null
                // and leaves the field unchanged.
                File f = JFileChooserUtils.showOpenDialog(getModel(), null, "All files", new File(location.getText()));
                if (f != null) {
                    location.setText(f.getAbsolutePath());
                }
            });
            panel.add(namelabel, "span, wrap");
            panel.add(label);
            panel.add(name, "growx, pushx, wrap");
            panel.add(targetlabel);
            panel.add(location, "growx, pushx, split 2");
            panel.add(browse, "wrap");
            if (WindowUtils.showDialog(this, panel)) {
                // The name is checked first, so a blank name reports only NoLinkName even when the
                // link-to path is also invalid.
                if (name.getText().isBlank()) {
                    DialogUtils.showMessage(getModel(), "NoLinkName", new String[0]);
                } else {
                    File f = new File(location.getText());
                    // The link-to text is read as a local java.io.File path, and it must exist
                    // because it is turned into the FileObject that gets queued.
                    if (!location.getText().isBlank() && f.exists()) {
                        fileQueue = new FileQueue();
                        FileObject linkToFile = VfsFileManager.toFileObject(f);
                        // The queue runs from the link-to file's parent into the current
                        // directory, which is where the link will be created.
                        fileQueue.setSource(linkToFile.getParent());
                        fileQueue.setTarget(source);
                        fileQueue.addFiles(true, new FileObject[]{linkToFile});
                        // The lister ignores its argument and returns the single link path,
                        // reading the name field when it runs; for example, the name "notes" in
                        // /home/u maps to /home/u/notes.
                        fileQueue.setChildLister(src -> List.of(source.resolveFile(name.getText())));
                    } else {
                        DialogUtils.showMessage(getModel(), "NoLinkTo", new String[0]);
                    }
                }
            }
            if (fileQueue != null) {
                return execute(fileQueue);
            }
        }
        return false;
    }

    @Override
    public boolean archiveEntry(FileObject source, FileQueue queue) throws IOException {
        // The queued file is the existing file the link will point to.
        Path linkTo = source.getPath();
        Path link = queue.getFirstMappedChild(source).getPath();
        // A link name that is the target itself is refused, so the target is never removed.
        if (link.toAbsolutePath().normalize().equals(linkTo.toAbsolutePath().normalize())) {
            throw new FileAlreadyExistsException(link.toString());
        }
        // Any other existing file at the link name is removed first, because the Files link
        // methods throw when the link path already exists.
        Files.deleteIfExists(link);
        if (hard) {
            Files.createLink(link, linkTo);
        } else {
            Files.createSymbolicLink(link, linkTo);
        }
        // Failures from deleting or linking propagate as IOException, so false is never returned
        // here.
        return true;
    }

}
