/*
 * Implements find, find next, find previous, replace and replace all in a text editor pane. The
 * search settings live in a SearchCriteria stored as the pane's "SearchCriteria" client property,
 * so they persist between calls and are shared by the separate action instances. EditorFind
 * creates them and opens a dialog whose fields write into them, and the other commands read them
 * in performSearch. lastPosition is the start of the last match in getText() coordinates, and
 * toTextOffset converts such positions to document offsets before the code edits, highlights or
 * selects.
 */
package com.quabelix.antcommander.plugins.editor;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.components.TextComponentUtils;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Text editor actions
 */

public final class FindReplaceAction extends DefaultAction {

    /**
     * Tag of the highlight this action instance added last. It is removed before a new one is
     * added, so each instance keeps one match highlighted.
     */
    private Object currentHighlight;
    private Highlighter.HighlightPainter highlightPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(200, 200, 230));

    public FindReplaceAction(Model model, String name) {
        super(model, name);
        ActionUtils.setPanelClass(this, TextEditorPanel.class);
    }

    @Override
    protected boolean perform(ActionEvent ae) throws Exception {
        AbstractEditorPanel actionPanel = (AbstractEditorPanel) ActionUtils.getActionPanel(this);
        JTextComponent editorPane = actionPanel.getEditorPane();
        SearchCriteria criteria = (SearchCriteria) editorPane.getClientProperty("SearchCriteria");
        // Find next or find previous before any EditorFind has nothing to search for, so they
        // return false; the other commands create empty criteria.
        if (criteria == null) {
            if ("EditorFindNext".equals(getValue("Default"))
                    || "EditorFindPrevious".equals(getValue("Default"))) {
                return false;
            }
            criteria = new SearchCriteria();
            editorPane.putClientProperty("SearchCriteria", criteria);
        }
        if ("EditorFind".equals(getValue("Default"))) {
            JPanel panel = createFindReplacePanel(criteria, this);
            WindowUtils.showDialog(this, panel);
        } else {
            performSearch(editorPane, criteria, ((String) getValue("Default")));
        }
        return true;
    }

    private JPanel createFindReplacePanel(SearchCriteria criteria, FindReplaceAction theAction) {
        AdvancedTextField contextText = new AdvancedTextField(theAction.getModel(), "EditorFind");
        contextText.enableBookmarkAndHistory();
        // Each field and box writes its value straight into criteria as the user edits it, so the
        // buttons below search with the current settings.
        TextComponentUtils.link(contextText, (t) -> criteria.findText = t);
        AdvancedTextField typeText = new AdvancedTextField(theAction.getModel(), "EditorReplace");
        typeText.enableBookmarkAndHistory();
        TextComponentUtils.link(typeText, (t) -> criteria.replaceText = t);
        AbstractButton matchCaseBox = ParamComponentFactory.getYesNoComponent(theAction.getModel(), "EditorMatchCase",
                "EditorMatchCase", (selected) -> criteria.matchCase = selected, false);
        AbstractButton regExpBox = ParamComponentFactory.getYesNoComponent(theAction.getModel(), "EditorUseRegExp",
                "EditorUseRegExp", (selected) -> criteria.useRegExp = selected, false);
        JButton findNext = new JButton(theAction.getModel().getActionContext().getAction("EditorFindNext"));
        JButton findPrevious = new JButton(theAction.getModel().getActionContext().getAction("EditorFindPrevious"));
        JButton replace = new JButton(theAction.getModel().getActionContext().getAction("EditorReplace"));
        JButton replaceAll = new JButton(theAction.getModel().getActionContext().getAction("EditorReplaceAll"));
        JPanel panel = new JPanel(new MigLayout());
        panel.setName("EditorFindReplace");
        panel.add(new JLabel("Find"));
        panel.add(contextText, "growx, push, wrap");
        panel.add(new JLabel("Replace"));
        panel.add(typeText, "growx, push, wrap");
        panel.add(matchCaseBox, "span 2, split 2");
        panel.add(regExpBox, "wrap");
        panel.add(findNext, "span 2, split 4");
        panel.add(findPrevious);
        panel.add(replace);
        panel.add(replaceAll);
        // The panel carries Window.OKCancelButtons set to false for the dialog that shows it; the
        // find and replace buttons are its controls.
        panel.putClientProperty("Window.OKCancelButtons", false);
        return panel;
    }

    private void performSearch(JTextComponent editorPane, SearchCriteria criteria, String command) {
        boolean findPrevious = command.equals("EditorFindPrevious");
        String searchText = criteria.findText;
        String text = editorPane.getText();
        // With regular expressions, both replace commands rewrite the whole text through
        // String.replaceAll or replaceFirst and ignore lastPosition, so the replacement may use
        // group references such as $1.
        if (command.equals("EditorReplaceAll") && criteria.useRegExp) {
            editorPane.setText(text.replaceAll(searchText, criteria.replaceText));
            return;
        }
        if (command.equals("EditorReplace") && criteria.useRegExp) {
            editorPane.setText(text.replaceFirst(searchText, criteria.replaceText));
            return;
        }
        int nextStart = -1;
        int nextEnd = 0;
        if (criteria.useRegExp) { // REGEXP
            // Pattern.compile throws for an invalid expression before lastPosition is touched, so
            // the search state is unchanged.
            Pattern pattern = Pattern.compile(searchText);
            Matcher matcher = pattern.matcher(text);
            // A regular expression search always goes forward, from just after lastPosition, or
            // from 0 when lastPosition is -1.
            if (matcher.find(Math.min(text.length(), criteria.lastPosition + 1))) {
                nextStart = matcher.start();
                nextEnd = matcher.end();
            }
        } else { // STANDARD
            // Moves past the current match before searching forward again: a last match at 4 with
            // "foo" resumes at 7, so the same match is not found twice.
            if (command.equals("EditorFindNext") && !findPrevious && criteria.lastPosition != -1) {
                criteria.lastPosition = criteria.lastPosition + searchText.length();
            }
            nextStart = indexOfMatch(text, searchText, criteria.matchCase, findPrevious, criteria.lastPosition);
            nextEnd = nextStart + searchText.length();
            if (command.startsWith("EditorReplace")) {
                // An empty search text would match at every index without end, so it is excluded.
                // Each pass edits the document, rereads the text and searches again after the
                // inserted replacement, so replacing "a" with "aa" does not match its own output.
                // A single EditorReplace stops after one pass.
                while (nextStart != -1 && !searchText.isEmpty()) {
                    try {
                        // nextStart is in getText() coordinates, where each \r\n is two
                        // characters, so it is converted before the document is edited.
                        int start = toTextOffset(text, nextStart);
                        editorPane.getDocument().remove(start, nextEnd - nextStart);
                        editorPane.getDocument().insertString(start, criteria.replaceText, null);
                    } catch (BadLocationException ble) {
                        // ignore
                    }
                    // search next
                    text = editorPane.getText();
                    nextStart = indexOfMatch(text, searchText, criteria.matchCase, findPrevious,
                            nextStart + (findPrevious ? 0 : criteria.replaceText.length()));
                    nextEnd = nextStart + searchText.length();
                    // don't do a replace all for single replace
                    if (command.equals("EditorReplace")) {
                        nextStart = -1;
                    }
                }
                // Replacement returns without updating lastPosition or the highlight.
                return;
            }
        }
        criteria.lastPosition = nextStart;
        if (nextStart != -1) { // Found
            // Drops the previous match's highlight, so only the new match is marked.
            if (currentHighlight != null) {
                editorPane.getHighlighter().removeHighlight(currentHighlight);
            }
            // highlight the found text
            try {
                int startPos = toTextOffset(text, criteria.lastPosition);
                int endPos = toTextOffset(text, nextEnd);
                currentHighlight = editorPane.getHighlighter().addHighlight(startPos, endPos, highlightPainter);
                // select the found text
                editorPane.requestFocus();
                editorPane.setSelectionStart(startPos);
                editorPane.setSelectionEnd(endPos);
            } catch (BadLocationException ble) {
                LogManager.logError(ble);
            }
        } else { // Not found
            // Resetting to -1 makes the next search wrap: forward searches start from 0, and
            // backward ones start from the end through indexOfMatch.
            criteria.lastPosition = -1;
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     *
     * @param text the text to search in
     * @param searchText the text to search
     * @param matchCase whether it matches the case
     * @param findPrevious if the search is done from the backward
     * @param startPos the starting position
     * @return the position of the next occurrence or -1
     */
    private static int indexOfMatch(String text, String searchText, boolean matchCase, boolean findPrevious, int startPos) {
        String jText = text;
        String jSearchText = searchText;
        // Searching backward from the start (0) or with no previous match (-1) beeps and wraps to
        // the end of the text.
        if ((startPos == 0 || startPos == -1) && findPrevious) {
            Toolkit.getDefaultToolkit().beep();
            startPos = text.length();
        }
        if (!matchCase) {
            jText = text.toLowerCase();
            jSearchText = searchText.toLowerCase();
        }
        int index = -1;
        if (findPrevious) {
            // lastIndexOf from startPos - 1 finds only matches that begin before startPos: in
            // "abab", searching "ab" backward from 2 gives 0.
            index = jText.lastIndexOf(jSearchText, startPos - 1);
        } else {
            index = jText.indexOf(jSearchText, startPos);
        }
        return index;
    }

    /**
     * Calculate the corresponding document offset, where each \r\n counts as one character.
     *
     * @param text the text to analyze
     * @param textPosition the position in the text
     * @return the corresponding position in the document
     */
    private static int toTextOffset(String text, int textPosition) {
        // Counts the \r\n pairs that start before textPosition: in "a\r\nb", position 3 (the b)
        // has one pair before it and maps to 2.
        int indexOfRN = 0;
        int nbRN = 0;
        indexOfRN = text.indexOf("\r\n");
        while (indexOfRN != -1 && indexOfRN < textPosition) {
            nbRN++;
            indexOfRN = text.indexOf("\r\n", indexOfRN + 1);
        }
        return textPosition - nbRN;
    }

    /**
     * Per-pane search state, shared by every FindReplaceAction through the editor's client
     * property; -1 in lastPosition means there is no current match.
     */
    static final class SearchCriteria {

        String findText = "";
        String replaceText = "";
        boolean useRegExp;
        boolean matchCase;
        int lastPosition = -1;
    }
}
