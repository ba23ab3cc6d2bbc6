/*
 * Sets the last-modified time of several selected files to one shared value, either for the whole
 * selection or per group of files sharing a name without extension. The action is enabled only
 * when the first selected file's file system supports setting that time. perform asks for the
 * reference (most or least recent) and the grouping, and stores both as queue properties. Without
 * grouping it computes the single reference time before executing; with grouping, archiveEntry
 * computes each file's group reference as it goes. Files already at the reference time are not
 * touched.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.components.ParamComponentFactory;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;

/**
 * Change last modification date of files so they are all the same.
 */
public final class SameLastModifiedAction extends FileAction {

    public SameLastModifiedAction(Model model) {
        super(model, "SameLastModified", ActionTarget.SELECTION);
    }

    @Override
    protected boolean updateEnabled(ViewPanel viewPanel) {
        boolean enabled = super.updateEnabled(viewPanel);
        // Only the first selected file's file system is checked; the narrowed result is also
        // applied to the action's enabled state.
        if (enabled && viewPanel.getModel().getSelectedFiles().length > 0) {
            FileObject file = viewPanel.getModel().getSelectedFiles()[0];
            enabled = file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE);
            setEnabled(enabled);
        }
        return enabled;
    }

    protected boolean perform(ActionEvent e) throws Exception {
        if (!checkDirectoryWritable()) {
            return false;
        }
        FileQueue fileQueue = createRequest();
        // At least two files are needed for a common date to mean anything; otherwise a message is
        // shown.
        if (fileQueue.getSelectedFiles().size() < 2) {
            DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "NotMultipleFileSelected", new String[0]);
            return false;
        }
        fileQueue.setTarget(fileQueue.getSource());
        ViewPanel sourcePanel = ActionUtils.getActionPanel(this);
        putValue("SourcePanel", sourcePanel);
        String headerTxt = getModel().getRscString("SameLastModified.Header.text");
        JComboBox dateComponent = ParamComponentFactory.getComboBox(getModel(), "SameLastModified.DateReference", new String[]{"MostRecentDate", "LeastRecentDate"});
        AbstractButton byNameComponent = ParamComponentFactory.getYesNoComponent(getModel(), "SameLastModified.GroupByName");
        boolean approved = DialogUtils.showOkCancelDialog(sourcePanel, getModel().getRscString("SameLastModified.Window.Title"), new Object[]{headerTxt, dateComponent, byNameComponent});
        if (!approved) {
            return false;
        }
        // The dialog choices are read back from the model params named for the dialog components.
        boolean mostRecentDate = "MostRecentDate".equals(getModel().getParam("SameLastModified.DateReference"));
        boolean groupByName = getModel().getBoolParam("SameLastModified.GroupByName");
        fileQueue.setProperty("MostRecentDate", mostRecentDate);
        fileQueue.setProperty("GroupByName", groupByName);
        if (!groupByName) {
            // We only keep one last modified date
            // Find the most recent or less recent date of all files
            long date = mostRecentDate ? 0 : Long.MAX_VALUE;
            for (FileObject file : fileQueue.getSelectedFiles()) {
                long lastModified = file.getContent().getLastModifiedTime();
                // Example with times 100, 300 and 200: most recent ends at 300 and least recent at
                // 100; the starting values 0 and Long.MAX_VALUE give way to the first real time.
                if (mostRecentDate && lastModified > date || !mostRecentDate && lastModified < date) {
                    date = lastModified;
                }
            }
            fileQueue.setProperty("ReferenceLastModified", date);
        }
        // Now set this last modified date
        return execute(fileQueue);
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue fileQueue) throws IOException {
        long referenceLastModified;
        // With grouping, the reference is recomputed for every file by scanning the whole
        // selection again.
        if ((Boolean) fileQueue.getProperty("GroupByName")) {
            referenceLastModified = getLastModifiedByName(fileQueue, file);
        } else {
            referenceLastModified = (Long) fileQueue.getProperty("ReferenceLastModified");
        }
        // Files already at the reference time are skipped and count as unchanged; changed files
        // get their cached state cleared.
        if (referenceLastModified != FileObjectUtils2.getLastModifiedTime(file)) {
            FileObjectUtils2.setLastModifiedTime(file, referenceLastModified);
            FileObjectUtils.clearCaches(file);
            return true;
        } else {
            return false;
        }
    }

    private long getLastModifiedByName(FileQueue fileQueue, FileObject file) throws IOException {
        boolean mostRecentDate = (Boolean) fileQueue.getProperty("MostRecentDate");
        long referenceLastModified;
        // In each group we only keep one last modified date
        // Find the most recent or less recent date of the group
        String referenceName = FileObjectNames.getNameWithoutExtension(file);
        referenceLastModified = (mostRecentDate ? 0 : Long.MAX_VALUE);
        // The group is every selected file whose name without extension equals this one's,
        // including the file itself when it is among them. Example, most recent: a.jpg 100, a.txt
        // 250 and b.jpg 50 give 250 for both a files and 50 for b.jpg, which is left unchanged.
        for (FileObject otherFile : fileQueue.getSelectedFiles()) {
            String name = FileObjectNames.getNameWithoutExtension(otherFile);
            if (name.equals(referenceName)) {
                long lastModified = otherFile.getContent().getLastModifiedTime();
                if (mostRecentDate && lastModified > referenceLastModified
                        || !mostRecentDate && lastModified < referenceLastModified) {
                    referenceLastModified = lastModified;
                }
            }
        }
        return referenceLastModified;
    }

}
