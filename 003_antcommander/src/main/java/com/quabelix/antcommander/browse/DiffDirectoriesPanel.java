/*
 * Compares two directory trees side by side. compare() resolves the paths typed in the two text
 * fields and lists every file the filter text accepts under each. It then merges the two listings
 * by lowercased relative path into DiffEntry rows, one per path present on either side. The table
 * shows each row across seven columns: the left file, a two-character status, then the right file.
 * The filter text and the status combo narrow the visible rows through matches(). The table stays
 * empty until compare() runs, which happens on Enter in any of the three fields or after a
 * directory is picked. baseDir and compareToDir are shared between compare() and the cell
 * renderer, which draws names relative to them.
 */
package com.quabelix.antcommander.browse;

import com.quabelix.antcommander.browse.cloud.VFSFileChooser;
import com.quabelix.antcommander.file.ExcludingFileSelector;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.PatternFileSelector2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.directorytable.DirectoryCellRenderer;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.AdvancedTableModel;
import com.quabelix.ui.components.table.RendererFactory;
import com.quabelix.ui.components.table.TableCellDecorator;
import com.quabelix.ui.components.table.TableFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import jiconfont.icons.font_awesome.FontAwesome5;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * A panel to diff files and directories between 2 directories.
 * 
 * &lt; the right file is newer or is larger - &gt; the left file is newer or larger
 */
public final class DiffDirectoriesPanel extends JPanel {

    private Model model;
    private AdvancedTextField baseDirField;
    private AdvancedTextField compareToField;
    private AdvancedTextField filterField;
    private AdvancedTable<DiffEntry> table;
    private JComboBox<String> filterCombo;

    /**
     * Replaced on each compare() run; the renderer reads them to show each file relative to its
     * own side's root.
     */
    private FileObject baseDir;
    private FileObject compareToDir;

    public DiffDirectoriesPanel(Model model, FileObject baseDir, FileObject compareToDir) {
        this.model = model;
        this.baseDir = baseDir;
        this.compareToDir = compareToDir;
        setLayout(new MigLayout("fill", "[]rel[grow,fill]rel[]", "[]rel[]"));
        setName("DiffDirectoriesPanel");
        putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
        JLabel baseDirLabel = new JLabel(model.getRscString("DiffDirectoriesPanel.BaseDir.text"));
        baseDirField = new AdvancedTextField(model, "DiffDirectoriesBaseDir");
        baseDirField.setText(FileObjectNames.getDisplayName(baseDir));
        baseDirField.addActionListener(e -> compare());
        JButton openBaseBtn = IconFontSwing.buildButton(FontAwesome5.FOLDER_OPEN);
        openBaseBtn.addActionListener(e -> chooseDirectory(baseDirField));
        JLabel toDirLabel = new JLabel(model.getRscString("DiffDirectoriesPanel.CompareToDir.text"));
        compareToField = new AdvancedTextField(model, "DiffDirectoriesCompareTo");
        compareToField.setText(FileObjectNames.getDisplayName(compareToDir));
        compareToField.addActionListener(e -> compare());
        JButton openToDirBtn = IconFontSwing.buildButton(FontAwesome5.FOLDER_OPEN);
        openToDirBtn.addActionListener(e -> chooseDirectory(compareToField));
        filterField = new AdvancedTextField(model, "DiffDirectoriesFilter");
        filterField.addActionListener(e -> compare());
        // An empty entry turns status filtering off; each other entry is either an exact status or
        // one of the wildcard forms !!, !?, ?< and ?> that matches() interprets.
        filterCombo = new JComboBox<>(new String[] { "", "!!", "==", "++", "--", "!?", "?<", "?>" });
        filterCombo.setToolTipText(model.getRscString("DiffDirectoriesPanel.DiffFilter.text"));
        // A new status choice re-applies the current text filter, so every row is tested again
        // against both the text and the status.
        EventUtils.onSelect(filterCombo, s -> table.filter(filterField.getText(), false));
        table = new AdvancedTable<>();

        add(baseDirLabel);
        add(baseDirField);
        add(openBaseBtn, "wrap");
        add(toDirLabel);
        add(compareToField);
        add(openToDirBtn, "wrap");
        add(filterField, "span, split 2, growx, pushx");
        add(filterCombo, "wrap");
        add(new JScrollPane(table), "span, grow, push, wrap");

        // Every column receives the whole DiffEntry, so the decorator below uses the column index
        // to pick what to show.
        BiFunction<DiffEntry, Integer, Object> extractValues = (entry, column) -> entry;
        AdvancedTableModel<DiffEntry> tableModel = TableFactory.createAdvancedTableModel(extractValues);
        tableModel.setColumnNames(new String[] { "Name", "Size", "Date", "<>", "Name", "Size", "Date" });
        table.setTableModel(tableModel);
        table.setColumnsWidth(new String[] { "310", "60", "110", "40", "310", "60", "110" });
        table.enableSortAndFilter(true);
        table.setFilter((row, filter) -> matches(row, filter));
        // Typing only filters rows already listed. Pressing Enter in the filter field also reruns
        // compare(), which passes the same text to ExcludingFileSelector.
        TextComponentUtils.link(filterField, s -> table.filter(s, false));

        DirectoryCellRenderer renderer = new DirectoryCellRenderer(model);
        TableCellDecorator fileCellDecorator = (l, t, value, isSelected, hasFocus, row, column) -> {
            DiffEntry entry = (DiffEntry) value;
            l.setIcon(null);
            l.setToolTipText(null);
            // Columns 0 to 3 are blanked when there is no left file, and columns 3 to 6 when there
            // is no right file. Column 3 is blanked by both checks but is always rewritten with
            // the status below.
            if (entry.leftFile == null && column < 4) {
                l.setText("");
            } else if (column == 0) {
                renderer.renderFile(l, entry.leftFile, this.baseDir, true, t, row);
            } else if (column == 1) {
                renderer.renderSize(l, entry.leftFile);
            } else if (column == 2) {
                renderer.renderDate(l, entry.leftFile);
            }
            if (entry.rightFile == null && column > 2) {
                l.setText("");
            } else if (column == 4) {
                renderer.renderFile(l, entry.rightFile, this.compareToDir, true, t, row);
            } else if (column == 5) {
                renderer.renderSize(l, entry.rightFile);
            } else if (column == 6) {
                renderer.renderDate(l, entry.rightFile);
            }
            // For example, status "<>" gives "Left smaller size; Left more recent." and "==" gives
            // "Same size; Same date/time.". The empty status of two directories leaves no tooltip.
            if (column == 3) {
                String status = entry.getStatus();
                l.setText(status);
                String tooltip = "";
                if (status.equals("++")) {
                    tooltip += "Added file";
                }
                if (status.equals("--")) {
                    tooltip += "Removed file";
                }
                if (status.startsWith("=")) {
                    tooltip += "Same size; ";
                }
                if (status.startsWith("<")) {
                    tooltip += "Left smaller size; ";
                }
                if (status.startsWith(">")) {
                    tooltip += "Left larger size; ";
                }
                if (status.endsWith("=")) {
                    tooltip += "Same date/time.";
                }
                if (status.endsWith("<")) {
                    tooltip += "Left older.";
                }
                if (status.endsWith(">")) {
                    tooltip += "Left more recent.";
                }
                l.setToolTipText(tooltip.isEmpty() ? null : tooltip);
            }
        };
        TableCellRenderer cellRenderer = RendererFactory.createBiColorTableCellRenderer(fileCellDecorator);
        table.setCellRenderer(cellRenderer);
        // Queued on the event thread so it runs after the constructor has finished building the
        // table.
        SwingUtilities.invokeLater(() -> table.sizeColumnsToFit(-2));
    }
    
    /**
     * A row is kept only if it passes both the status combo and the text filter. "!!" keeps any
     * status not ending in "==", including "++", "--" and the empty status of directory pairs.
     * "!?" keeps any status not starting with "=". "?<" and "?>" test only the date character, so
     * "><" passes "?<". Every other choice must equal the status exactly.
     */
    private boolean matches(DiffEntry row, String filter) {
        PatternFileSelector2 ps = new PatternFileSelector2();
        String selectedFilter = String.valueOf(filterCombo.getSelectedItem());
        if (!selectedFilter.isEmpty()) {
            String status = row.getStatus();
            boolean include = status.equals(selectedFilter) || // exact match
            selectedFilter.equals("!!") && !status.endsWith("==") ||
            selectedFilter.equals("!?") && !status.startsWith("=") ||
            selectedFilter.equals("?<") && status.endsWith("<") ||
            selectedFilter.equals("?>") && status.endsWith(">");
            if (!include) {
                return false;
            }
        }
        // A one-sided row is tested against its only file; a two-sided row passes if either file
        // matches.
        if (row.leftFile == null) {
            return ps.matchesFile(filter, row.rightFile);
        } else if (row.rightFile == null) {
            return ps.matchesFile(filter, row.leftFile);
        }
        if (ps.matchesFile(filter, row.leftFile) || ps.matchesFile(filter, row.rightFile)) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds all rows from the current field texts. A path that does not exist throws
     * FileNotFoundException, which, like any other IOException here, is only logged; the table
     * keeps its previous rows.
     */
    private void compare() {
        try {
            String leftDirPath = baseDirField.getText();
            String rightDirPath = compareToField.getText();
            baseDir = VfsFileManager.resolveLocation(leftDirPath, model);
            if (!baseDir.exists()) {
                throw new FileNotFoundException("Base directory " + leftDirPath + " not found.");
            }
            compareToDir = VfsFileManager.resolveLocation(rightDirPath, model);
            if (!compareToDir.exists()) {
                throw new FileNotFoundException("Compare to directory " + rightDirPath + " not found.");
            }
            ExcludingFileSelector filesSelector = new ExcludingFileSelector(model, filterField.getText());
            // Each listing is sorted by the key the merge below compares: the lowercased relative path
            FileObject[] leftFiles = baseDir.findFiles(filesSelector);
            // If the sort key and the merge key differed, the same path on both sides could be
            // reached out of step and show up as one removed row plus one added row.
            Arrays.parallelSort(leftFiles, Comparator.comparing((FileObject f) -> FileObjectNames.getRelativePath(f, baseDir).toLowerCase()));
            FileObject[] rightFiles = compareToDir.findFiles(filesSelector);
            Arrays.parallelSort(rightFiles, Comparator.comparing((FileObject f) -> FileObjectNames.getRelativePath(f, compareToDir).toLowerCase()));
            // Merge both sorted listings by their relative path
            List<DiffEntry> diffs = new ArrayList<>();
            int i = 0;
            int j = 0;
            // This is a two-pointer merge, ignoring case. For example, left a.txt, b.txt and right
            // B.TXT, c.txt give (a.txt, none), (b.txt, B.TXT), (none, c.txt). Once one side runs
            // out, the rest of the other side is added as one-sided rows.
            while (i < leftFiles.length || j < rightFiles.length) {
                if (i == leftFiles.length) {
                    diffs.add(new DiffEntry(null, rightFiles[j++]));
                } else if (j == rightFiles.length) {
                    diffs.add(new DiffEntry(leftFiles[i++], null));
                } else {
                    FileObject left = leftFiles[i];
                    FileObject right = rightFiles[j];
                    String leftPath = FileObjectNames.getRelativePath(left, baseDir).toLowerCase();
                    String rightPath = FileObjectNames.getRelativePath(right, compareToDir).toLowerCase();
                    int comparison = leftPath.compareTo(rightPath);
                    if (comparison == 0) {
                        diffs.add(new DiffEntry(left, right));
                        i++;
                        j++;
                    } else if (comparison < 0) {
                        diffs.add(new DiffEntry(left, null));
                        i++;
                    } else {
                        diffs.add(new DiffEntry(null, right));
                        j++;
                    }
                }
            }
            table.getTableModel().setElements(diffs);
        } catch (IOException e) {
            LogManager.logError(e);
        }
    }

    /**
     * Opens the chooser at the field's current location, or with no start directory when the text
     * does not resolve. If the user accepts, the field gets the chosen path and the comparison
     * reruns at once; if the user cancels, nothing changes.
     */
    private void chooseDirectory(JTextField field) {
        FileObject dir = null;
        try {
            dir = VfsFileManager.resolveLocation(field.getText(), model);
        } catch (IOException e) {
            // ignore
        }
        VFSFileChooser chooser = new VFSFileChooser(model, true, dir, "");
        if (!WindowUtils.showDialog(model, chooser)) {
            return;
        }
        field.setText(FileObjectNames.getDisplayName(chooser.getFile()));
        compare();
    }

    /**
     * One row of the diff; compare() always sets at least one of the two files. The status is
     * computed on first request and then cached, so a row keeps it even if the files change later;
     * a new compare() builds fresh rows.
     */
    static final class DiffEntry implements Comparable {
        FileObject leftFile;
        FileObject rightFile;
        private String status;

        public DiffEntry(FileObject leftFile, FileObject rightFile) {
            this.leftFile = leftFile;
            this.rightFile = rightFile;
        }

        /**
         * The first character compares sizes and the second compares last-modified times cut to
         * whole minutes, each read from the left file's side as <, = or >. For example, left 100
         * bytes at 10:15:59 and right 200 bytes at 10:15:02 give "<=". Only one-sided rows get
         * "++" or "--". Two directories get an empty status, while a directory paired with a file
         * is compared as if both were files.
         */
        final String getStatus() {
            if (status != null) {
                return status;
            }
            if (leftFile == null && rightFile != null) {
                status = "++"; // Added right
            } else if (leftFile != null && rightFile == null) {
                status = "--"; // Deleted left
            } else if (FileObjectUtils.isDirectory(leftFile) && FileObjectUtils.isDirectory(rightFile)) {
                status = "";
            } else {
                long leftSize = FileObjectUtils.getSize2(leftFile);
                long rightSize = FileObjectUtils.getSize2(rightFile);
                long sizeDiff = leftSize - rightSize;
                LocalDateTime leftModif = FileObjectUtils.readLastModified(leftFile).truncatedTo(ChronoUnit.MINUTES);
                LocalDateTime rightModif = FileObjectUtils.readLastModified(rightFile).truncatedTo(ChronoUnit.MINUTES);
                int dateDiff = leftModif.compareTo(rightModif);
                status = sizeComparison(sizeDiff) + sizeComparison(dateDiff);
            }
            return status;
        }

        /**
         * Serves both status characters; the int date comparison is widened to long, and only the
         * sign of diff matters.
         */
        private static String sizeComparison(long diff) {
            if (diff == 0) {
                return "=";
            }
            return diff < 0 ? "<" : ">";
        }

        @Override
        public final String toString() {
            // Gives the status and both files separated by semicolons, with "null" for a missing
            // side.
            return getStatus() + ";" + leftFile + ";" + rightFile;
        }

        /**
         * An entry with no left file compares as greater than one with a left file, and two such
         * entries are ordered by right file. Otherwise entries are ordered by left file, then by
         * right file when the left files are equal and both entries have a right file.
         */
        @Override
        public final int compareTo(Object o) {
            // The cast requires o to be a DiffEntry; anything else throws ClassCastException.
            DiffEntry e = (DiffEntry) o;
            if (leftFile == null || e.leftFile == null) {
                if (leftFile != null) {
                    return -1;
                }
                if (e.leftFile != null) {
                    return 1;
                }
                // Reached only when neither entry has a left file, so both right files must be
                // set, as they are for rows built by compare().
                return rightFile.compareTo(e.rightFile);
            }
            int compare = leftFile.compareTo(e.leftFile);
            if (rightFile == null || e.rightFile == null || compare != 0) {
                return compare;
            }
            return rightFile.compareTo(e.rightFile);
        }
    }
}
