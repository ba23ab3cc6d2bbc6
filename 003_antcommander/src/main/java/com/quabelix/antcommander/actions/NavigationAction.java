/*
 * Moves the panel to the next or previous file in a list of candidates: either the
 * semicolon-separated URIs in the panel's NavigationFiles parameter, or the siblings of the
 * current location that match a filter. The step is stored as the string action value Direction
 * and parsed at each call, and stepping past either end wraps around with a beep.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.file.FileComparators;
import com.quabelix.antcommander.file.PatternFileSelector;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

/** Action to navigate next or previous directory in current directory
 */
public final class NavigationAction extends DefaultAction {
    
    /**
     * A single generator is shared by all instances for the random order.
     */
    private static final Random RANDOM = new Random();

    public NavigationAction(Model model, String actionName, int direction) {
        super(model, actionName);
        putValue("Direction", String.valueOf(direction));
    }

    @Override
    protected boolean perform(ActionEvent evt) throws IOException {
        LocationModel model = ActionUtils.getActionPanel(this).getModel();
        FileObject currentFile = model.getLocation();
        FileObject currentDir = currentFile;
        // Search files
        LocationModel panelModel = ActionUtils.getActionPanel(this).getModel();
        // A non-empty NavigationFiles parameter replaces the sibling search completely, so Filter
        // and Sort are ignored for it; each URI is resolved with tryResolveFile.
        String navigationFiles = panelModel.getParam("NavigationFiles");
        FileObject[] allFiles;
        if (!navigationFiles.isEmpty()) {
            List<FileObject> files = StringUtils.convert(navigationFiles, ";", 
                    uri -> VfsFileManager.tryResolveFile(uri, panelModel));
            allFiles = files.toArray(size -> new FileObject[size]);
        } else {
            FileObject parentDir = currentDir.getParent();
            PatternFileSelector patternFileSelector;
            // An explicit Filter action value wins. Otherwise a folder uses the <dir> pattern, an
            // image or text extension selects its whole group, and any other file uses its own
            // lowercased extension as the pattern, for example pdf for report.PDF.
            if (getValue("Filter") != null) {
                String filter = (String) getValue("Filter");
                patternFileSelector = new PatternFileSelector(filter);
            } else { // use default filter depending on file type
                String pattern = null;
                if (currentDir.getType() == FileType.FOLDER) {
                    pattern = "<dir>";
                } else {
                    String ext = currentDir.getName().getExtension().toLowerCase();
                    if (StringUtils.equalsAny(ext, new String[] {"gif", "jpg", "png", "jpeg", "bmp"})) {
                        pattern = "*.gif, *.jpg, *.png, *.jpeg, *.bmp";
                    } else if (StringUtils.equalsAny(ext, new String[] {"txt", "ini"})) {
                        pattern = "*.ini, *.txt";
                    } else {
                        pattern = ext;
                    }
                }
                patternFileSelector = new PatternFileSelector(pattern);
            }
            allFiles = parentDir.findFiles(patternFileSelector);
            // Without a Sort value the order is whatever findFiles returns; Random swaps each
            // position with a random index, and any other Sort text selects a comparator.
            if (getValue("Sort") != null) {
                String sort = (String) getValue("Sort");
                if (sort.equals("Random")) {
                    // Shuffle the array
                    for (int i = 0; i < allFiles.length; i++) {
                        int swap = RANDOM.nextInt(allFiles.length);
                        FileObject temp = allFiles[i];
                        allFiles[i] = allFiles[swap];
                        allFiles[swap] = temp;
                    }
                } else {
                    Arrays.sort(allFiles, FileComparators.createComparator(sort));
                }
            }
        }
        if (allFiles.length == 0) {
            return false;
        }
        // Find next or before file in list
        int index = 0;
        // The current file is matched by name; if it is not in the list, the index stays 0, so the
        // step is counted from the first entry.
        for (int i = 0; i < allFiles.length; i++) {
            if (allFiles[i].getName().equals(currentFile.getName())) {
                index = i;
                break;
            }
        }
        index += Integer.parseInt((String) getValue("Direction"));
        // turn around the list
        if (index < 0) {
            // Wrapping adds or subtracts the length once: with five files, index -1 becomes 4 and
            // index 5 becomes 0.
            Toolkit.getDefaultToolkit().beep();
            index = allFiles.length + index;
        } else if (index >= allFiles.length) {
            Toolkit.getDefaultToolkit().beep();
            index = index - allFiles.length;
        }
        model.resolveLocation(allFiles[index]);
        return true;
    }
    
}
