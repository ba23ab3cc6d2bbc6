package com.quabelix.antcommander.dialogs;

import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Utility methods for dialogs
 */
public final class DialogUtils2 {

     /**
     * Show an internal frame that looks like an internal dialog.
     * 
     * @param component the component to show
     * @param parent the parent component
     */
    public static JInternalFrame showInternalFrame(JComponent component, JComponent parent) {
        // Arguments are resizable, closable, not maximizable and iconifiable; the title starts as
        // the component's name.
        JInternalFrame frame = new JInternalFrame(component.getName(), true, true,
                false, true);
        // Neither the frame nor the component takes focus, so the component that opened the frame
        // keeps keyboard focus.
        frame.setRequestFocusEnabled(false);
        frame.setFocusable(false);
        component.setRequestFocusEnabled(false);
        component.setFocusable(false);
        // Walks up to the enclosing root pane. A popup menu sits outside the window's component
        // tree, so its invoker is followed instead of its parent. The cast below assumes a
        // JRootPane was reached.
        while (parent instanceof JComponent && !(parent instanceof JRootPane)) {
            if (parent instanceof JPopupMenu) {
                parent = (JComponent) ((JPopupMenu) parent).getInvoker();
            } else {
                parent = (JComponent) parent.getParent();
            }
        }
        JLayeredPane desktop = ((JRootPane) parent).getLayeredPane();
        // MODAL_LAYER keeps the frame above the default and palette layers of the window content.
        desktop.add(frame, JLayeredPane.MODAL_LAYER);
        // A "Window.Title" client property overrides the name-based title.
        if (component.getClientProperty("Window.Title") != null) {
            frame.setTitle((String) component.getClientProperty("Window.Title"));
        }
        Container panel = frame.getContentPane();
        panel.setLayout(new BorderLayout());
        panel.add(component, BorderLayout.CENTER);
        // Closing only hides the frame, so the returned frame stays in the layered pane and can be
        // shown again.
        frame.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        // The size is read after pack, because the frame has no size before it.
        frame.pack();
        Dimension size = frame.getSize();
        // Placed at the top-right corner of the root pane. For example, a root pane 800 wide and a
        // frame 300 wide give x = 500.
        frame.setLocation(parent.getSize().width - size.width, 0);
        frame.setVisible(true);
        return frame;
    }
    
    /**
     * Returns the text component if the caller is a text component or a popup
     * menu owned by a text component.
     * 
     * @param component the component
     * @return null if it is not a text component
     */
    public static JTextComponent findTextComponent(JComponent component) {
        // Tests start with the parent, not the component itself. Menu items lead to their popup's
        // invoker; other components lead to their parent. The cast at the popup branch assumes a
        // non-menu-bar parent is a JPopupMenu.
        while (component != null) {
            if (component instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) component;
                JComponent parent = (JComponent) menuItem.getParent();
                if (parent instanceof JMenuBar) {
                    // Items in a menu bar have no text component owner.
                    return null;
                } else {
                    JComponent invoker = (JComponent) ((JPopupMenu) parent).getInvoker();
                    if (invoker instanceof JTextComponent) {
                        return (JTextComponent) invoker;
                    } else {
                        component = invoker;
                    }
                }
            } else {
                Container parent = (Container) component.getParent();
                if (parent instanceof JTextComponent) {
                    return (JTextComponent) parent;
                } else if (parent instanceof JComponent) {
                    component = (JComponent) parent;
                } else {
                    // A non-JComponent container, such as the window, ends the search.
                    return null;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the view panel if the caller is a view panel or a popup menu
     * owned by a view panel.
     * 
     * @param component the component
     * @return null if it is not a view panel
     */
    public static ViewPanel findViewPanel(JComponent component) {
        // Same walk as findTextComponent, stopping at a ViewPanel instead.
        while (component != null) {
            if (component instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) component;
                JComponent parent = (JComponent) menuItem.getParent();
                if (parent instanceof JMenuBar) {
                    return null;
                } else {
                    JComponent invoker = (JComponent) ((JPopupMenu) parent).getInvoker();
                    if (invoker instanceof ViewPanel) {
                        return (ViewPanel) invoker;
                    } else {
                        component = invoker;
                    }
                }
            } else {
                Container parent = (Container) component.getParent();
                if (parent instanceof ViewPanel) {
                    return (ViewPanel) parent;
                } else if (parent instanceof JComponent) {
                    component = (JComponent) parent;
                } else {
                    return null;
                }
            }
        }
        return null;
    }
    
    /** Create panel l'erreur: exception, stack trace et un message. */
    public static JPanel createErrorPanel(Exception e, String message) {
        // The message goes above a 40 by 110 scrolling text area. The area holds a report request,
        // the class name, the message and the full stack trace.
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.setBorder(new EmptyBorder(5, 5, 5, 5));
        p.add(new JLabel(message), BorderLayout.NORTH);
        StringWriter writer = new StringWriter();
        // Printing into a StringWriter captures the trace as text.
        e.printStackTrace(new PrintWriter(writer));
        String stackTrace = "Please report the error to support@vendor.example"
                + "\n\n" + e.getClass().getName() + "\n" + e.getMessage() + "\n"
                + writer.toString() + "\n\n" + "Thank you.";
        JTextArea area = new JTextArea(stackTrace, 40, 110);
        p.add(new JScrollPane(area), BorderLayout.CENTER);
        return p;
    }

    /**
     * Show exception in a modal dialog.
     * 
     * @param e the exception
     * @param model the model
     */
    public static void showError(Exception e, Model model) {
        // The exception message is the prefix; a null or empty message falls back to the class
        // name.
        showErrorDialog(e.getMessage(), e, model);
    }
    
    /**
     * Show exception in a modal dialog.
     * 
     * @param messagePrefix the message to show
     * @param e the exception
     * @param model model
     */
    public static void showErrorDialog(String messagePrefix, Exception e, Model model) {
        // The exception must not be null: its class name is the fallback text.
        if (messagePrefix == null || messagePrefix.equals("")) {
            messagePrefix = e.getClass().getName();
        }
        // Cancellations are neither logged nor shown. "java.lang.ThreadDeath" only matches when
        // the prefix fell back to the class name.
        if (messagePrefix.contains("Canceled by user.") || messagePrefix.contains("Operation canceled by user.") || messagePrefix.equals("java.lang.ThreadDeath")) {
            // Do not report to user.
            return;
        }
        // Logged before the dialog, which blocks until dismissed.
        LogManager.logError(e);
        StringBuilder builder = new StringBuilder(256);
        builder.append("<html><body>");
        // HTML in a JLabel ignores newlines, so line breaks become <br>. The platform separator is
        // replaced first, so "\r\n" gives one <br> with no stray "\r".
        builder.append(messagePrefix.replace(System.getProperty("line.separator"), "<br>").replace("\n", "<br>"));
        // Only the direct cause is shown, and only when it has a message.
        if ((e.getCause() != null) && (e.getCause().getMessage() != null)) {
            builder.append("<br><br>caused by ").append(e.getCause().getMessage()
                .replace(System.getProperty("line.separator"), "<br>").replace("\n", "<br>"));
        }
        builder.append("</body></html>");
        JLabel msgText = new JLabel(builder.toString());
        JOptionPane.showMessageDialog(model.getApp().getMainFrame(), msgText, "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    
}
