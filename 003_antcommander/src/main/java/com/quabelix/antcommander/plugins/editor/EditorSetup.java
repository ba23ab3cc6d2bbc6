package com.quabelix.antcommander.plugins.editor;

import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Common setup of the plain text editor: the look and feel font and colours, and Ctrl + mouse
 * wheel to change the font size as in the rich text editor.
 */
final class EditorSetup {

    private EditorSetup() {
    }

    static void configure(JTextComponent editor) {
        // HTML and styled text use the font and colours of the look and feel
        editor.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        editor.addMouseWheelListener(mwe -> {
            if (mwe.isControlDown() && (mwe.getWheelRotation() != 0)) {
                Font font = editor.getFont();
                float size2D = font.getSize2D();
                if ((mwe.getWheelRotation() > 0) && (size2D >= 8)) {
                    editor.setFont(font.deriveFont(size2D - 1));
                } else if (mwe.getWheelRotation() < 0) {
                    editor.setFont(font.deriveFont(size2D + 1));
                }
            } else {
                // The wheel listener keeps plain scrolling from the scroll pane: hand it over
                JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, editor);
                if (scrollPane != null) {
                    scrollPane.dispatchEvent(SwingUtilities.convertMouseEvent(editor, mwe, scrollPane));
                }
            }
        });
    }
}
