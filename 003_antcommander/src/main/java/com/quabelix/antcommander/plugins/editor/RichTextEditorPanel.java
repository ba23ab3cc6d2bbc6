/*
 * Hosts a syntax-highlighting editor, built on RSyntaxTextArea, for one file location at a time.
 * initUI builds the scroll pane and applies the theme and the boolean view options read from the
 * model. initListeners registers the property actions and shortcuts, and adds this panel as a
 * listener on the model's change listener. Changing an option sets a model parameter, which
 * returns through propertyChange and is applied to the editor. setNewLocation loads text with a
 * detected or configured charset and picks a syntax style, while the find/replace toolbar drives
 * searchEvent and records the last match start so that hiding the toolbar moves the caret there.
 */
package com.quabelix.antcommander.plugins.editor;

import com.quabelix.actions.PropertyAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.IntelliJTheme;
import com.quabelix.ui.LookAndFeelManager;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.components.DesktopUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.fife.rsta.ui.search.ReplaceToolBar;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaUI;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.spell.SpellingParser;
import org.fife.ui.rtextarea.RTextAreaEditorKit;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * RichTextEditorPanel is a subclass of {@link AbstractEditorPanel} that is used for programming, allows to add a
 * language highlight, a spell check, find/replace and other useful features.
 */
public class RichTextEditorPanel extends AbstractEditorPanel implements PropertyChangeListener, SearchListener {
    /**
     * Model parameter keys; the boolean ones hold the strings "true" or "false", and
     * propertyChange ignores any other value.
     */
    public static final String LINE_WRAP = "LineWrap";
    public static final String SHOW_WHITESPACES = "ShowWhitespaces";
    public static final String SHOW_HYPERLINK = "ShowHyperlink";
    public static final String SHOW_FIND_REPLACE = "ShowFindReplace";
    public static final String SYNTAX_HIGHLIGHT = "SyntaxHighlight";
    public static final String CHECK_SPELL = "CheckSpell";
    public static final String ENCODING = "Encoding";
    public static final String CARET_POSITION = "CaretPosition";

    /**
     * Scroll pane returned by initUI; the mouse wheel listener forwards plain wheel events to it.
     */
    RTextScrollPane scrollEditor;
    /**
     * Created once in initUI and only added to or removed from the panel afterwards; its
     * CARET_POSITION client property holds the offset the caret returns to when it is hidden.
     */
    ReplaceToolBar findReplace;
    /**
     * Charset name used for the last load, shown in the status bar; it is updated even when
     * reading fails.
     */
    String encoding = "";
    /**
     * Created lazily on the first enable and then reused, so its comment-only setting is fixed by
     * the syntax of the file open at that moment.
     */
    SpellingParser spellingParser;

    public RichTextEditorPanel(LocationModel model) throws PanelCreationException {
        super(model);
    }

    @Override
    public JComponent initUI() {
        editor = new RSyntaxTextArea();
        scrollEditor = (RTextScrollPane) PanelViewUtils.setupViewport(getModel(), editor, new RTextScrollPane(editor));
        scrollEditor.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(scrollEditor, "center, push, grow");
        scrollEditor.setPreferredSize(new Dimension(640, 640));
        // Set before initListeners adds this panel as a model listener, so the toolbar starts
        // hidden and this change never reaches propertyChange.
        getModel().setParam(SHOW_FIND_REPLACE, "false");
        findReplace = new ReplaceToolBar(this);
        initListeners();
        // A "Flat IntelliJ" look and feel takes precedence over the generic dark check, so only
        // one theme is ever applied here.
        if ("Flat IntelliJ".equals(getModel().getParamOrDefault("LookAndFeel", UIManager.getLookAndFeel().getName()))) {
            intelliJTheme();
        } else if (LookAndFeelManager.isDarkTheme()) {
            darkTheme();
        }
        // Applies the saved options once at startup; later changes arrive through propertyChange.
        lineWrap(getModel().getBoolParam(LINE_WRAP));
        getEditorPane().setHyperlinksEnabled(getModel().getBoolParam(SHOW_HYPERLINK));
        showWhitespaces(getModel().getBoolParam(SHOW_WHITESPACES));
        checkSpell(getModel().getBoolParam(CHECK_SPELL));
        return scrollEditor;
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        createPropertyAction(LINE_WRAP);
        createPropertyAction(SHOW_WHITESPACES);
        createPropertyAction(SHOW_HYPERLINK);
        // Kept so that Ctrl+F can be bound to the same action that drives the SHOW_FIND_REPLACE
        // parameter.
        Action action3 = createPropertyAction(SHOW_FIND_REPLACE);
        createPropertyAction(SYNTAX_HIGHLIGHT);
        createPropertyAction(CHECK_SPELL);

        // From here on, every model parameter change is delivered to propertyChange until close
        // removes the listener.
        getModel().getChangeListener().addPropertyChangeListener(this);

        HyperlinkListener listener = hle -> {
            if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                DesktopUtils.browse(hle.getURL().toExternalForm());
            }
        };
        getEditorPane().addHyperlinkListener(listener);

        // Context menu key
        EventUtils.addShortcut(editor, JComponent.WHEN_FOCUSED, KeyEvent.VK_CONTEXT_MENU, 0, "ContextMenu", ae -> {
            // If the magic caret position is null, the position is computed from the caret offset
            // with modelToView. If that also gives nothing or fails, the menu opens at 0,0.
            Point magicCaretPosition = editor.getCaret().getMagicCaretPosition();
            if (magicCaretPosition == null) {
                magicCaretPosition = new Point(0, 0);
                try {
                    Rectangle caretBounds = editor.modelToView(editor.getCaretPosition());
                    if (caretBounds != null) {
                        magicCaretPosition = caretBounds.getLocation();
                    }
                } catch (BadLocationException e) {
                    LogManager.logError(e);
                }
            }
            getEditorPane().getPopupMenu().show(editor, magicCaretPosition.x, magicCaretPosition.y);
        });

        getEditorPane().addMouseWheelListener(mwe -> {
            // Ctrl plus the wheel changes the font size by one point per event. Shrinking stops
            // once the size is below 8, so 8 becomes 7 and 7 stays 7, while growing has no upper
            // limit.
            if (mwe.isControlDown() && (mwe.getWheelRotation() != 0)) {
                // change the font size
                Font font = getEditorPane().getFont();
                float size2D = font.getSize2D();
                if ((mwe.getWheelRotation() > 0) && (size2D >= 8)) {
                    getEditorPane().setFont(font.deriveFont((float) size2D - 1));
                } else if (mwe.getWheelRotation() < 0) {
                    getEditorPane().setFont(font.deriveFont((float) size2D + 1));
                }
            } else {
                // Any other wheel event is passed to the scroll pane, so that plain wheel
                // scrolling still moves the view.
                scrollEditor.dispatchEvent(mwe);
            }
        });

        // Installs a fresh RSyntaxTextAreaUI whenever EventUtils reports a monitor change for the
        // editor.
        EventUtils.onMonitorChanged(editor, () -> editor.setUI(new RSyntaxTextAreaUI(editor)));

        EventUtils.addShortcut(getEditorPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyEvent.VK_ADD, InputEvent.ALT_DOWN_MASK, "IncreaseFontSize", new RTextAreaEditorKit.IncreaseFontSizeAction());
        EventUtils.addShortcut(getEditorPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyEvent.VK_SUBTRACT, InputEvent.ALT_DOWN_MASK, "DecreaseFontSize", new RTextAreaEditorKit.DecreaseFontSizeAction());
        // Shortcuts on the panel itself use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they work while
        // focus is in the editor or in the find/replace toolbar; close removes these three.
        EventUtils.addShortcut(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyEvent.VK_F, UIUtils.CTRL, "ShowFindReplace", action3);
        EventUtils.addShortcut(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyEvent.VK_F3, 0, "FindNext", ae -> findNext(true));
        EventUtils.addShortcut(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK, "FindPrevious", ae -> findNext(false));
    }

    /**
     * Wraps a model parameter in a PropertyAction and registers it under the parameter name. Any
     * action already stored under that key is removed first, so the action context keeps only the
     * one created by this panel.
     */
    private Action createPropertyAction(String property) {
        PropertyAction action = new PropertyAction(getModel(), property);
        ActionUtils.setPanelClass(action, getClass());
        getModel().getActionContext().getActionMap().remove(property); // replace the previous action
        getModel().getActionContext().addAction(property, action);
        return action;
    }

    @Override
    public void setNewLocation(FileObject newLocation) {
        // Resets the previous file and any earlier error, so a failed load reports only its own
        // exception.
        closeTextFile();
        openingError = null;

        boolean equals = "class".equals(newLocation.getName().getExtension());
        // For .class files, the location returned by BinaryEditorAction is read instead. On
        // failure the error is kept and the original file is read as it is.
        if (equals) {
            try {
                newLocation = BinaryEditorAction.decompileClass(getModel().getParent(), newLocation);
            } catch (IOException e) {
                LogManager.logError(e);
                openingError = e;
            }
        }

        // Looked up before reading so that the caret can be restored after the new text replaces
        // the document.
        Integer integer = CARET_POSITIONS.get(newLocation.getName());
        try (FileContent content = newLocation.getContent(); InputStream inputStream = content.getInputStream()) {
            encoding = getModel().getParamOrDefault(ENCODING, "AutoDetect");
            if ("AutoDetect".equals(encoding)) {
                // Marks the stream with a limit of the file size plus one, so that reset can
                // rewind to the start after the detector has consumed the content.
                inputStream.mark((int) FileObjectUtils.getSize2(newLocation) + 1);
                encoding = UniversalDetector.detectCharset(inputStream);
                // A null result or US-ASCII is read as UTF-8, which decodes ASCII bytes the same
                // way and also shows UTF-8 in the status bar.
                if ((encoding == null) || encoding.equals("US-ASCII")) {
                    encoding = "UTF-8";
                }
                inputStream.reset();
            }
            InputStreamReader reader = new InputStreamReader(inputStream, encoding);
            getEditorPane().read(reader, newLocation.getName());
        } catch (IOException e) {
            LogManager.logError(e);
            openingError = e;
        }
        // Sizes the row count to the loaded text; for example, a 120-line file sets 120 rows.
        getEditorPane().setRows(getEditorPane().getLineCount());
        String syntaxEditingStyle = getSyntax(newLocation);
        getEditorPane().setSyntaxEditingStyle(syntaxEditingStyle);
        getEditorPane().setMarkOccurrences(getMarkOccurrence(syntaxEditingStyle));
        // Restores the caret only while the saved offset lies inside the new text; for example, an
        // offset of 500 in a document 300 characters long is skipped.
        if ((integer != null) && (integer < editor.getDocument().getLength())) {
            editor.setCaretPosition(integer);
        }
        getEditorPane().setFont(getEditorPane().getFont());
        super.setNewLocation(newLocation);
    }

    @Override
    public RSyntaxTextArea getEditorPane() {
        return (RSyntaxTextArea) editor;
    }

    @Override
    protected List<Supplier<String>> getStatusBarInfosSuppliers() {
        List<Supplier<String>> statusBarInfosSuppliers = super.getStatusBarInfosSuppliers();
        statusBarInfosSuppliers.add(() -> encoding);
        return statusBarInfosSuppliers;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        final String propertyName = evt.getPropertyName();
        // Only "true" and "false" values are handled, so non-boolean parameters such as ENCODING
        // return here without effect.
        if (!("true".equals(evt.getNewValue()) || "false".equals(evt.getNewValue()))) {
            return;
        }
        boolean equals = "true".equals(evt.getNewValue());
        if (propertyName.equals(LINE_WRAP)) {
            lineWrap(equals);
        }
        if (propertyName.equals(SHOW_WHITESPACES)) {
            showWhitespaces(equals);
        }
        if (propertyName.equals(SHOW_HYPERLINK)) {
            getEditorPane().setHyperlinksEnabled(equals);
        }
        if (propertyName.equals(SHOW_FIND_REPLACE)) {
            showFindReplace(equals);
        }
        if (propertyName.equals(SYNTAX_HIGHLIGHT)) {
            // The new value is not used here: getSyntax reads SYNTAX_HIGHLIGHT from the model
            // itself and returns the no-highlighting style when it is off.
            getEditorPane().setSyntaxEditingStyle(getSyntax(getModel().getLocation()));
        }
        if (propertyName.equals(CHECK_SPELL)) {
            checkSpell(equals);
        }
    }

    private void lineWrap(boolean lineWrap) {
        getEditorPane().setLineWrap(lineWrap);
        // Word wrapping follows line wrapping, so lines break at word boundaries rather than
        // mid-word.
        getEditorPane().setWrapStyleWord(lineWrap); // wrap at word boundaries
    }

    private void showWhitespaces(boolean show) {
        getEditorPane().setEOLMarkersVisible(show);
        getEditorPane().setWhitespaceVisible(show);
    }

    private void checkSpell(boolean checkSpell) {
        if (checkSpell) {
            if (spellingParser == null) {
                // Looks for the dictionary in the application directory first, then in its "app"
                // subdirectory.
                File file = new File(IOUtils.getAppDirectory(), "english_dic.zip");
                if (!file.exists()) {
                    file = new File(IOUtils.getAppDirectory(), "app" + File.separator + "english_dic.zip");
                }
                // SYNTAX_STYLE_NONE is "text/plain", so plain text is checked in full and any
                // highlighted language only in its comments.
                boolean isCommentOnly = !"text/plain".equals(getSyntax(getModel().getLocation()));
                try {
                    spellingParser = SpellingParser.createEnglishSpellingParser(file, true, isCommentOnly);
                } catch (IOException e) {
                    LogManager.logError(e);
                }
            }
            getEditorPane().addParser(spellingParser);
        } else {
            // Disabling only detaches the parser; it is kept for a later re-enable.
            if (spellingParser != null) {
                getEditorPane().removeParser(spellingParser);
            }
        }
    }

    private void darkTheme() {
        try {
            // Loads the dark theme bundled with RSyntaxTextArea from the classpath; a load failure
            // is logged and the default colours stay.
            Theme theme = Theme.load(getClass().getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/dark.xml"));
            theme.apply(getEditorPane());
        } catch (IOException e) {
            LogManager.logError(e);
        }
    }

    private void intelliJTheme() {
        try {
            IntelliJTheme intelliJTheme = new IntelliJTheme(getModel());
            // The theme XML is built as a string from the model, encoded as UTF-8 bytes and parsed
            // by Theme.load like a bundled theme file.
            String intellijTheme = intelliJTheme.intellijTheme();
            InputStream stream = new ByteArrayInputStream(intellijTheme.getBytes(StandardCharsets.UTF_8));
            Theme theme = Theme.load(stream);
            theme.apply(getEditorPane());
        } catch (Exception e) {
            LogManager.logError(e);
        }
    }

    private void showFindReplace(boolean show) {
        if (show) {
            add(findReplace, "dock south");
            // Stores the caret offset both on the toolbar and in CARET_POSITIONS under the file
            // name, so closing the toolbar without a match returns the caret to where it was.
            findReplace.putClientProperty(CARET_POSITION, editor.getCaretPosition());
            CARET_POSITIONS.put(getModel().getLocation().getName(), editor.getCaretPosition());
            findReplace.requestFocusInWindow();
            findReplace.validate();
        } else {
            remove(findReplace);
            findReplace.invalidate();
            // The stored offset may have been replaced by the start of the last match or cleared
            // to null by a failed search; with null, the caret is left where the search put it.
            if (findReplace.getClientProperty(CARET_POSITION) != null) {
                try {
                    int caretPosition = (int) findReplace.getClientProperty(CARET_POSITION);
                    if (caretPosition < editor.getDocument().getLength()) {
                        editor.setCaretPosition(caretPosition);
                    }
                    editor.requestFocus();
                } catch (Exception e) {
                    LogManager.logError(e);
                }
            }
        }
        // Re-lays out the panel after docking or removing the toolbar.
        revalidate();
    }

    /**
     * Listens for events from our search dialogs and actually does the dirty
     * work.
     */
    public void searchEvent(SearchEvent se) {

        // An unknown event type falls through to MARK_ALL, so result is always assigned before
        // use.
        SearchEvent.Type type = se.getType();
        SearchContext context = se.getSearchContext();
        SearchResult result;

        switch (type) {
            default:
                // MARK ALL
            case MARK_ALL:
                result = SearchEngine.markAll(getEditorPane(), context);
                break;
            case FIND:
                result = SearchEngine.find(getEditorPane(), context);
                // Single find and single replace give error feedback both when nothing matched and
                // when the search wrapped past the document end.
                if (!result.wasFound() || result.isWrapped()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(getEditorPane());
                }
                break;
            case REPLACE:
                result = SearchEngine.replace(getEditorPane(), context);
                if (!result.wasFound() || result.isWrapped()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(getEditorPane());
                }
                break;
            case REPLACE_ALL:
                result = SearchEngine.replaceAll(getEditorPane(), context);
                break;
        }
        // Records the start of the match for showFindReplace to restore on hide, or null when
        // nothing was found, so the caret stays put.
        findReplace.putClientProperty(CARET_POSITION, result.wasFound() ? result.getMatchRange().getStartOffset() : null);
        String text;
        if (result.wasFound()) {
            text = "Text found; occurrences marked: " + result.getMarkedCount();
        } else if (type == SearchEvent.Type.MARK_ALL) {
            if (result.getMarkedCount() > 0) {
                text = "Occurrences marked: " + result.getMarkedCount();
            }
        }
    }

    /**
     * Tells the active <code>SearchEngine</code> to find the next occurrence of
     * the search pattern.
     *
     * @param goForward Whether to search forward.
     */
    private boolean findNext(boolean goForward) {
        SearchContext context;
        boolean found = false;
        // Runs only when the toolbar has non-empty search text; otherwise it returns false without
        // touching the editor.
        if ((context = findReplace.getSearchContext()) != null
                && context.getSearchFor() != null && !context.getSearchFor().isEmpty()) {
            // F3 passes true and Shift+F3 false, and this sets the direction on the toolbar's
            // context, so later toolbar searches keep that direction.
            context.setSearchForward(goForward);
            SearchResult result = SearchEngine.find(getEditorPane(), context);
            if ((found = result.wasFound())) {
                int start = result.getMatchRange().getStartOffset();
                findReplace.putClientProperty(CARET_POSITION, start);
                editor.requestFocus();
            }
        }
        return found;
    }

    /**
     * @return the selected text or null if no text is selected
     */
    public String getSelectedText() {
        return getEditorPane().getSelectedText();
    }

    /**
     * Find the proper syntax for the location
     * @param location the location of the selected file
     * @return the syntax style for the file extension or the detected content, or plain text
     */
    String getSyntax(FileObject location) {
        // Highlighting defaults to on when the SYNTAX_HIGHLIGHT parameter is absent.
        if (!getModel().getBoolParam(SYNTAX_HIGHLIGHT, true)) {
            return SyntaxConstants.SYNTAX_STYLE_NONE;
        }
        String syntax;
        // The extension is lowercased first, so "Main.JAVA" maps through "java" to the Java style.
        syntax = getSyntax(location.getName().getExtension().toLowerCase());
        if (syntax != null) {
            return syntax;
        }
        // For unmapped extensions, the loaded text is passed to SaveTextAction.guessExtension and
        // the guessed extension is mapped again; if that fails too, no highlighting is used.
        if (getEditorPane().getDocument() != null) {
            String text = getEditorPane().getText();
            syntax = getSyntax(SaveTextAction.guessExtension(text));
            if (syntax != null) {
                return syntax;
            }
        }
        return SyntaxConstants.SYNTAX_STYLE_NONE;
    }

    /**
     * Returns null for unknown extensions to signal that the content should be examined. "txt"
     * maps explicitly to no highlighting, so text files skip content guessing.
     */
    private String getSyntax(String extension) {
        switch (extension) {
            case "java":
                return SyntaxConstants.SYNTAX_STYLE_JAVA;
            case "groovy":
            case "gradle":
                return SyntaxConstants.SYNTAX_STYLE_GROOVY;
            case "kt":
            case "kts":
                return SyntaxConstants.SYNTAX_STYLE_KOTLIN;
            case "rb":
                return SyntaxConstants.SYNTAX_STYLE_RUBY;
            case "go":
                return SyntaxConstants.SYNTAX_STYLE_GO;
            case "js":
                return SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT;
            case "ts":
                return SyntaxConstants.SYNTAX_STYLE_TYPESCRIPT;
            case "py":
                return SyntaxConstants.SYNTAX_STYLE_PYTHON;
            case "html":
            case "htm":
                return SyntaxConstants.SYNTAX_STYLE_HTML;
            case "cs":
                return SyntaxConstants.SYNTAX_STYLE_CSHARP;
            case "properties":
                return SyntaxConstants.SYNTAX_STYLE_PROPERTIES_FILE;
            case "json":
                return SyntaxConstants.SYNTAX_STYLE_JSON;
            case "php":
                return SyntaxConstants.SYNTAX_STYLE_PHP;
            case "xml":
                return SyntaxConstants.SYNTAX_STYLE_XML;
            case "css":
                return SyntaxConstants.SYNTAX_STYLE_CSS;
            case "md":
                return SyntaxConstants.SYNTAX_STYLE_MARKDOWN;
            case "sh":
                return SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL;
            case "jsp":
                return SyntaxConstants.SYNTAX_STYLE_JSP;
            case "cpp":
                return SyntaxConstants.SYNTAX_STYLE_CPLUSPLUS;
            case "c":
                return SyntaxConstants.SYNTAX_STYLE_C;
            case "ini":
                return SyntaxConstants.SYNTAX_STYLE_INI;
            case "yml":
            case "yaml":
                return SyntaxConstants.SYNTAX_STYLE_YAML;
            case "bat":
            case "cmd":
                return SyntaxConstants.SYNTAX_STYLE_WINDOWS_BATCH;
            case "txt":
                return SyntaxConstants.SYNTAX_STYLE_NONE;
            default:
                return null;
        }
    }

    /**
     * Occurrence marking is switched on only for Java, Kotlin, C#, TypeScript and JSON; every
     * other style returns false.
     */
    boolean getMarkOccurrence(String syntax) {
        switch (syntax) {
            case SyntaxConstants.SYNTAX_STYLE_JAVA:
            case SyntaxConstants.SYNTAX_STYLE_KOTLIN:
            case SyntaxConstants.SYNTAX_STYLE_CSHARP:
            case SyntaxConstants.SYNTAX_STYLE_TYPESCRIPT:
            case SyntaxConstants.SYNTAX_STYLE_JSON:
                return true;
        }
        return false;
    }

    @Override
    public boolean accept(FileObject file) {
        // Files whose base name ends in ".class" are accepted whatever the superclass decides, so
        // they reach the .class handling in setNewLocation.
        if (file.getName().getBaseName().endsWith(".class")) {
            return true;
        }
        return super.accept(file);
    }

    @Override
    public void close() {
        super.close();
        // Resets the parameter so the next panel on this model starts with the toolbar hidden,
        // then detaches this panel from model changes and removes the panel-level shortcuts it
        // registered.
        getModel().setParam(SHOW_FIND_REPLACE, "false");
        getModel().getChangeListener().removePropertyChangeListener(this);
        EventUtils.removeShortcuts(this, new String[] {SHOW_FIND_REPLACE, "FindNext", "FindPrevious"});
    }
}
