/*
 * Lays out one cell per map entry in a roughly square MigLayout grid. Rows are sized by their
 * share of the total size, and cells by their share of their row. Folders and archives become
 * buttons that move the LocationModel there, while plain files become bevelled labels with the
 * size in the tooltip. The three passes over the map rely on its iteration order being the same
 * each time, so row numbers match between them.
 */
package com.quabelix.antcommander.plugins.treemap;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.plugins.LocationModel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

final class TreeMapLayoutPanel extends JPanel {

    private LocationModel model;

    TreeMapLayoutPanel(LocationModel model, Map<FileObject, Long> filesMap) {
        this.model = model;
        setLayout(new MigLayout("nogrid, gap rel 0, fill, insets 0"));
        layoutCells(filesMap);
    }

    // Spread the size of every line
    private void layoutCells(Map<FileObject, Long> map) {
        // Build the size grid for each cell
        Map<FileObject, Dimension> boundsMap = new HashMap<>();
        Map<Integer, Long> xSum = new HashMap<>();
        Map<Integer, Long> ySum = new HashMap<>();
        // Each row holds ceil(sqrt(n)) entries, and rows are numbered from 1. With 5 entries,
        // maxCol is 3 and the rows are 3 and 2 entries long.
        int maxCol = (int) Math.ceil(Math.sqrt(map.size()));
        int loops = 1;
        long totalSize = 0;
        long xSize = 0;
        for (Map.Entry<FileObject, Long> entry : map.entrySet()) {
            xSize += entry.getValue();
            totalSize += entry.getValue();
            // After the last entry of a full row, loops/maxCol is that row's number.
            boolean sameLine = loops % maxCol == 0;
            if (sameLine) {
                xSum.put(loops / maxCol, xSize);
                xSize = 0;
            }
            loops++;
        }
        if (maxCol > 0 && map.size() % maxCol != 0) {
            // Records the last, partial row. With 5 entries, loops ends at 6, which gives row 6/3
            // = 2.
            xSum.put(loops / maxCol + ((loops % maxCol == 0) ? 0 : 1), xSize);
        }
        // An empty map leaves maxCol at 0. A dummy row and a total of 1 keep the divisions below
        // defined.
        if (xSum.isEmpty()) { // To avoid divide by error
            xSum.put(1, 1L);
            totalSize = 1;
        }
        if (totalSize == 0) {
            totalSize = 1;
        }
        Component graphicPanel = model.getViewPanel().getMainComponent();
        int width = graphicPanel.getWidth();
        int height = graphicPanel.getHeight();
        Map<Integer, Integer> yMap = new HashMap<>();
        for (Map.Entry<Integer, Long> entry : xSum.entrySet()) {
            int y = entry.getKey();
            long size = entry.getValue();
            // Row height is the row's share of the total. Rows of 60 and 40 out of 100 on a
            // 500-pixel-high panel get 300 and 200 pixels.
            int h = (int) (height * size / totalSize);
            yMap.put(y, h);
        }
        int i = 1;
        for (Map.Entry<FileObject, Long> entry : map.entrySet()) {
            // Uses the same row numbering as the first pass, so entry 4 of 5 lands on row 4/3 + 1
            // = 2.
            int currentLine = (i / maxCol) + ((i % maxCol == 0) ? 0 : 1);
            int h = (int) yMap.get(currentLine);
            long totalLineSize = (long) xSum.get(currentLine);
            if (totalLineSize == 0) {
                totalLineSize = 1;
            }
            long size = entry.getValue();
            // Cell width is the entry's share of its row. An entry of 30 in a row totalling 60 on
            // an 800-pixel-wide panel gets 400 pixels.
            int w = (int) (width * size / totalLineSize);
            boundsMap.put(entry.getKey(), new Dimension(w, h));
            i++;
        }
        // Display the layout of the grid
        int maxColIdx = (int) Math.ceil(Math.sqrt(map.size()));
        i = 1;
        for (Map.Entry<FileObject, Long> entry : map.entrySet()) {
            FileObject child = entry.getKey();
            Long size = entry.getValue();
            String fileName = FileObjectNames.getDecodedBaseName(child);
            JComponent button;
            if (FileObjectUtils.isDirOrZip(child)) {
                button = new JButton(fileName);
                ((JButton) button).addActionListener(event -> {
                    model.resolveLocation(child);
                });
            } else {
                button = new JLabel(fileName);
                button.setBorder(BorderFactory.createLoweredBevelBorder());
            }
            button.setMinimumSize(new Dimension(2, 2));
            button.setToolTipText(fileName + " " + FileObjectUtils.formatSize(size));
            Dimension bounds = boundsMap.get(child);
            boolean sameLine = i % maxColIdx == 0;
            // The computed sizes are also used as grow weights. wmin and hmin keep very small or
            // zero-sized cells visible, and the last cell of each row wraps to the next row.
            add(button, "width " + bounds.width + ", height " + bounds.height +
                    ", wmin 5px, hmin 5px, gap 0, pad 0, growx " + bounds.width + ", growy " + bounds.height +
                    (sameLine ? ", wrap 0" : ""));
            i++;
        }
        if (map.isEmpty()) {
            add(new JLabel(model.getRscString("NoFilesForGrid")));
        }
    }

}
