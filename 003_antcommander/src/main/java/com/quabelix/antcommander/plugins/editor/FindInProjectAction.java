/*
 * Offers the files of the current project whose names match a word taken from the editor.
 * computeInBackground picks the word from the selection, the word at the caret or the clipboard.
 * It searches from the project root, or from the file's folder when no root is found, sorts the
 * matches to favour names like the current file's, and wraps each match in a LocationAction inside
 * a Node. computationDone receives that Node and either runs a lone exact match directly or shows
 * all matches as a popup menu near the caret.
 */
package com.quabelix.antcommander.plugins.editor;

import com.quabelix.actions.AsyncAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.actions.LocationAction;
import com.quabelix.antcommander.browse.cloud.ProjectRootChooser;
import com.quabelix.antcommander.file.ExcludingFileSelector;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.PatternFileSelector2;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.util.StringUtils;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelector;

/**
 * Action to find the files in the project whose name matches the selected word.
 */
public final class FindInProjectAction extends AsyncAction<Node<Action>> {

    public FindInProjectAction(Model model) {
        super(model, "FindInProject");
    }

    @Override
    protected void computationDone(Object data) {
        // data is the Node returned by computeInBackground; an empty Node means there was no
        // usable word or no match, so nothing is shown.
        Node<Action> openFiles = (Node<Action>) data;
        if (openFiles.isEmpty()) {
            return;
        }
        // A lone result whose name without extension equals the searched word is opened straight
        // away instead of through a menu.
        if (openFiles.size() == 1 && Boolean.TRUE.equals(openFiles.getSubElements().get(0).getValue("IsFullMatch"))) {
            Action action = openFiles.getSubElements().get(0);
            action.actionPerformed(getActionEvent());
        } else {
            JMenu menu = getModel().getActionContext().createMenu(openFiles);
            JComponent caller = (JComponent) getActionEvent().getSource();
            // Default position: the left edge, just below the caller's y location plus its height.
            Point point = new Point(0, caller.getLocation().y + caller.getHeight());
            if (caller instanceof AbstractEditorPanel) {
                JTextComponent view = ((AbstractEditorPanel) caller).getEditorPane();
                // The magic caret position is in view coordinates. Subtracting the viewport's view
                // position maps it into the visible area, and negatives are clamped to 0: a caret
                // at (120, 400) with view position (0, 350) gives (120, 50). When the position is
                // null, the default point stays.
                Point p = view.getCaret().getMagicCaretPosition();
                if (p != null && view.getParent() instanceof JViewport) {
                    JViewport viewport = (JViewport) view.getParent();
                    Point vPos = viewport.getViewPosition();
                    p.translate(-vPos.x, -vPos.y);
                    point = new Point(Math.max(0, p.x), Math.max(0, p.y));
                }
            }
            JPopupMenu popupMenu = menu.getPopupMenu();
            popupMenu.show(caller, point.x, point.y);
        }
    }

    @Override
    protected Object computeInBackground() throws Exception {
        ViewPanel panel = ActionUtils.getActionPanel(this);
        FileObject file = ActionUtils.getSelectedFile(getModel());
        // Stays empty for non-editor panels, which yields an empty Node.
        String findText = "";
        if (panel instanceof AbstractEditorPanel) {
            JTextComponent editorPane = ((AbstractEditorPanel) panel).getEditorPane();
            String selection = editorPane.getSelectedText();

            // Walks left and right from the caret over letters and digits. In "foo barBaz" with
            // the caret at 6, the start goes back to 4 and the end forward to 10, giving "barBaz".
            // A caret with no letter or digit on either side gives null.
            if (StringUtils.isBlank(selection)) { // find the selected word
                JTextComponent pane = editorPane;
                int caretPosition = editorPane.getCaretPosition();
                String text = pane.getText();
                int startWord = caretPosition;
                while (startWord > 0 && Character.isLetterOrDigit(text.charAt(startWord - 1))) {
                    startWord--;
                }
                int endWord = caretPosition;
                while (endWord < text.length() && Character.isLetterOrDigit(text.charAt(endWord))) {
                    endWord++;
                }
                if (startWord < endWord) {
                    selection = text.substring(startWord, endWord);
                } else {
                    selection = null;
                }
            }
            if (StringUtils.isBlank(selection)) { // try to look in clipboard
                selection = TransferableUtils.getStringClipboardContent();
            }
            // The word must be at least two word characters or hyphens, so "a" or "foo.bar" yields
            // an empty search and no results.
            if (StringUtils.isBlank(selection) || !selection.matches("[\\w-]{2,}")) {
                // must match a word and not too short
                selection = "";
            }
            findText = selection;
        }

        // find all files
        Node<Action> openFiles = new Node("OpenFilesInProject");
        if (!StringUtils.isBlank(findText)) {
            // The same pattern string feeds both the excluding selector and the pattern selector.
            String pattern = "*/ & ~^" + findText;
            FileObject root = ProjectRootChooser.findProjectRoot(file); // find the project root
            if (root == null) { // Work even if not possible to find project root
                root = file.getParent();
            }
            ExcludingFileSelector excludingSelector = new ExcludingFileSelector(getModel(), pattern);
            PatternFileSelector2 patternSelector = new PatternFileSelector2();
            // Folders pass this test, and files pass only if the panel accepts them; an
            // IOException from that check rejects the file.
            FileSelector fileSelector = FileSelectors.createSelector((f) -> {
                try {
                    if (f.isFolder() || panel.accept(f)) {
                        return true;
                    }
                } catch (IOException ex) {
                    // not accepted
                }
                return false;
            }, true);
            patternSelector.setPattern(pattern, new FileObject[0]);
            FileSelector selector = FileSelectors.allOf(excludingSelector, patternSelector, fileSelector);
            FileObject[] allChildren = root.findFiles(selector);

            String origName = FileObjectNames.getNameWithoutExtension(file);
            String origExt = file.getName().getExtension();
            // Ranks against the current file: names starting with its base name come first, then
            // the exact base name, then the same extension, then base names alphabetically, with
            // full names breaking ties. With Foo.java open, FooTest.java sorts before Bar.java,
            // and Foo.txt before FooTest.java.
            Arrays.sort(allChildren, (f1, f2) -> {
                String fName1 = FileObjectNames.getNameWithoutExtension(f1);
                String fExt1 = f1.getName().getExtension();
                String fName2 = FileObjectNames.getNameWithoutExtension(f2);
                String fExt2 = f2.getName().getExtension();
                if (fName1.startsWith(origName) && !fName2.startsWith(origName)) {
                    return -1;
                } else if (fName2.startsWith(origName) && !fName1.startsWith(origName)) {
                    return 1;
                } else if (fName1.equals(origName) && !fName2.equals(origName)) {
                    return -1;
                } else if (fName2.equals(origName) && !fName1.equals(origName)) {
                    return 1;
                } else if (fExt1.equals(origExt) && !fExt2.equals(origExt)) {
                    return -1;
                } else if (fExt2.equals(origExt) && !fExt1.equals(origExt)) {
                    return 1;
                }
                if (!fName1.equals(fName2)) { // keep alphabetical order
                    return fName1.compareTo(fName2);
                }
                return f1.getName().compareTo(f2.getName());
            });

            int mnemonic = 1;
            for (FileObject child : allChildren) {
                // Files are checked against the panel again here; only accepted ones get an entry
                // and use up a mnemonic.
                if (panel.accept(child)) {
                    FileObject fileToOpen = child;
                    FileObject base = root;
                    LocationAction action = new LocationAction(getModel(), LocationAction.LocationType.GO_TO_FIND_IN_PROJECT);
                    action.putValue("Location", FileObjectNames.getEncodedUri(fileToOpen));
                    action.putValue(Action.NAME, fileToOpen.getName().getBaseName());
                    int diff = FileObjectNames.getDepthDifference(fileToOpen, base);
                    // When the depth difference from the root is positive, the relative path from
                    // the root becomes the tooltip.
                    if (diff > 0) {
                        action.putValue(Action.SHORT_DESCRIPTION, FileObjectNames.getRelativePath(fileToOpen, base));
                    }
                    action.putValue(Action.ACCELERATOR_KEY, null);
                    action.openLocation();
                    if (FileObjectNames.getNameWithoutExtension(child).equals(findText)) {
                        action.putValue("IsFullMatch", Boolean.TRUE);
                    }
                    // The first nine entries get the digits 1 to 9 as mnemonics, since VK_0 plus n
                    // is the key code of digit n.
                    if (mnemonic < 10) {
                        action.putValue(Action.MNEMONIC_KEY, mnemonic + KeyEvent.VK_0);
                    }
                    openFiles.addElement(action);
                    mnemonic++;
                }
            }
        }
        return openFiles;
    }
}
