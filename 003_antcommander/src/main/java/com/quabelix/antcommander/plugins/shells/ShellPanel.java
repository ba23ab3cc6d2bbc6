/*
 * A text area that works as a command console for a directory location. Typed lines go to a
 * ShellInterpreter: ExecShellInterpreter by default, replaced by Ant or RExec interpreters
 * according to the Interpreter parameter. initUI creates the area and then initData binds the
 * keys. Enter runs ShellExecutionAction, whose history list feeds F7, Up and Down; F9 opens
 * favorites, Escape clears the line, and Ctrl+Space or Tab complete paths. Recalls and clears work
 * through appendText with replace, which rewrites the last line. initUI must run before
 * setNewLocation, which uses the console and the path completion action.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.browse.PathCompletionAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.util.NoObfuscationName;
import com.quabelix.util.StringUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.EnumSet;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.vfs2.FileObject;

@NoObfuscationName
public class ShellPanel extends ViewPanel implements Terminal {

    public static final String FAVORITES_COMMANDS = "FavoritesCommands";
    public static final String LINE_WRAP = "LineWrap";

    private JTextArea jtaConsole;
    /**
     * A value of -1 means no entry recalled. It is reset to -1 whenever history grows, and
     * HistoryAction clamps it into the list's range.
     */
    private int historyPos = -1;
    private ShellInterpreter interpreter;
    private PathCompletionAction pathCompletionAction;

    /**
     * The default interpreter is an ExecShellInterpreter bound to this panel; the panel parameter
     * Interpreter replaces it on each new location (see setNewLocation).
     */
    public ShellPanel(LocationModel model) throws PanelCreationException {
        super(model);
        setInterpreter(new ExecShellInterpreter(this));
    }

    @Override
    public JComponent initUI() {
        jtaConsole = new JTextArea(50, 80);
        // Line wrap is only touched when the parameter is true; otherwise the text area's default
        // applies.
        if (getModel().getBoolParam(LINE_WRAP)) {
            jtaConsole.setLineWrap(getModel().getBoolParam(LINE_WRAP));
            jtaConsole.setWrapStyleWord(false);
        }
        // Color.decode accepts forms such as "#00FF00". A value it cannot parse leaves the default
        // caret color.
        String colorStr = getModel().getParam("ForegroundColor");
        if (StringUtils.isNotBlank(colorStr)) {
            try {
                jtaConsole.setCaretColor(Color.decode(colorStr));
            } catch (Exception e) {
            }
        }
        PanelViewUtils.applyStyle(getModel(), jtaConsole);
        JScrollPane scrollPane = PanelViewUtils.wrapInScrollPane(getModel(), jtaConsole);
        add(scrollPane, "center, push, grow");
        // initData needs jtaConsole to exist, and clearScreen writes the banner into it.
        initData();
        return scrollPane;
    }

    protected void initData() {
        clearScreen();
        // All three locals refer to the same ShellExecutionAction, whose history model is shared
        // below.
        ShellExecutionAction executionAlias =
                new ShellExecutionAction(getModel());
        ShellExecutionAction executionListener = executionAlias;
        ShellExecutionAction execution = executionAlias;
        DefaultListModel history = execution.history;
        // When a command is added, the next Up or Down starts again from -1 plus that action's
        // direction.
        history.addListDataListener(new ListDataListener() {

            @Override
            public void contentsChanged(ListDataEvent lde) {
            }

            @Override
            public void intervalAdded(ListDataEvent lde) {
                historyPos = -1;
            }

            @Override
            public void intervalRemoved(ListDataEvent lde) {
            }
        });
        // A null model makes favorites load from FAVORITES_COMMANDS. The F7 action instead shares
        // the live execution history.
        FavoritesAction favoritesAction = new FavoritesAction(getModel(), FAVORITES_COMMANDS, null);
        FavoritesAction historyAction = new FavoritesAction(getModel(), "ExecHistory", history);
        HistoryAction historyUpAction = new HistoryAction(getModel(), "HistoryUp", history);
        HistoryAction historyDownAction = new HistoryAction(getModel(), "HistoryDown", history);
        pathCompletionAction = new PathCompletionAction(getModel(), jtaConsole, pathFile -> true);
        ClearLineAction clearLineAction = new ClearLineAction(getModel(), "ClearLine");
        // Each key needs two entries: the input map links the keystroke to the action's DEFAULT
        // value, and the action map links that value to the action.
        jtaConsole.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), executionAlias.getValue(Action.DEFAULT));
        jtaConsole.getActionMap().put(executionAlias.getValue(Action.DEFAULT), executionAlias);
        jtaConsole.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), favoritesAction.getValue(Action.DEFAULT));
        jtaConsole.getActionMap().put(favoritesAction.getValue(Action.DEFAULT), favoritesAction);
        jtaConsole.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), historyAction.getValue(Action.DEFAULT));
        jtaConsole.getActionMap().put(historyAction.getValue(Action.DEFAULT), historyAction);
        jtaConsole.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), historyUpAction.getValue(Action.DEFAULT));
        jtaConsole.getActionMap().put(historyUpAction.getValue(Action.DEFAULT), historyUpAction);
        jtaConsole.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), historyDownAction.getValue(Action.DEFAULT));
        jtaConsole.getActionMap().put(historyDownAction.getValue(Action.DEFAULT), historyDownAction);
        jtaConsole.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), clearLineAction.getValue(Action.DEFAULT));
        jtaConsole.getActionMap().put(clearLineAction.getValue(Action.DEFAULT), clearLineAction);
        // Both Ctrl+Space and Tab map to the same completion action.
        jtaConsole.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), pathCompletionAction.getValue(Action.DEFAULT));
        jtaConsole.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), pathCompletionAction.getValue(Action.DEFAULT));
        jtaConsole.getActionMap().put(pathCompletionAction.getValue(Action.DEFAULT), pathCompletionAction);
    }

    @Override
    public void setNewLocation(FileObject newLocation) {
        // Interpreter=Ant runs the commands through Ant (tasks/cmdline.xml), Interpreter=RExec by
        // rexec on the host of the location, as its user; otherwise the system shell runs them.
        if (getModel().getParam("Interpreter").equals("Ant")) {
            // Any Interpreter value other than Ant or RExec leaves the current interpreter in
            // place.
            setInterpreter(new AntCommandLineInterpreter(this));
        } else if (getModel().getParam("Interpreter").equals("RExec")) {
            setInterpreter(new RExecInterpreter(getModel()));
        }
        appendText(FileObjectNames.getDisplayName(newLocation) + ">\n");
        // Names typed without a folder are completed in the new location
        pathCompletionAction.setCurrentDirectory(FileObjectNames.getDisplayName(newLocation));
        jtaConsole.requestFocus();
        // LocationName is set after the base update; SavedCommandsAction.openTerminal waits for it
        // before sending a command.
        super.setNewLocation(newLocation);
        putClientProperty("LocationName", newLocation.getName());
    }

    /**
     * Return the console where the user enters text/commands and where the
     * output is.
     *
     * @return the console text area
     */
    public JTextArea getConsole() {
        return jtaConsole;
    }

    /**
     * Set the object that interprets inputs from the console.
     *
     * @param interpreter the interpreter for the console
     */
    public void setInterpreter(ShellInterpreter interpreter) {
        this.interpreter = interpreter;
    }

    /**
     * Return the object that interprets inputs from the console.
     *
     * @return the interpreter for the console
     */
    public ShellInterpreter getInterpreter() {
        return interpreter;
    }

    @Override
    public String getLastLine() {
        try {
            // The last line is the text after the final newline, so right after a prompt it is
            // empty. Any error gives "".
            int startPosition = jtaConsole.getLineStartOffset(jtaConsole.getLineCount() - 1);
            int endPosition = jtaConsole.getLineEndOffset(jtaConsole.getLineCount() - 1);
            return jtaConsole.getText(startPosition, endPosition - startPosition);
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public void appendText(String text) {
        appendText(text, false);
    }

    @Override
    public void appendText(String text, boolean replace) {
        // With replace, the text after the last newline is removed first. "C:\>\ndir" replaced by
        // "ls" becomes "C:\>\nls", and replacing with "" clears the line.
        if (replace) {
            try {
                int startPosition = jtaConsole.getLineStartOffset(jtaConsole.getLineCount() - 1);
                int endPosition = jtaConsole.getLineEndOffset(jtaConsole.getLineCount() - 1);
                if (endPosition - startPosition > 0) {
                    jtaConsole.replaceRange("", startPosition, endPosition);
                }
            } catch (Exception e) {
            }
        }
        jtaConsole.append(text);
        // Moving the caret to the end keeps typing at the end and scrolls to the newest output.
        jtaConsole.setCaretPosition(jtaConsole.getDocument().getLength());
    }

    @Override
    public void clearScreen() {
        // The screen is reset to the banner, plus a prompt once a location is known.
        jtaConsole.setText("Ant Commander Command Line\n");
        if (getModel().getLocation() != null) {
            appendText(FileObjectNames.getDisplayName(getModel().getLocation()) + ">\n");
        }
        jtaConsole.setCaretPosition(jtaConsole.getDocument().getLength());
    }

    @Override
    public boolean accept(FileObject file) {
        // Only directories can be locations of this console.
        return FileObjectUtils.isDirectory(file);
    }

    @Override
    public EnumSet<ViewCapability> getCapabilities() {
        return EnumSet.of(ViewCapability.ViewDirectory, ViewCapability.CopyText);
    }

    @Override
    public void copyText(String text) {
        // Copied text is only appended, never executed.
        appendText(text);
    }

    final class HistoryAction extends DefaultAction {

        private ListModel historyList;
        /**
         * Defaults to 1; a Direction resource value replaces it, and a non-numeric value makes the
         * constructor throw NumberFormatException.
         */
        private int direction = 1;

        public HistoryAction(Model model, String resourceKey, ListModel historyList) {
            super(model, resourceKey);
            this.historyList = historyList;
            String directionStr = (String) getValue("Direction");
            if (directionStr != null) {
                direction = Integer.parseInt(directionStr);
            }
        }

        @Override
        protected final boolean perform(ActionEvent ae) throws Exception {
            // Out-of-range moves are clamped and return false without changing the line. With 3
            // entries at position 2 and direction 1, 3 is clamped back to 2. With an empty list
            // the position ends at -1.
            ShellPanel.this.historyPos += direction;
            if (ShellPanel.this.historyPos < 0) {
                ShellPanel.this.historyPos = 0;
                return false;
            } else if (ShellPanel.this.historyPos >= historyList.getSize()) {
                ShellPanel.this.historyPos = historyList.getSize() - 1;
                return false;
            }
            // The recalled entry replaces whatever is on the current line.
            appendText((String) historyList.getElementAt(ShellPanel.this.historyPos), true);
            return true;
        }
    }

    /** Remove the text of the current line. */
    final class ClearLineAction extends DefaultAction {

        public ClearLineAction(Model model, String resourceKey) {
            super(model, resourceKey);
        }

        @Override
        protected final boolean perform(ActionEvent ae) throws Exception {
            // Replacing the last line with empty text removes what has been typed after the
            // prompt.
            appendText("", true);
            return true;
        }
    }
}
