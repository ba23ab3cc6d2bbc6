/*
 * Completes a file path typed in a text component. perform takes the word before the caret and
 * finds the longest part of it that resolves to a folder. It lists that folder's entries whose
 * names start, ignoring case, with the rest of the word and that match the predicate, and shows
 * them in a popup at the caret. Picking an entry inserts the rest of its name through
 * CompletionItemListener, plus a separator for folders. Relative words are resolved against
 * currentDirectory, and the separator chosen in perform is shared with the listener.
 */
package com.quabelix.antcommander.browse;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

public final class PathCompletionAction extends DefaultAction {
    
    private final JTextComponent textComponent;
    private final Predicate<FileObject> predicate;
    /**
     * Set on each perform: the system separator for the "file" scheme, '/' otherwise.
     */
    private char separator;
    private String currentDirectory = "";

    public PathCompletionAction(Model model, JTextComponent textComponent, Predicate<FileObject> predicate) {
        super(model, "Completion");
        this.textComponent = textComponent;
        this.predicate = predicate;
    }
    
    public final void setCurrentDirectory(String currentDirectory) {
        // Ensures a trailing separator so a relative word can be appended directly, e.g.
        // "/home/me" becomes "/home/me/" on Unix.
        if (!currentDirectory.endsWith("\\") && !currentDirectory.endsWith("/")) {
            currentDirectory = currentDirectory + File.separator;
        }
        this.currentDirectory = currentDirectory;
    }
    
    @Override
    protected final boolean perform(ActionEvent ae) throws Exception {
        String location = getTextBeforeCaret();
        String baseLocation = findBaseFolder(location);
        // No resolvable base folder means no popup.
        if (baseLocation == null) {
            return false;
        }
        // The partial name after the base, e.g. location "/home/me/Doc" with base "/home/me/"
        // gives "Doc".
        String folderLocation = location.substring(location.lastIndexOf(baseLocation) + baseLocation.length());
        // With an empty base, lastIndexOf("") equals the length, so folderLocation is empty; the
        // last space-separated word is used instead.
        if (baseLocation.isEmpty() && folderLocation.isEmpty()) {
            folderLocation = location.substring(location.lastIndexOf(" ") + 1);
        }
        FileObject folder = VfsFileManager.resolveLocation(baseLocation, getModel());
        separator = '/';
        if (folder.getName().getScheme().equals("file")) {
            separator = File.separatorChar;
        }
        try {
            String prefix = folderLocation.toLowerCase();
            Predicate<FileObject> prefixPredicate = file -> 
                    file.getName().getBaseName().toLowerCase().startsWith(prefix);
            // The caller's predicate and the typed prefix must both hold for an entry to be
            // listed.
            FileObject[] files = folder.findFiles(FileSelectors.createSelector(predicate.and(prefixPredicate), false));
            if (files.length == 0) {
                return false;
            }
            JMenu menu = new JMenu();
            // One listener serves every item: the base is kept to resolve the picked name, and the
            // typed part to know how much of it is already written.
            CompletionItemListener listener = new CompletionItemListener(baseLocation, folderLocation);
            for (int i = 0; i < files.length; i++) {
                JMenuItem item = new JMenuItem(FileObjectNames.getDecodedBaseName(files[i]));
                item.addActionListener(listener);
                menu.add(item);
            }
            menu.setSelected(true);
            Point pos = textComponent.getCaret().getMagicCaretPosition();
            menu.getPopupMenu().show(textComponent, pos.x, pos.y);
            return true;
        } catch (IOException e) {
            // Nothing
        }
        return false;
    }

    /**
     * A text field contributes its whole text and a text area only the line holding the caret; any
     * other text component yields an empty string.
     */
    private String getTextBeforeCaret() {
        String location = "";
        if (textComponent instanceof JTextField) {
            location = ((JTextField) textComponent).getText();
        } else if (textComponent instanceof JTextArea) {
            JTextArea area = (JTextArea) textComponent;
            try {
                // Text of the line containing the caret
                int line = area.getLineOfOffset(area.getCaretPosition());
                int start = area.getLineStartOffset(line);
                int end = area.getLineEndOffset(line);
                location = area.getText(start, end - start);
            } catch (Exception e) {
                // Ignored
            }
        }
        // One string per quote
        if (location.chars().filter(c -> c == '\'').count() % 2 == 1) {
            // An open quote starts the path; otherwise the last word is used.
            location = StringUtils.stringAfterLast(location, "'", true);
        } else {
            // With an even quote count, only the text after the last space is kept, e.g. "cd
            // /tmp/fo" gives "/tmp/fo".
            location = StringUtils.stringAfterLast(location, " ", true);
        }
        // Absolute forms are a URI with "://", a leading "/" or a drive letter followed by ":\".
        // Anything else is prefixed with currentDirectory, e.g. "src" becomes "/home/me/src".
        if (!location.contains("://")
                && !location.startsWith("/") // Unix case
                && (location.length() <= 1 || !location.substring(1).startsWith(":\\"))) // Windows case
        {
            location = currentDirectory + location;
        }
        return location;
    }

    /**
     * Tries the whole text as a folder, then the text up to its last separator, then drops the
     * first space-separated word and retries. It returns the folder with a trailing separator, ""
     * when no separator is left or the text is blank or ends with a space, and null when a
     * separator exists but nothing resolves.
     */
    private String findBaseFolder(String location) {
        while (!location.endsWith(" ") && !location.isBlank()) {
            int lastSeparator = location.lastIndexOf('/');
            if (lastSeparator == -1) {
                // A backslash is searched only when the text has no '/'.
                lastSeparator = location.lastIndexOf('\\');
            }
            try {
                FileObject start = VfsFileManager.resolveLocation(location, getModel());
                if (start.getType() == FileType.FOLDER) {
                    if (location.endsWith("/") || location.endsWith(File.separator)) {
                        // Already ends with a separator
                    } else if (!start.getName().getScheme().equals("file")) {
                        // Not a local folder: add '/'
                        location += "/";
                    } else {
                        // Local folder: add the system separator
                        location += File.separatorChar;
                    }
                    return location;
                }
            } catch (IOException e) {
                // Nothing
            }
            try {
                if (lastSeparator != -1) {
                    // Case: //toto/sub1 => //toto/
                    // Case: C://toto/sub1 => C://toto/
                    String possibleBase = location.substring(0, lastSeparator + 1);
                    FileObject base = VfsFileManager.resolveLocation(possibleBase, getModel());
                    if (base.getType() == FileType.FOLDER) {
                        return possibleBase;
                    }
                }
            } catch (IOException e) { // Does not exist
                // Nothing
            }
            // Handles names preceded by other words, e.g. "my docs/fi" is retried as "docs/fi".
            int spaceIndex = location.indexOf(" ");
            if (spaceIndex != -1) {
                location = location.substring(spaceIndex + 1);
            } else if (lastSeparator == -1) { // No base folder after space
                return "";
            } else {
                return null;
            }
        }
        return "";
    }

    final class CompletionItemListener implements ActionListener {

        private String prefix;
        private String suffix;
        
        public CompletionItemListener(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }
        
        @Override
        public final void actionPerformed(ActionEvent ae) {
            // The command is the menu item's text, the entry's decoded base name.
            String action = ae.getActionCommand();
            try {
                // Folders get the separator chosen in perform, so the next completion can continue
                // inside them.
                FileObject file = VfsFileManager.resolveLocation(prefix + action, getModel());
                if (file.getType() == FileType.FOLDER) {
                    action += separator;
                }
            } catch (IOException e) {
                // Nothing
            }
            // Inserts only the characters not yet typed, e.g. typed "Doc" and picked folder
            // "Documents" inserts "uments/"; the typed characters keep their own case.
            textComponent.replaceSelection(action.substring(suffix.length()));
        }
    }

}
