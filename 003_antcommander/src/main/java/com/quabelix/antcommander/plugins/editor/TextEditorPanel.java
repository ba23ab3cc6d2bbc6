/*
 * Shows a file in a Swing JEditorPane whose content type comes from the model's MimeType
 * parameter. Plain text is read from the file stream, and any other type is loaded from the file
 * URL, falling back to a raw stream read if that fails. HTML content is kept read-only, and the
 * inner HyperlinkHandler sends link clicks either to the external browser or back into the model
 * and this pane.
 */
package com.quabelix.antcommander.plugins.editor;

import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.NoObfuscationName;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;

/**
 * Simple editor based on a {@link JEditorPane}; the content type is taken from the MimeType parameter.
 */
@NoObfuscationName
public class TextEditorPanel extends AbstractEditorPanel {
    public static final String SEARCH_CRITERIA = "SearchCriteria";
    public static final String MIME_TYPE = "MimeType";

    /**
     * True when the MimeType parameter is "text/html"; it makes the pane non-editable even for
     * writable files.
     */
    protected boolean htmlEditor;

    public TextEditorPanel(LocationModel model) throws PanelCreationException {
        super(model);
    }

    @Override
    public JComponent initUI() {
        editor = new JEditorPane();
        PanelViewUtils.applyStyle(getModel(), editor);
        JScrollPane scrollEditor = PanelViewUtils.wrapInScrollPane(getModel(), editor);
        add(scrollEditor, "center, push, grow");
        scrollEditor.setPreferredSize(new Dimension(640, 640));
        initListeners();
        return scrollEditor;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        EditorSetup.configure(editor);
        getEditorPane().addHyperlinkListener(new HyperlinkHandler());
    }

    @Override
    public void setNewLocation(FileObject newLocation) {
        closeTextFile();
        openingError = null;
        String contentType = getModel().getParam(MIME_TYPE);
        // Without a MimeType parameter, the content type from the previous load stays in effect,
        // along with htmlEditor.
        if (contentType != null) {
            getEditorPane().setContentType(contentType);
            htmlEditor = contentType.equals("text/html");
        }
        // A null location leaves the pane empty and returns before the superclass is told of any
        // new location.
        if (newLocation == null) {
            return;
        }
        try {
            if ("text/plain".equals(contentType)) {
                try (FileContent content = newLocation.getContent(); InputStream inputStream = content.getInputStream()) {
                    getEditorPane().read(inputStream, newLocation.getName());
                }
            } else {
                URL url = newLocation.getURL();
                getEditorPane().setPage(url);
            }
            // Runs only after a successful first load, so on the fallback path the pane keeps its
            // previous editable state.
            editor.setEditable(newLocation.isWriteable() && !htmlEditor);
        } catch (IOException e) {
            // Any IOException from the first attempt retries with a raw stream read; only a
            // failure of that retry is recorded as the opening error.
            try (FileContent content = newLocation.getContent(); InputStream inputStream = content.getInputStream()) {
                getEditorPane().read(inputStream, newLocation.getName());
            } catch (IOException e1) {
                openingError = e1;
            }
        }
        super.setNewLocation(newLocation);
    }

    @Override
    public JEditorPane getEditorPane() {
        return (JEditorPane) editor;
    }

    final class HyperlinkHandler implements HyperlinkListener {
        /**
         * Captures the enclosing panel so the handler can reach its model and editor.
         */
        private TextEditorPanel owner;

        HyperlinkHandler() {
            this.owner = TextEditorPanel.this;
        }

        @Override
        public final void hyperlinkUpdate(HyperlinkEvent hev) {
            if (hev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String link = hev.getURL().toExternalForm();
                // Links with target "_blank", or text starting with "http" (which includes https),
                // open in the desktop browser.
                if ("_blank".equalsIgnoreCase((String) ((SimpleAttributeSet) hev.getSourceElement().getAttributes().getAttribute(HTML.Tag.A)).getAttribute(HTML.Attribute.TARGET))
                    || link.startsWith("http")) {
                    DesktopUtils.browse(link);
                } else {
                    // Frame link events are handed to the HTMLDocument so that it updates only the
                    // targeted frame.
                    if (hev instanceof HTMLFrameHyperlinkEvent) {
                        HTMLFrameHyperlinkEvent event = (HTMLFrameHyperlinkEvent)hev;
                        HTMLDocument owner = (HTMLDocument) this.owner.editor.getDocument();
                        owner.processHTMLFrameHyperlinkEvent(event);
                    } else {
                        // Other links are passed to the model's createFile. With no fragment, or a
                        // bare "#" or "#_top" fragment, the view scrolls to the top. For example,
                        // "page.html#intro" scrolls to the anchor "intro".
                        owner.getModel().createFile(link);
                        if ((link.indexOf('#') == -1) || link.endsWith("#") || link.endsWith("#_top")) {
                            owner.editor.scrollRectToVisible(new Rectangle(0, 0));
                        } else if (link.indexOf('#') != -1) {
                            owner.getEditorPane().scrollToReference(link.substring(link.indexOf('#') + 1));
                        }
                    }
                }
            }
        }
    }
}
