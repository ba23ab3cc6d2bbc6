/*
 * Shows the entries found under a location as a grid of cells sized by each entry's size value,
 * and keeps a tree of those sizes for a separate graph action. setNewLocation runs getFiles in the
 * background, passes its tree back through a thread-local and an atomic reference, and hands the
 * size map to showFilesMap or the failure to showError. A generation counter drops results from
 * loads that a newer call has replaced.
 */
package com.quabelix.antcommander.plugins.generic;

import com.quabelix.actions.PropertyAction;
import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.a.e_2;
import com.quabelix.antcommander.a.f_2;
import com.quabelix.antcommander.a.l;
import com.quabelix.antcommander.actions.file.v;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.h;
import com.quabelix.io.LogManager;
import com.quabelix.model.Node;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.util.CollectionUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelector;

/**
 * TreeMap panel for resources
 */
public class TreeMapPanel extends ViewPanel implements PropertyChangeListener {

    /**
     * Each key names both a boolean model parameter read by setNewLocation and a property whose
     * change makes propertyChange reload the panel.
     */
    public static final String FILES_ONLY = "FilesOnly";
    public static final String DIRECTORIES_ONLY = "DirectoriesOnly";
    
    private JPanel jpMainPanel;

    private QuickAction showTreeMapGraphAction;
    
    /**
     * Size tree of the latest accepted load; null while a load runs or after one failed, in which
     * case the graph action does nothing.
     */
    private Node<Double> fileSizes;

    // Tree built by getFiles on the calling thread, picked up by the same thread after it returns.
    private final ThreadLocal<Node<Double>> builtFileSizes = new ThreadLocal<>();

    // Incremented per load; only the callbacks of the latest load update the panel.
    private int loadGeneration;
    
    public TreeMapPanel(h model) throws PanelCreationException {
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
        getModel().getChangeListener().addPropertyChangeListener(FILES_ONLY, this);
        getModel().getChangeListener().addPropertyChangeListener(DIRECTORIES_ONLY, this);
        showTreeMapGraphAction = new QuickAction(getModel(), "ShowTreeMapGraph", (ActionListener) (ae) -> {
            if (fileSizes != null) {
                v action = new v(getModel(), fileSizes);
                action.actionPerformed(ae);
            }
        });
    }
    
    @Override
    public void setNewLocation(FileObject newLocation) {
        // Clearing the tree and disabling the action first keeps the graph from showing the
        // previous location while the new one loads.
        showTreeMapGraphAction.setEnabled(false);
        fileSizes = null;
        // The flags are captured here, so changing one does not alter a running load;
        // propertyChange starts a new load instead.
        boolean filesOnly = getModel().getBoolParam(FILES_ONLY);
        boolean directoriesOnly = getModel().getBoolParam(DIRECTORIES_ONLY);
        super.setNewLocation(newLocation);
        // Two quick calls get 1 and 2, and only load 2 may then update the panel.
        final int generation = ++loadGeneration;
        AtomicReference<Node<Double>> tree = new AtomicReference<>();
        AsyncUIUtils.processInBackground(() -> {
            Map<FileObject, Long> result = getFiles(newLocation, filesOnly, directoriesOnly);
            // getFiles leaves its tree in this thread's thread-local, so it is read right after
            // the call on the same thread and then removed, leaving nothing behind on the worker
            // thread.
            tree.set(builtFileSizes.get());
            builtFileSizes.remove();
            return result;
        }, files -> {
            if (generation == loadGeneration) {
                fileSizes = tree.get();
                showFilesMap(files);
            }
        }, ex -> {
            if (generation == loadGeneration) {
                showError(ex);
            }
        });
    }

    /**
     * Returns a map of entry to size and, through builtFileSizes, a tree with one child per entry:
     * entries passing e_2.i get the v.b node and the sum of its elements as size, others get e_2.b
     * as size and a one-element node. Callers must read and clear builtFileSizes on the same
     * thread right after the call.
     */
    Map<FileObject, Long> getFiles(FileObject location, boolean filesOnly, boolean directoriesOnly) throws Exception {
        FileSelector selector;
        // filesOnly is checked first, so it wins when both flags are set.
        if (filesOnly) {
            selector = l.a(l.b, l.d);
        } else if (directoriesOnly) {
            selector = l.a(l.b, l.e);
        } else {
            selector = l.b;
        }
        Node<Double> fileSizes = new Node<>(f_2.e(location));
        FileObject[] objects = location.findFiles(selector);
        Map<FileObject, Long> map = new HashMap<>();
        for (FileObject file : objects) {
            if (e_2.i(file)) {
                Node<Double> node = v.b(file);
                map.put(file, node.getSubElements().stream().mapToLong(Double::longValue).sum());
                fileSizes.addNode(node);
            } else {
                long size = e_2.b(file);
                map.put(file, size);
                Node<Double> node = new Node<>(f_2.e(file));
                node.addElement(Double.valueOf(size));
                fileSizes.addNode(node);
            }
        }

        // Sort in descending order
        fileSizes.sortNode((Node<Double> o1, Node<Double> o2) -> {
            // A larger element sum returns -1 and sorts first, so sums 50, 300, 10 become 300, 50,
            // 10.
            long a = getSize(o1);
            long b = getSize(o2);
            if (a == b) {
                return 0;
            } else if (a > b) {
                return -1;
            } else {
                return 1;
            }
        }, true);

        // Set only after all steps succeed, so a throwing call leaves nothing in the thread-local.
        builtFileSizes.set(fileSizes);
        return CollectionUtils.sortByValues(map);
    }
    
    private long getSize(Node<Double> node) {
        return node.getSubElements().stream().mapToLong(Double::longValue).sum();
    }
    
    void showFilesMap(Map<FileObject, Long> files) {
        showTreeMapGraphAction.setEnabled(true);
        JPanel panel = new JPanel(new MigLayout("nogrid, gap rel 0, fill, insets 0"));

        Map<FileObject, Dimension> fileDimensions = getFileDimensions(files);
        // Must equal the column count in getFileDimensions so wraps fall where that method ends
        // its rows; 10 entries give 4 columns and rows of 4, 4 and 2.
        int columns = (int) Math.ceil(Math.sqrt(files.size()));
        
        int position = 1;
        for (Map.Entry<FileObject, Long> entry : files.entrySet()) {
            FileObject key = entry.getKey();
            Long value = entry.getValue();
            String name = f_2.e(key);
            JComponent label;
            if (e_2.s(key)) {
                label = new JButton(name);
                ((JButton) label).addActionListener((ae) -> {
                    getModel().a(key);
                });
            } else {
                label = new JLabel(name);
                label.setBorder(BorderFactory.createLoweredBevelBorder());
            }
            label.setMinimumSize(new Dimension(2, 2));
            label.setToolTipText(name + " " + e_2.a(value));
            Dimension dimension = fileDimensions.get(key);
            boolean wrap = (position % columns == 0);
            // Width and height serve both as preferred size and as grow weights, so extra space is
            // shared in proportion to size.
            panel.add(label, "width " + dimension.width + ", height " + dimension.height + ", wmin 5px, hmin 5px, gap 0, pad 0, growx " + dimension.width + ", growy " + dimension.height + (wrap ? ", wrap 0" : ""));
            position++;
        }
        // With no entries columns is 0, but the loop never runs, so the modulo by zero is never
        // reached.
        if (files.isEmpty()) {
            panel.add(new JLabel(getModel().getRscString("NoFilesForGrid")));
        }
        jpMainPanel.removeAll();
        jpMainPanel.add(panel);
        jpMainPanel.revalidate();
    }

    /**
     * Rows are numbered from 1 and hold columns consecutive entries in map order; a row's height
     * is the panel height times its share of the grand total, and a cell's width is the panel
     * width times its share of its row total.
     */
    Map<FileObject, Dimension> getFileDimensions(Map<FileObject, Long> files) {
        Map<FileObject, Dimension> result = new HashMap<>();
        Map<Integer, Long> rowTotals = new HashMap<>();
        int columns = (int) Math.ceil(Math.sqrt(files.size()));

        int position = 1;
        long total = 0L;
        long rowTotal = 0L;
        for (Map.Entry<FileObject, Long> entry : files.entrySet()) {
            rowTotal += entry.getValue();
            total += entry.getValue();
            boolean endRow = (position % columns == 0);
            if (endRow) {
                rowTotals.put(position / columns, rowTotal);
                rowTotal = 0L;
            }
            position++;
        }
        if (columns > 0 && files.size() % columns != 0) {
            // Records a partly filled last row. After the loop position is n + 1; for 10 entries
            // and 4 columns that is 11, so the key is 11 / 4 + 1 = 3.
            rowTotals.put(position / columns + ((position % columns == 0) ? 0 : 1), rowTotal);
        }
        if (rowTotals.isEmpty()) { // No elements
            rowTotals.put(1, 1L);
            total = 1;
        }
        if (total == 0) { // Elements all with zero size
            total = 1;
        }

        // Uses the panel's size at call time, so a panel not yet laid out gives zero sizes.
        int width = jpMainPanel.getWidth();
        int height = jpMainPanel.getHeight();
        Map<Integer, Integer> rowHeights = new HashMap<>();
        for (Map.Entry<Integer, Long> entry : rowTotals.entrySet()) {
            int row = entry.getKey();
            // With height 400, row totals 600, 300, 100 and total 1000, the heights are 240, 120
            // and 40.
            int rowHeight = (int) (height * entry.getValue() / total);
            rowHeights.put(row, rowHeight);
        }

        int index = 1;
        for (Map.Entry<FileObject, Long> entry : files.entrySet()) {
            // The ceiling of index / columns, matching the keys above: index 4 gives row 1, index
            // 5 row 2.
            int row = index / columns + ((index % columns == 0) ? 0 : 1);
            int rowHeight = rowHeights.get(row);
            long rowTotalValue = rowTotals.get(row);
            // An all-zero row would divide by zero; with 1 each of its cells gets width 0.
            if (rowTotalValue == 0) {
                rowTotalValue = 1;
            }
            int cellWidth = (int) (width * entry.getValue() / rowTotalValue);
            result.put(entry.getKey(), new Dimension(cellWidth, rowHeight));
            index++;
        }
        return result;
    }

    void showError(Exception ex) {
        LogManager.logError(ex);
        jpMainPanel.removeAll();
        jpMainPanel.add(new JLabel("Failed: " + ex.getMessage()));
        jpMainPanel.revalidate();
    }

    @Override
    public boolean accept(FileObject file) {
        return e_2.i(file);
    }

    @Override
    public EnumSet<a> getCapabilities() {
        return EnumSet.of(a.ViewDirectory);
    }

    /**
     * Registered only for the two flag properties, so either change reloads the model's current
     * location.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        setNewLocation(getModel().a());
    }

}
