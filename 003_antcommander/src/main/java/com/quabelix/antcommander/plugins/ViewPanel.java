package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.actions.LinkPanelAction;
import com.quabelix.antcommander.actions.LocationAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.browse.BreadcrumbPanel;
import com.quabelix.io.LogManager;
import com.quabelix.ui.ColorUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.components.StatusBar;
import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

@NoObfuscation
public abstract class ViewPanel extends JPanel {

    /**
     * Client property key; the value is the epoch milliseconds of the last setNewLocation() call.
     */
    public static final String LAST_UPDATE_TIME = "LastUpdateTime";

    protected BreadcrumbPanel breadcrumb;

    private Component mainComponent;

    protected StatusBar statusBar;

    /** The root location of this panel */
    private final LocationModel model;

    /**
     * Flag indicating if this panel has focus
     */
    private boolean hasFocus;

    private boolean closed;

    private Timer reloadTimer;

    public enum ViewCapability {
        /** Display content of a file */
        ViewFile,
        /** Display list of files of a directory */
        ViewDirectory,
        /** Allow to select files */
        SelectFiles,
        /** Can copy something to other location */
        CopyTo,
        /** Can copy text data to the clipboard */
        CopyText
    }

    /**
     * Create main panel for the plugin.
     * @param model the model to use to populate the panel
     * @throws PanelCreationException when creation fail
     */
    public ViewPanel(final LocationModel model) throws PanelCreationException {
        this.model = model;
        setName(model.getName());
        // The model is linked to this panel before initUI() runs, so subclass setup can already
        // reach it through the model.
        model.setViewPanel(this);
        setLayout(new MigLayout("fill"));
        setOpaque(false);
        // Deferred to the event queue so the handler is created only after the subclass
        // constructor has finished.
        SwingUtilities.invokeLater(() -> new FileDragDropHandler(this));
        if (!getModel().getParam("AutoRefresh").isEmpty()) {
            startTimer();
        }
        try {
            mainComponent = initUI();
        } catch (PanelCreationException ex) {
            if (reloadTimer != null) {
                reloadTimer.stop();
                reloadTimer = null;
            }
            throw ex;
        }
        EnumSet<ViewCapability> capabilities = getCapabilities();
        boolean canView = capabilities.contains(ViewCapability.ViewFile) || capabilities.contains(ViewCapability.ViewDirectory);
        // With the default false for NotFocusable, a breadcrumb exists whenever the panel is
        // focusable; the navigation callback is only set when the panel can view files or
        // directories.
        if (canView || !model.getBoolParam("NotFocusable", false)) {
            breadcrumb = new BreadcrumbPanel(getModel(), canView ? fsi -> accept(fsi.getFile()) : null);
            add(breadcrumb, "dock north");
        }
        initToolbar();
        statusBar = initStatusbar();
        // Set a new location if not empty
        if (!model.getParam("Location").isEmpty()) {
            model.createFile(model.getParam("Location"));
        }
        if (!model.getParam("LinkToPanel").isEmpty()) {
            LinkPanelAction.linkPanels(this, null);
        }
    }

    /**
     * Initialize UI of this panel. This will be always called.
     *
     * @return the main component holding the panel content
     * @throws PanelCreationException
     */
    public abstract Component initUI() throws PanelCreationException;

    /**
     * Get the main component of the panel
     *
     * @return the main component of the panel
     */
    public Component getMainComponent() {
        return mainComponent;
    }


    /** Initialize this panel's toolbar. Override this method to replace existing toolbar. */
    protected JToolBar initToolbar() {
        if (model.getBoolParam("HideToolbar") || model.getParam("PanelToolbar").isEmpty()) {
            return null;
        } else {
            // PanelToolbar is a comma separated list of actions.
            String[] toolbarParams = StringUtils.toStringArray(model.getParam("PanelToolbar"), ",");
            JToolBar toolbar = getModel().getActionContext().createToolBar((Object[]) toolbarParams);
            // Binds the toolbar actions' key strokes to this panel.
            EventUtils.registerKeyStrokes(this, toolbar);
            this.add(toolbar, "dock north");
            return toolbar;
        }
    }

    /** Initialize this panel's statusbar. Override this method to replace existing statusbar. */
    protected StatusBar initStatusbar() {
        if (model.getBoolParam("HideStatusbar")) {
            return null;
        } else {
            List<Supplier<String>> infosSuppliers = getStatusBarInfosSuppliers();
            if (infosSuppliers.isEmpty()) {
                return null;
            } else {
                StatusBar statusBar = new StatusBar(infosSuppliers);
                this.add(statusBar, "dock south");
                return statusBar;
            }
        }
    }

    /**
     * Get the statusbar information suppliers. Implement this method to display specific information.
     * This method is not called when the statusbar is hidden.
     * @return list of functions returning strings.
     */
    protected List<Supplier<String>> getStatusBarInfosSuppliers() {
        return Collections.emptyList();
    }

    /**
     * Set a new root location for this panel.
     *
     * @param newLocation the new location
     */
    public void setNewLocation(final FileObject newLocation) {
        EnumSet<ViewCapability> capabilities = getCapabilities();
        if (capabilities.contains(ViewCapability.ViewFile) || capabilities.contains(ViewCapability.ViewDirectory)) {
            // The breadcrumb always exists here, as these capabilities make canView true in the
            // constructor.
            breadcrumb.setCurrentFolder(newLocation);
        }
        Window window = SwingUtilities.windowForComponent(this);
        if (window instanceof ViewFrame) {
            ((ViewFrame) window).updateTitle(newLocation);
        }
        if (statusBar != null) {
            statusBar.refreshContent();
        }
        // Store last update time in the component
        putClientProperty(LAST_UPDATE_TIME, System.currentTimeMillis());
    }

    /**
     * Handle dropping new files into this view.
     * @param sourceDirectory the original location
     * @param files the files being dropped
     * @param copy if files should be copied
     */
    public void drop(FileObject sourceDirectory, final List<FileObject> files, final boolean copy) throws IOException {
        if (!files.isEmpty()) {
            model.resolveLocation(files.get(0));
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Layout sizes under 80 pixels fall back to 200 by 300; example: 50 by 500 becomes 200 by
        // 500. PanelWidth and PanelHeight override either dimension.
        int width = size.width < 80 ? 200 : size.width;
        if (!model.getParam("PanelWidth").isEmpty()) {
            width = model.getIntParam("PanelWidth", 200);
        }
        int height = size.height < 80 ? 300 : size.height;
        if (!model.getParam("PanelHeight").isEmpty()) {
            height = model.getIntParam("PanelHeight", 300);
        }
        return new Dimension(width, height);
    }

    @Override
    public boolean isFocusTraversable() {
        if (model.getBoolParam("NotFocusable")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Set the focus on this panel.
     *
     * @param focused true if it should have focus, false otherwise
     */
    public void setFocused(final boolean focused) {
        // NotFocusable panels return here, which is the case where the breadcrumb may not have
        // been created.
        if (focused == hasFocus || model.getBoolParam("NotFocusable")) {
            return;
        }
        // Highlight the breadcrumb of the focused panel
        Color background = UIManager.getColor("Panel.background");
        if (focused) {
            // The focused breadcrumb is made brighter on dark backgrounds and darker on light
            // ones; an unfocused one gets the plain background back.
            if (ColorUtils.isDark(background, 0.8)) {
                background = background.brighter();
            } else {
                background = background.darker();
            }
        }
        breadcrumb.setOpaque(true);
        breadcrumb.setBackground(background);
        this.hasFocus = focused;
    }

    /**
     * Check if this panel has the focus.
     *
     * @return true has focus, false otherwise
     */
    public boolean isFocused() {
        return hasFocus;
    }

    /**
     * Start a timer to auto refresh this panel.
     */
    protected void startTimer() {
        int delay = model.getIntParam("AutoRefresh", -1);
        // -1 means there is no usable AutoRefresh delay, so no timer is created; otherwise the
        // delay is in milliseconds.
        if (delay == -1) {
            return;
        }
        // LAZY_RELOAD is used for every tick of the refresh timer.
        reloadTimer = new Timer(delay, ae -> new LocationAction(getModel(), LocationAction.LocationType.LAZY_RELOAD).perform(null));
        reloadTimer.start();
    }

    /**
     * Check if this panel accepts the file, i.e. it makes this file retrievable.
     * @param file the file to accept
     * @return true if the panel accepts the file, false otherwise
     */
    public boolean accept(final FileObject file) {
        return true;
    }

    /**
     * Copy text data to the clipboard.
     * For example, when the text in a text editor is selected.
     * @param text the text being copied
     */
    public void copyText(final String text) {
    }

    public EnumSet<ViewCapability> getCapabilities() {
        return EnumSet.noneOf(ViewCapability.class);
    }

    /**
     * close the view panel to free up resources.
     */
    public void close() {
        if (model.getLocation() != null) {
            // Closing the location releases the resources held by the file object.
            try {
                model.getLocation().close();
            } catch (IOException ex) {
                LogManager.logError(ex);
            }
        }
        // Removes every listener on the model, including those not added by this panel.
        for (PropertyChangeListener listener : model.getChangeListener().getPropertyChangeListeners()) {
            model.getChangeListener().removePropertyChangeListener(listener);
        }
        // The null check lets close() be called more than once.
        if (reloadTimer != null) {
            reloadTimer.stop();
            reloadTimer = null;
        }
        this.closed = true;
    }

    /**
     * Check if this view panel has been closed.
     *
     * @return true if it has, false otherwise
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Get model used to create this panel.
     *
     * @return model of this panel
     */
    public LocationModel getModel() {
        return model;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    @Override
    public String toString() {
        FileObject location = model.getLocation();
        if (location == null) {
            return super.toString();
        } else {
            return FileObjectNames.getDisplayName(location);
        }
    }
}
