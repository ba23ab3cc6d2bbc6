/*
 * View that measures each child of the current folder in the background and shows the sizes as a
 * grid, a chart or a treemap panel, chosen by the TreeMapType parameter. setNewLocation starts a
 * scan through AsyncUIUtils, getFiles collects and sorts the sizes, and showFilesMap or showError
 * then replaces the main panel's content. Two volatile fields coordinate the background work with
 * the UI: scanning lets the stop button end a scan early, and scanGeneration makes a newer scan
 * discard the callbacks of older ones. Changing FilesOnly, DirectoriesOnly or TreeMapType triggers
 * a fresh scan of the current location.
 */
package com.quabelix.antcommander.plugins.treemap;

import com.quabelix.actions.PropertyAction;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.LogManager;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.components.graph.ChartType;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelector;

/**
 * View to display TreeMap of a folder content
 */
public class TreeMapPanel extends ViewPanel implements PropertyChangeListener {

    public static final String FILES_ONLY = "FilesOnly";
    public static final String DIRECTORIES_ONLY = "DirectoriesOnly";
    private static final String TREE_MAP_TYPE = "TreeMapType";

    private JPanel jpMainPanel;
    private JProgressBar jpbScanning;
    private JButton jbStop;
    /**
     * Cleared by the stop button, by showFilesMap and by showError. getFiles and the folder-size
     * supplier check it while measuring.
     */
    private volatile boolean scanning;
    /**
     * Incremented for each requested scan; only the latest scan may continue and show its result.
     */
    private volatile int scanGeneration;

    public TreeMapPanel(LocationModel model) throws PanelCreationException {
        super(model);
    }

    @Override
    public JComponent initUI() throws PanelCreationException {
        jpMainPanel = new JPanel(new BorderLayout());
        jpMainPanel.add(new JLabel("Computing size..."));
        add(jpMainPanel, "center, push, grow");
        initListeners();
        return jpMainPanel;
    }

    private void initListeners() {
        new PropertyAction(getModel(), FILES_ONLY);
        new PropertyAction(getModel(), DIRECTORIES_ONLY);
        PropertyAction pa = new PropertyAction(getModel(), TREE_MAP_TYPE, false, false);
        String[] values = { "Grid", "SpaceMongerOne", "Disc", "HorizontalBar", "VerticalBar"};
        // Each possible value gets a display label from the resource key
        // Action.TreeMapType<value>.text, for example Action.TreeMapTypeGrid.text.
        pa.setPossibleValues(values, CollectionUtils.convert(t -> getModel().getRscString("Action." + TREE_MAP_TYPE + t + ".text"), values).toArray(new String[0]));

        getModel().getChangeListener().addPropertyChangeListener(FILES_ONLY, this);
        getModel().getChangeListener().addPropertyChangeListener(DIRECTORIES_ONLY, this);
        getModel().getChangeListener().addPropertyChangeListener(TREE_MAP_TYPE, this);
    }

    @Override
    public void setNewLocation(FileObject newLocation) {
        // The flags are read before the scan starts, so the background task works with fixed
        // values even if the parameters change meanwhile.
        boolean filesOnly = getModel().getBoolParam(FILES_ONLY);
        boolean foldersOnly = getModel().getBoolParam(DIRECTORIES_ONLY);
        super.setNewLocation(newLocation);
        // The progress bar and stop button exist only after initToolbar has run, hence the null
        // check.
        if (jpbScanning != null) {
            jpbScanning.setVisible(true);
            jbStop.setVisible(true);
        }
        scanning = true;
        // Each callback compares this captured number with the current one, so results from a scan
        // replaced by a later one are dropped.
        int generation = ++scanGeneration;
        AsyncUIUtils.processInBackground(() -> getFiles(newLocation, filesOnly, foldersOnly),
                result -> { if (generation == scanGeneration) { showFilesMap(result); } },
                ex -> { if (generation == scanGeneration) { showError(ex); } });
    }

    Map<FileObject, Long> getFiles(FileObject newLocation, boolean filesOnly, boolean foldersOnly) throws Exception {
        FileSelector selector;
        // FilesOnly takes precedence when both flags are set. With neither flag set, every child
        // is measured.
        if (filesOnly) {
            selector = FileSelectors.allOf(FileSelectors.CHILDREN_SELECTOR, FileSelectors.FILES_SELECTOR);
        } else if (foldersOnly) {
            selector = FileSelectors.allOf(FileSelectors.CHILDREN_SELECTOR, FileSelectors.FOLDERS_SELECTOR);
        } else {
            selector = FileSelectors.CHILDREN_SELECTOR;
        }
        int generation = scanGeneration;
        FileObject[] children = newLocation.findFiles(selector);
        Map<FileObject, Long> sizeMap = new HashMap<>();
        for (FileObject child : children) {
            // When the scan is stopped, the loop ends early. The sizes gathered so far are still
            // returned and shown, because the generation has not changed.
            if (!scanning || generation != scanGeneration) { break; } // Stop when scanning finished
            if (FileObjectUtils.isDirectory(child)) {
                // The supplier lets the folder-size computation stop as soon as the scan is
                // stopped or superseded.
                sizeMap.put(child, FileObjectUtils.getFolderSize(child, () -> scanning && generation == scanGeneration));
            } else {
                sizeMap.put(child, FileObjectUtils.getSize2(child));
            }
        }
        Map<FileObject, Long> sortedFolders = CollectionUtils.sortByValues(sizeMap);
        return sortedFolders;
    }

    void showFilesMap(Map<FileObject, Long> sortedFolders) {
        if (jpbScanning != null) {
            jpbScanning.setVisible(false);
            jbStop.setVisible(false);
        }
        scanning = false;
        JPanel filesPanel = getFilesPanel(sortedFolders);
        jpMainPanel.removeAll();
        jpMainPanel.add(filesPanel);
        jpMainPanel.revalidate();
    }

    JPanel getFilesPanel(Map<FileObject, Long> sortedFolders) {
        String treeMapType = getModel().getParam(TREE_MAP_TYPE);
        // Disc, HorizontalBar and VerticalBar use a chart. SpaceMongerOne builds a TreemapPanel
        // from the model alone, without the scanned sizes. Any other value, including Grid, falls
        // back to the grid layout.
        if (StringUtils.equalsAny(treeMapType, "Disc", "HorizontalBar", "VerticalBar")) { // Use a chart
            return new TreeMapChartPanel(getModel(), sortedFolders, treeMapType.equals("HorizontalBar") ? ChartType.HORIZONTAL_BAR :
                    (treeMapType.equals("VerticalBar") ? ChartType.VERTICAL_BAR : ChartType.DISC));
        } else if (StringUtils.equalsAny(treeMapType, "SpaceMongerOne")) { // Use Treemap
            return new TreemapPanel(getModel());
        } else {
            return new TreeMapLayoutPanel(getModel(), sortedFolders);
        }
    }

    void showError(Exception ex) {
        if (jpbScanning != null) {
            jpbScanning.setVisible(false);
            jbStop.setVisible(false);
        }
        scanning = false;
        LogManager.logError(ex);
        jpMainPanel.removeAll();
        jpMainPanel.add(new JLabel("Failed: " + ex.getMessage()));
        jpMainPanel.revalidate();
    }

    @Override
    public JToolBar initToolbar() {
        JToolBar toolBar = super.initToolbar();
        jpbScanning = new JProgressBar();
        jpbScanning.setIndeterminate(true);
        jpbScanning.setString(getModel().getRscString("TreeMap.Scanning.text"));
        jpbScanning.setStringPainted(true);
        jbStop = IconFontSwing.buildButton(GoogleMaterialDesignIcons.CANCEL);
        jbStop.setToolTipText(getModel().getRscString("TreeMap.StopScanning.text"));
        // Only lowers the flag; the running scan notices it at its next check.
        jbStop.addActionListener(e -> scanning = false);
        toolBar.add(jpbScanning);
        toolBar.add(jbStop);
        jpbScanning.setVisible(false);
        jbStop.setVisible(false);
        return toolBar;
    }

    @Override
    public boolean accept(FileObject fo) {
        return FileObjectUtils.isDirectory(fo);
    }

    @Override
    public EnumSet<ViewPanel.ViewCapability> getCapabilities() {
        return EnumSet.of(ViewPanel.ViewCapability.ViewDirectory);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any of the three watched parameters rescans the current location, even a change of
        // display type alone.
        setNewLocation(getModel().getLocation());
    }

}
