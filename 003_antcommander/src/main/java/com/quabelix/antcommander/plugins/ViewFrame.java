/*
 * A standalone window that hosts one ViewPanel, mirrors its model's keyboard shortcuts and keeps
 * focus on the view component. The constructor adds the panel, applies window properties, binds
 * Escape to a closing event and copies each action accelerator into the root pane. setViewPanel
 * closes any earlier panel, sets the title and icon, and registers this frame with the model.
 * Window events steer focus: opening and activation focus the view component, and iconifying
 * remembers the focus owner so deiconifying can restore it. Closing closes the panel and asks
 * FocusTracker to restore focus.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.actions.FileOpenAction;
import com.quabelix.antcommander.actions.ReplacePanelAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileTransferHandler;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.GraphicsUtils;
import com.quabelix.ui.LookAndFeelManager;
import com.quabelix.ui.WindowUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jiconfont.swing.IconFactory;

import org.apache.commons.vfs2.FileObject;

public final class ViewFrame extends JFrame implements WindowFocusListener, WindowListener {

    private ViewPanel viewPanel;
    private Component lastFocusOwner;

    public ViewFrame(ViewPanel viewPanel) throws HeadlessException {
        Model model = viewPanel.getModel();
        getContentPane().add(viewPanel);
        WindowUtils.applyWindowProperties(model.getParent(), this, viewPanel, model.getApp().getMainFrame());
        setViewPanel(viewPanel);
        addWindowListener(this);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Escape dispatches a WINDOW_CLOSING event instead of disposing directly, so windowClosing
        // runs and the panel is closed just as with the window's close button.
        EventUtils.addShortcut(getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW, KeyEvent.VK_ESCAPE, 0, "escapeClose", (e) -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        initShortcuts();
        if (model.getApp().isPro()) {
            // Only when isPro is true, dropped files replace the panel with the viewer chosen for
            // the file; this.viewPanel is read at drop time, so whichever panel is current gets
            // replaced.
            setTransferHandler(new FileTransferHandler((file) -> {
                ReplacePanelAction.replacePanel(model.getParent(), this.viewPanel, FileOpenAction.chooseViewer(model.getParent(), file), file);
            }, false));
        }
    }

    public final void updateTitle(FileObject file) {
        String fullName = viewPanel.getModel().getRscString("Application.FullName");
        // File and directory viewers show the decoded base name before the application's full
        // name, such as "notes.txt - " followed by it; a directory or null shows the full name
        // alone, and other panels append the model's Name parameter.
        if (viewPanel.getCapabilities().contains(ViewPanel.ViewCapability.ViewFile) || viewPanel.getCapabilities().contains(ViewPanel.ViewCapability.ViewDirectory)) {
            if (file == null || FileObjectUtils.isDirectory(file)) {
                setTitle(fullName);
            } else {
                setTitle(FileObjectNames.getDecodedBaseName(file) + " - " + fullName);
            }
        } else {
            setTitle(fullName + " - " + viewPanel.getModel().getParam("Name"));
        }
    }

    private void initShortcuts() {
        ActionMap actionMap = viewPanel.getModel().getActionContext().getActionMap();
        // Only actions with an accelerator are bound, under the same key in the root pane's input
        // and action maps, so they fire whenever the window has focus.
        for (Object obj : actionMap.allKeys()) {
            Action action = actionMap.get(obj);
            KeyStroke key = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
            if (key != null) {
                getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, obj);
                getRootPane().getActionMap().put(obj, action);
            }
        }
    }

    public final ViewPanel getViewPanel() {
        return viewPanel;
    }

    public final void setViewPanel(ViewPanel viewPanel) {
        // The replaced panel is closed before the new one is stored.
        if (this.viewPanel != null) {
            this.viewPanel.close();
        }
        this.viewPanel = viewPanel;
        updateTitle(null);
        Image image = IconFactory.buildFontImage(viewPanel.getModel().getParam("Icon"), 64.0F, new double[]{1.0, 0.25});
        if (image != null) {
            if (Color.WHITE.equals(UIManager.get("Button.foreground")) && !LookAndFeelManager.isFlatLnf()) {
                // Light icon, probably dark L&F
                image = GraphicsUtils.darken(image);
            }
            setIconImage(image);
        }
        // Registers this window so LocationModel.getFrame returns it instead of looking one up.
        viewPanel.getModel().setFrame(this);
    }

    @Override
    public final void windowGainedFocus(WindowEvent e) {
    }

    @Override
    public final void windowLostFocus(WindowEvent e) {
    }

    @Override
    public final void windowOpened(WindowEvent e) {
        // The view component found through PanelViewUtils receives focus as soon as the window
        // opens.
        Component viewComponent = PanelViewUtils.getViewComponent(viewPanel);
        // Show view frame directly with the view component focused
        viewComponent.requestFocus();
    }

    @Override
    public final void windowClosing(WindowEvent e) {
        viewPanel.close();
        // Unmarking the panel and restoring focus elsewhere wait until the closing event has been
        // handled.
        SwingUtilities.invokeLater(() -> {
            viewPanel.setFocused(false);
            FocusTracker.getInstance().restoreFocus();
        });
    }

    @Override
    public final void windowClosed(WindowEvent e) {
    }

    @Override
    public final void windowIconified(WindowEvent e) {
        // Remembered so windowDeiconified can give focus back to the same component.
        lastFocusOwner = getFocusOwner();
        if (lastFocusOwner != null) {
            lastFocusOwner.requestFocusInWindow();
        }
    }

    @Override
    public final void windowDeiconified(WindowEvent e) {
        if (lastFocusOwner != null) {
            lastFocusOwner.requestFocus();
        }
    }

    @Override
    public final void windowActivated(WindowEvent e) {
        // Focus is moved only when the window is valid and the panel is not already marked as
        // focused.
        if (e.getWindow().isValid() && !viewPanel.isFocused()) {
            PanelViewUtils.getViewComponent(viewPanel).requestFocus();
        }
    }

    @Override
    public final void windowDeactivated(WindowEvent e) {
    }

}
