/*
 * Shows the contents of the current location as a chart. A Node tree is built with the location as
 * root and one subtree per map key, each file leaf holding its size, and the tree is handed to a
 * Graph subclass. Clicking a shape resolves its name against the current location and navigates
 * there when it names an existing folder. Any exception while building the tree replaces the chart
 * with an error label.
 */
package com.quabelix.antcommander.plugins.treemap;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Node;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.components.graph.ChartType;
import com.quabelix.ui.components.graph.Graph;
import com.quabelix.util.CollectionUtils;

import java.io.IOException;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

public final class TreeMapChartPanel extends JPanel {

    private LocationModel model;

    public TreeMapChartPanel(LocationModel model, Map<FileObject, Long> sortedFolders, ChartType type) {
        this.model = model;
        setLayout(new MigLayout());
        try {
            Node<Double> rootNode = buildTree(sortedFolders);
            ChartGraph graph = new ChartGraph(rootNode, type);
            graph.setFooter("");
            add(graph, "span, grow, push, wrap");
        } catch (Exception ex) {
            LogManager.logError(ex);
            add(new JLabel("Error: " + ex.getMessage()), "span, wrap");
        }
    }

    /**
     * Only the map's keys are read; each size is read again from the file itself. The root's
     * children are then reordered by the comparator below.
     */
    private Node<Double> buildTree(Map<FileObject, Long> sortedFolders) throws IOException {
        Node<Double> rootNode = new Node<>(FileObjectNames.getDecodedBaseName(model.getLocation()));
        for (FileObject folder : sortedFolders.keySet()) {
            Node<Double> node = buildNode(folder);
            rootNode.addNode(node);
        }
        // Sorts in descending order: a node with the larger sum of getSubElements() returns -1 and
        // comes first, and equal sums compare as 0.
        rootNode.sortNode((n1, n2) -> {
            double d1 = n1.getSubElements().stream().mapToDouble(d -> d).sum();
            double d2 = n2.getSubElements().stream().mapToDouble(d -> d).sum();
            if (d1 == d2) {
                return 0;
            } else if (d1 < d2) {
                return 1;
            } else {
                return -1;
            }
        }, true);
        return rootNode;
    }

    private static Node<Double> buildNode(FileObject folder) throws IOException {
        Node<Double> node = new Node<>(FileObjectNames.getDecodedBaseName(folder));
        // A file becomes a single leaf holding its size. A folder that cannot be browsed stays an
        // empty node.
        if (folder.isFile()) {
            node.addElement((double) FileObjectUtils.getSize2(folder));
            return node;
        } else if (!FileObjectUtils.isBrowsable(folder)) {
            return node;
        }
        FileObject[] children = folder.findFiles(FileSelectors.CHILDREN_SELECTOR);
        for (FileObject child : children) {
            // Symbolic links are left out, so a link pointing back to a parent folder cannot cause
            // endless recursion.
            if (child.isSymbolicLink()) {
                continue;
            }
            if (FileObjectUtils.isDirectory(child)) {
                Node<Double> subNode = buildNode(child);
                node.addNode(subNode);
            } else {
                Node<Double> subNode = new Node<>(FileObjectNames.getDecodedBaseName(child));
                subNode.addElement((double) FileObjectUtils.getSize2(child));
                node.addNode(subNode);
            }
        }
        return node;
    }

    final class ChartGraph extends Graph {

        ChartGraph(Node<Double> node, ChartType type) {
            // The series name is the root node's name. The category and number column labels are
            // hidden.
            super(CollectionUtils.toList(node.getName()), node, false, type);
            jlCategory.setVisible(false);
            FontUtils.setFontSize(jlCategory, 2);
            jlNumberColumn.setVisible(false);
            FontUtils.setFontSize(jlNumberColumn, 2);
        }

        @Override
        protected String getValueLabel() {
            return "File Sizes";
        }

        @Override
        protected void shapeClicked(String tvs) {
            // Resolve the clicked name
            try {
                // The clicked name is resolved relative to the current location. Names that do not
                // resolve to an existing folder are ignored, and lookup failures are only logged.
                FileObject gfo = model.getLocation().resolveFile(tvs);
                if (!gfo.exists()) {
                    return;
                }
                if (gfo.isFolder()) {
                    model.resolveLocation(gfo);
                }
            } catch (IOException ex) {
                LogManager.logError(ex);
            }
        }

    }
}
