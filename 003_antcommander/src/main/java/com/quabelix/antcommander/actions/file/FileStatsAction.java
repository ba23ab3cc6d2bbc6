/*
 * Shows a table of per-file statistics for the selected files, after the user picks which
 * statistics to show. The statistics are hashes, sizes, dates, attributes, counts and last Git
 * commit details. perform saves the checkbox choices in the model parameter "LastFileStats" and
 * builds a table whose cells come from cellValue and are turned into text by a formatter
 * decorator. It then starts background work and shows the table. Cheap values are computed on
 * demand in cellValue, while worker threads put hashes and directory sizes and counts into
 * statsCache and then refresh the table on the Swing event thread.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.GitUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.AdvancedTableModel;
import com.quabelix.ui.components.table.RendererFactory;
import com.quabelix.ui.components.table.TableCellDecorator;
import com.quabelix.ui.components.table.TableUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.DateUtils;
import com.quabelix.util.SmartDurationFormatter;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.eclipse.jgit.revwalk.RevCommit;

public final class FileStatsAction extends FileAction {

    /**
     * Column order in the table follows the order of names stored in "LastFileStats", not this
     * declaration order; the declaration order only sets the order of the checkboxes in the
     * selection dialog.
     */
    enum StatType { MD5, CRC32, SHA_1, SHA_256, SHA_512, SHA3_256, SHA3_512, SIZE_B, SIZE_KB, SIZE_MB, SIZE_GB,
        SIZE_FORMATTED, RELATIVE_SIZE, DATE_EPOCH, DATE_ISO, DAYS_AGO, TIME_AGO, ATTRIBUTES, FILENAME_LENGTH,
        FILE_COUNT, GIT_COMMIT_TIME, GIT_COMMIT_TIME_AGO, GIT_COMMIT_COMMENT, GIT_COMMIT_COMMITTER };

    /**
     * Results produced by worker threads, keyed by file name and then by statistic; both levels
     * are synchronized maps because workers write while the Swing thread reads in cellValue. A
     * missing file entry or statistic is shown as "In progress...".
     */
    private Map<FileName, Map<StatType, Object>> statsCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Assigned before startComputing runs, since every worker task refreshes this table's model
     * when it finishes.
     */
    private AdvancedTable<FileObject> fileTable;
    /**
     * Sum of the selected files' sizes, set only when RELATIVE_SIZE is chosen and used as the
     * denominator for the percentages.
     */
    private long totalSize;

    public FileStatsAction(Model model) {
        super(model, "FileStats", ActionTarget.SELECTION);
    }
    protected final boolean perform(ActionEvent ae) throws Exception {
        FileObject[] fileObjects = ActionUtils.getSelectedFiles(getModel());

        // Display a dialog to select which stats to display
        final List<String> lastStats = selectedStats();
        // Statistics after which the checkbox row wraps, giving rows of 7 hashes, 6 size options,
        // 4 date options, 3 attribute/name/count options and the 4 Git options.
        Set<StatType> bigSize = EnumSet.of(StatType.SHA3_512, StatType.RELATIVE_SIZE, StatType.TIME_AGO,
                StatType.FILE_COUNT);
        JPanel panel = new JPanel(new MigLayout());
        panel.putClientProperty("Window.Pack", Boolean.TRUE);
        panel.setName("AskFileStats");
        for (StatType statType : StatType.values()) {
            JCheckBox checkBox = new JCheckBox(columnTitle(statType));
            checkBox.setSelected(lastStats.contains(statType.name()));
            panel.add(checkBox, bigSize.contains(statType) ? "wrap" : "");
            // Each toggle re-reads the stored list and writes it back at once, so the choice is
            // kept even if the dialog is cancelled; a newly checked name is appended at the end,
            // which decides its column position.
            checkBox.addItemListener((ItemEvent ie) -> {
                List<String> stats = selectedStats();
                if (checkBox.isSelected()) {
                    stats.add(statType.name());
                } else {
                    stats.remove(statType.name());
                }
                getModel().setParam("LastFileStats", StringUtils.toString(stats, ","));
            });
        }
        boolean doIt = WindowUtils.showDialog(this, panel);
        if (!doIt) {
            return false;
        }

        // Perform the stats work
        List<StatType> statsList = CollectionUtils.convert(selectedStats(), StatType::valueOf);
        if (statsList.isEmpty()) {
            DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "NoFileStats");
            return false;
        }
        // Computed once before the table exists, so every RELATIVE_SIZE cell divides by the same
        // total.
        if (statsList.contains(StatType.RELATIVE_SIZE)) {
            totalSize = FileObjectUtils.getTotalSize(fileObjects);
        }

        // File table
        List<StatType> finalStatsList = statsList;
        // Column 0 holds the file name, so the statistic columns are shifted by one; cellValue and
        // the decorator subtract one to get back the index into finalStatsList.
        List<String> columns = CollectionUtils.convert(finalStatsList, this::columnTitle);
        columns.add(0, "File name");
        AdvancedTableModel<FileObject> tableModel = new AdvancedTableModel<>(Arrays.asList(fileObjects)) {
            protected final Object getValue(FileObject item, int column) {
                FileObject file = (FileObject) item;
                return cellValue(file, column, finalStatsList);
            }
        };
        tableModel.setColumnNames(columns);
        fileTable = new AdvancedTable<>(tableModel);
        fileTable.enableSortAndFilter(true);
        // Display file size in B/KB..., dates in ISO...
        TableCellDecorator cellDecorator = RendererFactory.createFormatterCellDecorator((cellValue, column) -> {
            // Strings pass through unchanged: file names, "In progress...", "-", error messages,
            // hashes, attributes, Git texts and directory counts already formatted by
            // startComputing.
            if (cellValue instanceof String) {
                return (String) cellValue; // Values that were directly set in cellValue()
            }
            StatType statType = finalStatsList.get(column - 1);
            if (statType == StatType.SIZE_B || statType == StatType.SIZE_KB
                    || statType == StatType.SIZE_MB || statType == StatType.SIZE_GB) {
                double size = (double) cellValue;
                NumberFormat nf = NumberFormat.getNumberInstance();
                // Values under 3 keep one decimal place and larger ones none; for example, 1536
                // bytes in KB is 1.5 and shows as "1.5 KB", while 5000 bytes is 4.88 and shows as
                // "5 KB". Separators follow the default locale.
                nf.setMaximumFractionDigits(size < 3 ? 1 : 0);
                return nf.format(size) + " "
                        + (statType == StatType.SIZE_KB ? "KB" : statType == StatType.SIZE_MB ? "MB"
                            : statType == StatType.SIZE_GB ? "GB" : "Bytes");
            } else if (statType == StatType.SIZE_FORMATTED) {
                // The Double from scaleSize is unboxed and then truncated to a long;
                // SIZE_FORMATTED uses a unit of 1, so it holds whole bytes.
                return FileObjectUtils.formatSize((long) (double) cellValue);
            } else if (statType == StatType.DATE_EPOCH) {
                long epoch = (long) cellValue;
                return String.valueOf(epoch);
            } else if (statType == StatType.DATE_ISO) {
                LocalDateTime dateTime = (LocalDateTime) cellValue;
                return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(dateTime);
            } else if (statType == StatType.DAYS_AGO) {
                long days = (long) cellValue;
                return days + " days ago";
            } else if (statType == StatType.TIME_AGO) {
                long duration = (long) cellValue;
                SmartDurationFormatter durationFormatter = new SmartDurationFormatter(2, true);
                return durationFormatter.format(duration, false);
            } else if (statType == StatType.RELATIVE_SIZE) {
                int percentage = (int) cellValue;
                return percentage + " %";
            } else if (statType == StatType.FILENAME_LENGTH) {
                int nameLength = (int) cellValue;
                return String.valueOf(nameLength);
            } else if (statType == StatType.FILE_COUNT) {
                NumberFormat nf = NumberFormat.getNumberInstance();
                return nf.format(cellValue);
            } else if (statType == StatType.GIT_COMMIT_TIME) {
                long gitTime = (long) cellValue;
                // cellValue returns 0 when the file has no last commit, so such cells show empty.
                if (gitTime == 0) {
                    return "";
                }
                LocalDateTime dateTime = DateUtils.toDateTime(gitTime);
                return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(dateTime);
            } else if (statType == StatType.GIT_COMMIT_TIME_AGO) {
                long gitTime = (long) cellValue;
                if (gitTime == 0) {
                    return "";
                }
                long duration = System.currentTimeMillis() - gitTime;
                SmartDurationFormatter durationFormatter = new SmartDurationFormatter(2, true);
                return durationFormatter.format(duration, false);
            } else {
                return String.valueOf(cellValue);
            }
        });
        fileTable.setCellRenderer(RendererFactory.createBiColorTableCellRenderer(cellDecorator));
        fileTable.enableDragAndDrop(() -> TableUtils.createTextTransferable(fileTable), null);
        // Started after fileTable is assigned and before the table dialog is shown, so the workers
        // can refresh the table while it is open.
        startComputing(fileObjects, statsList);

        // Table dialog
        panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(new JLabel(getText("Header")), BorderLayout.NORTH);
        panel.add(new JScrollPane(fileTable), BorderLayout.CENTER);
        String tip = getModel().getRscString("FileStats.Tip.text");
        JLabel tipLabel = new JLabel(tip);
        tipLabel.setFont(tipLabel.getFont().deriveFont(Font.ITALIC));
        panel.add(tipLabel, BorderLayout.SOUTH);
        panel.putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
        WindowUtils.showDialog(this, panel);
        // Dropping all computed values makes a later run on the same files compute them again.
        statsCache.clear();
        return true;
    }

    /**
     * Called by the table model for each cell; it returns the raw value, which the decorator then
     * formats. Cheap statistics are computed here on every call, while hashes, directory sizes and
     * directory counts are read from statsCache. FileSystemException and UncheckedIOException
     * become the cell's text instead of propagating.
     */
    final Object cellValue(FileObject file, int column, final List<StatType> statsList) {
        if (column == 0) { // File name
            return FileObjectNames.getDecodedBaseName(file);
        }
        StatType statType = statsList.get(column - 1);
        try {
            if (statType == StatType.SIZE_B || statType == StatType.SIZE_KB
                    || statType == StatType.SIZE_MB || statType == StatType.SIZE_GB
                    || statType == StatType.SIZE_FORMATTED) {

                // For a file the size is computed here; a directory falls through all branches
                // below to the statsCache lookup, which startComputing fills with its folder size.
                if (!FileObjectUtils.isDirectory(file)) {
                    long size = FileObjectUtils.getSize2(file);
                    return scaleSize(size, statType);
                }
            }
            // Both modification times are read for every statistic that reaches this point, not
            // only the date ones, so a FileSystemException here becomes the text of any such cell.
            long epochTime = FileObjectUtils2.getLastModifiedTime(file);
            LocalDateTime lastModified = FileObjectUtils.readLastModified(file);
            if (statType == StatType.DATE_EPOCH) {
                return epochTime;
            } else if (statType == StatType.DATE_ISO) {
                return lastModified;
            } else if (statType == StatType.DAYS_AGO) {
                // toDays truncates, so a file modified 47 hours ago shows 1 day.
                return Duration.between(lastModified, LocalDateTime.now()).toDays();
            } else if (statType == StatType.TIME_AGO) {
                return System.currentTimeMillis() - epochTime;
            } else if (statType == StatType.ATTRIBUTES) {
                // Every attribute value is turned into a string with String.valueOf before being
                // joined with ';', and markers for hidden, read-only and link are appended after.
                Map<String, Object> attributes = file.getContent().getAttributes();
                Map<String, String> stringAttributes = attributes.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
                String attributeStr = StringUtils.toString(stringAttributes, ';');
                if (FileObjectUtils.isHiddenFile(file)) {
                    attributeStr += "<hidden>";
                }
                if (!file.isWriteable() && FileObjectUtils.isReadOnly(file)) {
                    attributeStr += "<read-only>";
                }
                if (FileObjectUtils.isSymbolicLink(file)) {
                    attributeStr += "<link>";
                }
                return attributeStr;
            } else if (statType == StatType.RELATIVE_SIZE) {
                // With a total of 0 no percentage can be computed, so "-" is shown instead of
                // dividing by zero.
                if (totalSize == 0) {
                    return "-";
                } else {
                    long size = FileObjectUtils.isDirectory(file)
                            ? FileObjectUtils.getFolderSize(file) : FileObjectUtils.getSize2(file);
                    // Rounded percent of the selection total: a 250-byte file out of 1000 bytes
                    // gives 25. A directory uses its folder size.
                    return (int) Math.round(size * 100.0 / totalSize);
                }
            } else if (statType == StatType.FILENAME_LENGTH) {
                return FileObjectNames.getDecodedBaseName(file).length();
            } else if (statType == StatType.FILE_COUNT) {
                // An archive is opened through its archive layer and counted like a folder, and a
                // plain file counts as 1. A directory falls through to the count that
                // startComputing caches.
                if (FileObjectUtils.isZip(file)) {
                    FileObject archive = VfsFileManager.toArchiveLayer(file);
                    return countDescendants(archive);
                } else if (!FileObjectUtils.isDirectory(file)) {
                    return 1;
                }
            } else if (statType == StatType.GIT_COMMIT_TIME || statType == StatType.GIT_COMMIT_TIME_AGO) {
               // Commit time is in seconds and is converted to milliseconds; with no commit, 0 is
               // returned.
               return GitUtils.getLastCommit(file).map(commit -> commit.getCommitTime() * 1000L)
                       .orElse(0L);
            } else if (statType == StatType.GIT_COMMIT_COMMENT) {
                return GitUtils.getLastCommit(file).map(RevCommit::getShortMessage)
                        .orElse("");
            } else if (statType == StatType.GIT_COMMIT_COMMITTER) {
                return GitUtils.getLastCommit(file).map(commit -> commit.getCommitterIdent().getName())
                        .orElse("");
            }
            // Hash statistics are only ever read from here. Until a worker has stored a value, the
            // cell reads "In progress...", and it is redrawn when the worker fires a table change.
            Map<StatType, Object> fileStats = statsCache.get(file.getName());
            if (fileStats == null || !fileStats.containsKey(statType)) {
                return "In progress...";
            }
            return fileStats.get(statType);
        } catch (FileSystemException ex) {
            return ex.getMessage();
        } catch (UncheckedIOException ex) {
            // Unwraps an IOException wrapped by countDescendants so the cell shows the underlying
            // message.
            return ex.getCause().getMessage();
        }
    }

    /**
     * Divisor used by scaleSize, rising by 1024 per step: SIZE_MB is 1,048,576, and SIZE_B and
     * SIZE_FORMATTED use 1. 1024 * 1024 * 1024 is 1,073,741,824 and still fits in an int.
     */
    private static double unitSize(StatType statType) {
        if (statType == StatType.SIZE_KB) {
            return 1024;
        } else if (statType == StatType.SIZE_MB) {
            return 1024 * 1024;
        } else if (statType == StatType.SIZE_GB) {
            return 1024 * 1024 * 1024;
        }
        return 1;
    }

    /**
     * Reads the comma-separated statistic names from the model parameter "LastFileStats". The
     * dialog, the listeners and the column setup all go through it, so they see the same stored
     * order.
     */
    private List<String> selectedStats() {
        return StringUtils.split(getModel().getParam("LastFileStats"), ',');
    }

    /**
     * Submits one task per selected file to a work-stealing pool. The pool is shut down without
     * waiting, so tasks keep running after this returns and report back through
     * fireTableDataChanged on the Swing thread.
     */
    private void startComputing(FileObject[] fileObjects, List<StatType> statsList) {
        ExecutorService executor = Executors.newWorkStealingPool();
        for (FileObject file : fileObjects) {
            executor.submit(() -> {
                try {
                    Map<StatType, Object> fileStats = statsCache.getOrDefault(file.getName(),
                            Collections.synchronizedMap(new HashMap<>()));
                    // A directory gets its size in the chosen unit and its descendant count stored
                    // in the cache before computeStats runs, so those cells fill in even before
                    // the hash pass.
                    if (FileObjectUtils.isDirectory(file)) {
                        for (StatType statType : statsList) {
                            if (statType == StatType.SIZE_B || statType == StatType.SIZE_KB
                                    || statType == StatType.SIZE_MB || statType == StatType.SIZE_GB
                                    || statType == StatType.SIZE_FORMATTED) {
                                long size = FileObjectUtils.isDirectory(file)
                                        ? FileObjectUtils.getFolderSize(file) : FileObjectUtils.getSize2(file);
                                fileStats.put(statType, scaleSize(size, statType));
                            }
                            if (statType == StatType.FILE_COUNT) {
                                NumberFormat nf = NumberFormat.getNumberInstance();
                                // Stored already formatted as a String, so the decorator passes it
                                // through unchanged.
                                fileStats.put(statType, nf.format(countDescendants(file)));
                            }
                        }
                        statsCache.put(file.getName(), fileStats);
                    }
                    computeStats(file, statsList);
                    SwingUtilities.invokeLater(() -> fileTable.getTableModel().fireTableDataChanged());
                } catch (Exception ex) {
                    String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    Map<StatType, Object> errorStats = statsCache.computeIfAbsent(file.getName(),
                            k -> Collections.synchronizedMap(new HashMap<>()));
                    for (StatType statType : statsList) {
                        errorStats.putIfAbsent(statType, message);
                    }
                    SwingUtilities.invokeLater(() -> fileTable.getTableModel().fireTableDataChanged());
                }
            });
        }
        executor.shutdown();
    }

    /**
     * Puts the hash statistics for one file into its statsCache entry, reusing the map that
     * startComputing may already have stored for a directory. A directory gets "N/A" for MD5,
     * CRC32 and every SHA variant. A file is read fully into memory once, and each selected digest
     * is computed from the same bytes; its entry is stored only after all digests are done, so its
     * hash cells stay "In progress..." until then.
     */
    private void computeStats(FileObject file, List<StatType> statsList) throws Exception {
        Map<StatType, Object> fileStats = statsCache.getOrDefault(file.getName(), new HashMap<>());
        if (FileObjectUtils.isDirectory(file)) {
            statsList.stream().filter(v -> {
                return v.name().startsWith("SHA") || v.name().equals("MD5") || v.name().equals("CRC32");
            }).forEach(v -> fileStats.put(v, "N/A"));
            statsCache.put(file.getName(), fileStats);
        } else {
            byte[] bytes = FileObjectUtils2.readBytes(file);
            for (StatType statType : statsList) {
                if (statType == StatType.MD5) {
                    fileStats.put(statType, hexDigest(bytes, "MD5"));
                }
                if (statType == StatType.SHA_1) {
                    fileStats.put(statType, hexDigest(bytes, "SHA-1"));
                }
                if (statType == StatType.SHA_256) {
                    fileStats.put(statType, hexDigest(bytes, "SHA-256"));
                }
                if (statType == StatType.SHA_512) {
                    fileStats.put(statType, hexDigest(bytes, "SHA-512"));
                }
                if (statType == StatType.SHA3_256) {
                    fileStats.put(statType, hexDigest(bytes, "SHA3-256"));
                }
                if (statType == StatType.SHA3_512) {
                    fileStats.put(statType, hexDigest(bytes, "SHA3-512"));
                }
                if (statType == StatType.CRC32) {
                    fileStats.put(statType, crc32Hex(bytes));
                }
            }
            statsCache.put(file.getName(), fileStats);
        }
    }

    /**
     * Writes two lowercase hex digits per byte via %02x, so byte 0x0a becomes "0a" and SHA-256's
     * 32 bytes give 64 characters. An algorithm name the runtime lacks throws
     * NoSuchAlgorithmException.
     */
    public static String hexDigest(byte[] input, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.reset();
        digest.update(input);
        byte[] result = digest.digest();
        StringBuilder sb = new StringBuilder(result.length << 1);
        for (byte b : result) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Long.toHexString drops leading zeros, so a checksum of 0x00ab12cd shows as "ab12cd" rather
     * than eight digits.
     */
    public static String crc32Hex(byte[] input) {
        CRC32 crc32 = new CRC32();
        crc32.update(input);
        return Long.toHexString(crc32.getValue());
    }

    /**
     * Subtracts one from the number of matches. Throws UncheckedIOException if the search throws an
     * IOException.
     */
    private static int countDescendants(FileObject file) {
        try {
            return file.findFiles(FileSelectors.ALL_SELECTOR).length - 1;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * For example, 3,145,728 bytes as SIZE_MB gives 3.0.
     */
    private Double scaleSize(long size, StatType statType) {
        return size / unitSize(statType);
    }

    /**
     * Provides the titles for both the selection checkboxes and the table columns; the fallback
     * returns the enum name for any constant not listed.
     */
    private String columnTitle(StatType statType) {
        switch(statType) {
            case MD5: return "MD5";
            case CRC32: return "CRC 32";
            case SHA_1: return "SHA-1";
            case SHA_256: return "SHA-256";
            case SHA_512: return "SHA-512";
            case SHA3_256: return "SHA3-256";
            case SHA3_512: return "SHA3-512";
            case SIZE_B: return "Size (B)";
            case SIZE_KB: return "Size (KB)";
            case SIZE_MB: return "Size (MB)";
            case SIZE_GB: return "Size (GB)";
            case SIZE_FORMATTED: return "Size (Formatted)";
            case RELATIVE_SIZE: return "Size percentage";
            case DATE_EPOCH: return "Date Epoch";
            case DATE_ISO: return "Date ISO";
            case DAYS_AGO: return "Days ago";
            case TIME_AGO: return "Time ago";
            case ATTRIBUTES: return "Attributes";
            case FILENAME_LENGTH: return "File name length";
            case FILE_COUNT: return "File count";
            case GIT_COMMIT_TIME: return "Git commit date";
            case GIT_COMMIT_TIME_AGO: return "Git commit time ago";
            case GIT_COMMIT_COMMENT: return "Git message";
            case GIT_COMMIT_COMMITTER: return "Git committer";
        }
        return statType.name();
    }

    @Override
    public final boolean archiveEntry(FileObject zipEntry, FileQueue queue) throws IOException {
        return true;
    }

}
