/*
 * Re-points the listing file system of the current panel to a new root chosen by the user, after a
 * rough check that the two trees look alike.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.browse.cloud.VFSFileChooser;
import com.quabelix.antcommander.file.listing.ListingFileSystem;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * Action to configure a LST system to match with another file system contents.
 */
public final class MatchLstRootAction extends DefaultAction {
    
    public MatchLstRootAction(Model model) {
        super(model, "MatchLstRoot");
    }

    @Override
    protected boolean perform(ActionEvent evt) throws Exception {
        ViewPanel panel = ActionUtils.getActionPanel(this);
        FileObject lstDir = panel.getModel().getLocation();
        // Only a location inside a ListingFileSystem can be re-rooted; any other file system shows
        // a message and fails.
        if (!(lstDir.getFileSystem() instanceof ListingFileSystem)) {
            DialogUtils.showMessage(getModel(), panel, "Directory.NotLstSystem", new String[0]);
            return false;
        }
        FileObject destination = ActionUtils.getTargetFile(this);
        // Choose the new root
        VFSFileChooser fileChooser = new VFSFileChooser(getModel(), true, destination, "");
        boolean approved = WindowUtils.showDialog(this, fileChooser);
        if (!approved) {
            return false;
        }
        // Check structure matches by comparing the names of the first level children
        FileObject curRoot = lstDir.getFileSystem().getRoot();
        FileObject newRoot = fileChooser.getFile();
        // One shared base name among the first-level children is enough. Current children a, b and
        // new children b, c pass, while a, b against x fails, as does any root with no children,
        // since an empty list is disjoint from every list. Sorting does not change this result.
        List<String> curLevel1 = Stream.of(curRoot.getChildren()).map(FileObject::getName).map(FileName::getBaseName).sorted().collect(Collectors.toList());
        List<String> newLevel1 = Stream.of(newRoot.getChildren()).map(FileObject::getName).map(FileName::getBaseName).sorted().collect(Collectors.toList());
        if (Collections.disjoint(curLevel1, newLevel1)) {
            DialogUtils.showMessage(getModel(), panel, "Directory.NotMatchingLstSystem", new String[0]);
            return false;
        }
        // point to new root
        ((ListingFileSystem) lstDir.getFileSystem()).setSourceFile(newRoot);
        return true;
    }

}
