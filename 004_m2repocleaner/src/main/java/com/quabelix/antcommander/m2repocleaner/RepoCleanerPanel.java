/*
 * Lists files in the local Maven repository under ~/.m2/repository, plus Gradle daemon logs, that
 * can be removed, and deletes them on request. The constructor builds a filterable table of
 * ArtifactGroup rows with a status bar, then calls scanFiles. scanFiles finds files in the
 * background, wraps the candidates in ArtifactGroup and hands them to applyOptions. Unless
 * ShowAllFiles is set, filterFiles keeps groups that are old versions, old timestamped snapshots
 * or stale daemon logs, using oldFileNames and oldSnapshotNames as caches filled by those checks.
 * Option changes arrive through propertyChange, and each deletion reports the freed space, drops
 * the deleted groups, clears the caches and refilters.
 */
package com.quabelix.antcommander.m2repocleaner;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.LinkButton;
import com.quabelix.ui.components.StatusBar;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.AdvancedTableModel;
import com.quabelix.ui.components.table.RendererFactory;
import com.quabelix.ui.components.table.TableCellDecorator;
import com.quabelix.ui.components.table.TableFactory;
import com.quabelix.util.StringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileExtensionSelector;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;

/**
 * JPanel that displays repository files to clean up.
 * <p>
 * It handles the Maven local repository
 * and can also delete Gradle Daemon Logs.</p>
 */
final class RepoCleanerPanel extends JPanel implements PropertyChangeListener {
    /** Regex to find timestamp in snapshot file name with pattern: yyyyMMdd.HHmmss-NNN */
    private static final Pattern SNAPSHOT_TIMESTAMP_PATTERN = Pattern.compile(".*(20[123]\\d{5}\\.\\d{6}-\\d+).*");

    /**
     * Fixed once when the class is initialised: 60*60*24*1000 = 86,400,000 ms, so anything
     * modified more than 24 hours before that moment counts as old, and a long-running session
     * keeps the same cutoff.
     */
    private static final long CUTOFF_TIME = System.currentTimeMillis() - (60 * 60 * 24 * 1_000L);
    private Model model;
    private FileObject repository;
    private FileObject homeDir;
    private JProgressBar progressBar;
    private AdvancedTable<ArtifactGroup> fileTable;
    private StatusBar statusBar;
    /**
     * Every scanned group before filtering; it is replaced wholesale by each scan and shrunk after
     * deletions.
     */
    private List<ArtifactGroup> candidates = new ArrayList<>();
    /**
     * Caches of names judged old by isOldVersion and isOldSnapshot, filled as a side effect of
     * those checks. They must be cleared whenever files on disk change, as scanFiles and
     * deleteFiles do.
     */
    private Set<FileName> oldFileNames = new LinkedHashSet<>();
    private Set<FileName> oldSnapshotNames = new LinkedHashSet<>();

    /**
     * Creates a new RepoCleanerPanel instance.
     *
     * @param model the application UI model
     */
    public RepoCleanerPanel(Model model) throws IOException {
        this.model = model;
        progressBar = new JProgressBar();
        AdvancedTextField filterField = new AdvancedTextField(model, "FilterFiles");
        TextComponentUtils.addUndoRedoCapability(filterField);
        AdvancedTableModel<ArtifactGroup> tableModel = new AdvancedTableModel<>() {
            @Override
            protected final Object getValue(ArtifactGroup element, int column) {
                FileObject object = ((ArtifactGroup) element).getFile();
                // Column 0 returns the group itself rather than text, so the decorator can derive
                // both the relative path and the HTML tooltip. Columns 1 and 2 give a Long and a
                // LocalDateTime that the decorator formats.
                if ((column == 0)) {
                    return (ArtifactGroup) element;
                } else if (column == 1) {
                    return RepoFileUtils.sizeOf(object);
                } else if (column == 2) {
                    return RepoFileUtils.modifiedTime(object);
                }
                return null;
            }
        };
        tableModel.setColumnNames(Arrays.asList("Files", "Size", "Date"));
        fileTable = TableFactory.createAdvancedTable(tableModel, model);
        TableCellDecorator decorator = (label, table, value, isSelected, hasFocus, row, column) -> {
            // Renderer labels are reused across cells, so the tooltip is cleared before any column
            // sets its own.
            label.setToolTipText(null);
            if (column == 0 && value instanceof ArtifactGroup) {
                ArtifactGroup entry = (ArtifactGroup) value;
                label.setText(getRelativePath(entry.getFile()));
                String toolTip = entry.toHtml();
                label.setToolTipText(toolTip);
            }
            if (column == 1 && value instanceof Long) {
                long size = ((Long) value).longValue();
                label.setText(RepoFileUtils.formatBytes(size));
            }
            if (column == 2 && value instanceof LocalDateTime) {
                LocalDateTime datetime = (LocalDateTime) value;
                label.setText(RepoFileUtils.dateTimeFormat.format(datetime));
            }
        };
        TableCellRenderer renderer = RendererFactory.createBiColorTableCellRenderer(decorator);
        fileTable.setCellRenderer(renderer);
        // Filter files
        fileTable.setFilter((element, text) -> {
            FileObject file = ((ArtifactGroup)  element).getFile();
            String path = getRelativePath(file);
            // Matches against the lowercased path relative to the repository or home directory,
            // not against the full path.
            return path.toLowerCase().contains((String) text);
        });
        // Each edit reruns the table filter; the second link further down refreshes the status bar
        // for the new visible rows.
        TextComponentUtils.link(filterField, (text -> fileTable.filter(text, true)));
        fileTable.getSelectionModel().addListSelectionListener((e) -> {
            Action deleteSelected = model.getActionContext().getAction("DeleteSelected");
            // DeleteSelected is enabled only while at least one row is selected.
            deleteSelected.setEnabled(!fileTable.getSelectedElements().isEmpty());
            statusBar.refreshContent();
        });
        // Left status bar
        Supplier<String> fileCountSupplier = () -> {
            // The suppliers are evaluated on each refreshContent call, so their figures follow the
            // current filter; they count files inside the groups, not table rows.
            List<FileObject> files = collectFiles(fileTable.getVisibleElements());
            return files.size() + " Files";
        };
        Supplier<String> sizeSupplier = () -> {
            List<FileObject> files = collectFiles(fileTable.getVisibleElements());
            return RepoFileUtils.formatTotalSize(files);
        };
        Supplier<String> selectedSize = () -> {
            // Returning empty text blanks the selection segment when nothing is selected.
            if (fileTable.getSelectedElements().isEmpty()) return "";
            List<FileObject> files = collectFiles(fileTable.getSelectedElements());
            return RepoFileUtils.formatTotalSize(files) + " selected";
        };
        statusBar = new StatusBar(List.of(fileCountSupplier, sizeSupplier, selectedSize));
        TextComponentUtils.link(filterField, text -> statusBar.refreshContent());
        // Set layout and all the components to the panel
        setLayout(new MigLayout());
        add(progressBar, "dock north");
        add(filterField, "dock north");
        add(new JScrollPane(fileTable), "push, grow");
        add(createSocialPanel(), "dock south");
        add(statusBar, "dock south");
        // Starts the first background scan; option changes are listened to only from the next line
        // on.
        scanFiles();
        model.getChangeListener().addPropertyChangeListener(this);
    }

    /* Return relative path of the file either to repository or a user home directory. */
    private String getRelativePath(FileObject object) {
        try {
            FileName objName = object.getName();
            // Daemon logs live under the home directory rather than the repository, so they are
            // shown relative to it; the home directory is resolved once and cached in homeDir.
            if (isDaemonLog(object)) { // Gradle Daemon logs
                if (homeDir == null) {
                    File homeDirFile = new File(System.getProperty("user.home"));
                    homeDir = VFS.getManager().toFileObject(homeDirFile);
                }
                return homeDir.getName().getRelativeName(objName);
            } else { // Maven local repo files
                return repository.getName().getRelativeName(objName);
            }
        } catch (Exception e) {
            // If resolving either base fails, the bare file name is shown instead.
            return object.getName().getBaseName();
        }
    }

    /**
     * Builds the footer: a line of text, an underlined browse link and a tagline inside a lowered
     * bevel border.
     */
    private JPanel createSocialPanel() {
        JPanel panel = new JPanel(new MigLayout());
        JLabel label1 = new JLabel("More options and tools available in");
        LinkButton link = new LinkButton(model.getActionContext().getBrowseAction("Ant Commander Pro", "https://www.filemanager.example/?source=m2-repo-cleaner"));
        link.setToolTipText("https://www.filemanager.example/");
        FontUtils.makeUnderline(link);
        JLabel label3 = new JLabel("A file manager for developers and power users.");
        panel.add(label1);
        panel.add(link, "gap 0, wrap");
        panel.add(label3, "span");
        panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        return panel;
    }

    /** Redisplay files given the options (filters) */
    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        String option = evt.getPropertyName();
        // Only the four display options trigger refiltering; other property changes are ignored.
        // ShowAllFiles also goes through filterFiles, whose loop handles that case itself.
        if (StringUtils.equalsAny(option, new String[] {"ShowOldSnapshots", "ShowOldVersions", "ShowGradleDaemonLogs", "ShowAllFiles"})) {
            filterFiles();
        }
    }

    /** Scan out-dated files from the repositories */
    public final boolean scanFiles() {
        // The caches in RepoFileUtils and both name sets are reset, so a rescan judges every file
        // afresh.
        RepoFileUtils.clearCaches();
        oldFileNames = new LinkedHashSet<>(); // Reset sets
        oldSnapshotNames = new LinkedHashSet<>();
        // Display progress bar and start thread to scan files
        progressBar.setIndeterminate(true);
        progressBar.setString(model.getRscString("OldFiles.ScanningDirectories.text"));
        progressBar.setStringPainted(true);
        // findRepositoryFiles runs in the background. The callback keeps only the files
        // ArtifactGroup accepts as candidates, swaps candidates in one assignment, then applies
        // the options.
        AsyncUIUtils.processInBackground(this::findRepositoryFiles, (files) -> {
            List<ArtifactGroup> found = new ArrayList<>();
            for (FileObject file: files) {
                if (ArtifactGroup.isCandidate(file)) {
                    found.add(new ArtifactGroup(file));
                }
            }
            candidates = found;
            progressBar.setStringPainted(false);
            applyOptions();
        });
        return true;
    }

    /** Return the list of candidates for Maven cache and Gradle Daemon Logs. */
    private List<FileObject> findRepositoryFiles() {
        List<FileObject> filesList = new ArrayList<>();
        try {
            // The repository is resolved on the first scan and reused afterwards; getRelativePath
            // also relies on it being set.
            if (repository == null) { // First time only
                File mavenPath = Paths.get(System.getProperty("user.home"), ".m2", "repository").toFile();
                repository = VFS.getManager().toFileObject(mavenPath);
            }
            // RepoFileUtils.traversalSelector decides which entries of the repository are
            // returned.
            FileObject[] files = repository.findFiles(RepoFileUtils.traversalSelector);
            if (files != null) {
                filesList.addAll(List.of(files));
            }
            File gradleDir = new File(System.getProperty("user.home"), ".gradle");
            File daemonDir = new File(gradleDir, "daemon");
            if (daemonDir.exists() && daemonDir.isDirectory()) { // Gradle Daemon logs
                // Resolved through the same file system manager as the repository. The .log search
                // starts at ~/.gradle rather than the daemon folder, so logs elsewhere under it
                // are collected too; isDaemonLog later narrows them by name and age.
                FileObject rootDir = repository.getFileSystem().getFileSystemManager().toFileObject(gradleDir);
                FileObject[] daemonLogs = rootDir.findFiles(new FileExtensionSelector("log"));
                if (daemonLogs != null) {
                    filesList.addAll(List.of(daemonLogs));
                }
            }
        } catch (Exception e) {
            // A failure is logged, and whatever was gathered before it is still returned.
            LogManager.logError(e);
        }
        return filesList;
    }

    private void applyOptions() {
        boolean showAll = model.getBoolParam("ShowAllFiles");
        if (showAll) {
            // Candidates are shown directly, skipping the background filter pass.
            showFiles(candidates); // Show all without further processing
        } else {
            filterFiles();
        }
    }

    /** Filter the out-dated files based on the options in the menu. */
    private void filterFiles() {
        progressBar.setIndeterminate(true);
        AsyncUIUtils.processInBackground(() -> {
            List<ArtifactGroup> filtered = new ArrayList<>();
            boolean showSnapshots = model.getBoolParam("ShowOldSnapshots");
            boolean showVersions = model.getBoolParam("ShowOldVersions");
            boolean showDaemonLogs = model.getBoolParam("ShowGradleDaemonLogs");
            boolean showAll =  model.getBoolParam("ShowAllFiles");
            // The checks run in order and the first match adds the group, so a group appears at
            // most once even when several options apply to it.
            for (ArtifactGroup group: candidates) {
                if (showAll) { // Show all
                    filtered.add(group);
                } else if (showVersions && isOldVersion(group.getParentFile())) { // Add old versions
                    filtered.add(group);
                } else if (showSnapshots && isOldSnapshot(group.getFile())) { // Add old timestamps
                    filtered.add(group);
                } else if (showDaemonLogs && isDaemonLog(group.getFile())) { // Add Gradle daemon logs
                    filtered.add(group);
                }
            }
            return filtered;
        }, this::showFiles);
    }

    /** Returns true if the file has an old version. */
    private boolean isOldVersion(FileObject oldFile) {
        if (oldFile == null) {
            return false;
        }
        // A cache hit answers at once; a miss computes the verdict for the whole set of siblings.
        if (oldFileNames.contains(oldFile.getName())) { // Return cache
            return true;
        }
        String path = oldFile.getPublicURIString();
        if (path.contains("/.gradle/daemon/")) { // Ignore Gradle Daemon logs
            return false;
        }
        String fileName = oldFile.getName().getBaseName();
        // Only directories whose name starts with a digit, such as 1.2.3, are treated as version
        // directories.
        if (RepoFileUtils.isDirectory(oldFile) && (fileName.charAt(0) >= '0' && fileName.charAt(0) <= '9')) { // Only worry with version dirs
            // If listing the parent fails, children stays empty, the loop adds nothing and the
            // result is false.
            FileObject[] children = new FileObject[0];
            try {
                FileObject parentDir = oldFile.getParent();
                children = parentDir.findFiles(Selectors.SELECT_CHILDREN);
            } catch (IOException e) {
                LogManager.logError(e);
            }
            // The latest version is the most recently modified, not the greatest version number
            FileObject latest = Stream.of(children).filter(RepoFileUtils::isDirectory).max(RepoFileUtils.modifiedTimeComparator()).orElse(null);
            // With no directory siblings, oldFile itself is taken as the latest, so it is never
            // cached as old.
            if (latest == null) { // Should not happen
                LogManager.logInfo("Most recent not found");
                latest = oldFile;
            }
            // Keep the latest version and the ones modified in the last 24h
            FileName latestName = latest.getName();
            // Example: for siblings 1.0 modified a week ago, 1.1 two days ago and 2.0 an hour ago,
            // 2.0 is the latest. 1.0 and 1.1 are cached as old, while a non-latest sibling
            // modified within the window would be kept.
            for (FileObject sibling: children) {
                FileName siblingName = sibling.getName();
                try {
                    if (RepoFileUtils.isDirectory(sibling) && !latestName.equals(siblingName)) {
                        // Only siblings older than the cutoff are cached; oldFile is one of them,
                        // so the same rule decides the value returned for it.
                        if (sibling.getContent().getLastModifiedTime() < CUTOFF_TIME) { // 24h window
                            oldFileNames.add(siblingName);
                        }
                    }
                } catch (IOException e) { // Should not happen
                }
            }
            return oldFileNames.contains(oldFile.getName());
        } else if (!RepoFileUtils.isDirectory(oldFile)) {
            // A plain file is old only if its parent directory was already cached as old by an
            // earlier call; no sibling scan is done for it.
            try {
                return oldFileNames.contains(oldFile.getParent().getName());
            } catch (Exception e) { // Should not happen
                LogManager.logError(e);
                return false;
            }
        }
        return false;
    }

    /** Returns true if this is a timestamped snapshot file older than the latest timestamp. */
    private boolean isOldSnapshot(FileObject snapshot) {
        // A cache hit returns at once; the first miss in a directory caches the verdict for all
        // its snapshot files.
        if (oldSnapshotNames.contains(snapshot.getName())) { // Return cache
            return true;
        }
        if (RepoFileUtils.isDirectory(snapshot)) {
            return false;
        }
        String fileName = snapshot.getName().getBaseName();
        Matcher matcher = SNAPSHOT_TIMESTAMP_PATTERN.matcher(fileName);
        // Only names carrying a yyyyMMdd.HHmmss-N timestamp with a year from 2010 to 2039 qualify;
        // a plain lib-1.0-SNAPSHOT.jar returns false.
        if (!matcher.matches()) {
            return false;
        }
        FileObject parentDir;
        FileObject[] snapshots;
        try {
            parentDir = snapshot.getParent();
            snapshots = parentDir.getChildren();
        } catch (IOException e) {
            // If the parent cannot be listed, the file is treated as not old.
            return false;
        }
        // The latest timestamp (in the list) overrides the previous ones.
        Map<String, List<FileObject>> snapshotsByTimestamp = Stream.of(snapshots).filter((object) -> !RepoFileUtils.isDirectory(object))
            .filter((object) -> SNAPSHOT_TIMESTAMP_PATTERN.matcher(object.getName().getBaseName()).matches())
            .collect(Collectors.groupingBy((item) -> {
                Matcher matcher2 = SNAPSHOT_TIMESTAMP_PATTERN.matcher(item.getName().getBaseName());
                if (matcher2.find()) { // Should always match
                    return matcher2.group(1); // First capture: yyyyMMdd.HHmmss-NNN
                }
                return item.getName().getBaseName();
            }));
        // The date and time fields have fixed width, so string order follows time. With keys
        // 20230101.120000-1 and 20230215.093000-2, the second is the latest and every file under
        // the first key goes into oldSnapshotNames.
        String latest = snapshotsByTimestamp.keySet().stream().max(String::compareTo).orElse(""); // Lexicographical order is sufficient here
        // Select all timestamps but the latest
        snapshotsByTimestamp.forEach((timestamp, files) -> {
            if (!timestamp.equals(latest)) {
                for (FileObject object : files) {
                    oldSnapshotNames.add(object.getName());
                }
            }
        });
        // The answer comes from the cache just filled, so every file sharing the newest timestamp
        // returns false.
        return oldSnapshotNames.contains(snapshot.getName());
    }

    /** Return true if a file is a daemon log out of date. */
    private static boolean isDaemonLog(FileObject logFile) {
        // Filter Out old gradle logs (daemon-30121.out.log)
        boolean isOutdated = false;
        String fileName = logFile.getName().getBaseName();
        // Example: daemon-30121.out.log modified before the cutoff counts as stale, the same name
        // modified later does not, and any other .log name never does.
        if (fileName.startsWith("daemon-") && fileName.endsWith(".out.log")) {
            isOutdated = true;
            try {
                // If the modified time cannot be read, isOutdated stays true from the line above.
                isOutdated &= logFile.getContent().getLastModifiedTime() < CUTOFF_TIME;
            } catch (IOException e) { // Should not happen
            }
        }
        return isOutdated;
    }

    /** Display files to clean */
    public final void showFiles(List<ArtifactGroup> filteredFiles) {
        // Stops the indeterminate animation and shows a full bar once results arrive.
        progressBar.setIndeterminate(false);
        progressBar.setValue(100);
        // Replaces every table row; the status bar is refreshed afterwards so its figures match
        // the new rows.
        fileTable.getTableModel().setElements(filteredFiles);
        statusBar.refreshContent();
    }

    /** Delete all the files shown in the table. */
    public final boolean deleteAllFiles() {
        boolean showAll = model.getBoolParam("ShowAllFiles");
        if (showAll) {
            // Confirmation is asked only in ShowAllFiles mode, where the table holds every scanned
            // candidate; declining returns false and deletes nothing.
            String confirmationMessage = "Delete all the Maven repository?";
            int answer = JOptionPane.showConfirmDialog(this, confirmationMessage, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        return deleteFiles(fileTable.getTableModel().getElements());
    }

    /** Delete selected files in the table */
    public final boolean deleteSelected() {
        return deleteFiles(fileTable.getSelectedElements());
    }

    private boolean deleteFiles(List<ArtifactGroup> groups) {
        // deleteEntries runs behind a progress bar and yields the file count and byte count. The
        // completion handler reports them and removes the deleted groups from candidates. It then
        // clears both name caches, because which version or snapshot is the latest may have
        // changed, and refilters.
        AsyncUIUtils.executeWithProgressBar(() -> deleteEntries(groups), (countAndSize) -> {
            int fileCount = countAndSize.get(0).intValue();
            long size = countAndSize.get(1);
            ClearedSpacePanel report = new ClearedSpacePanel(model, fileCount, size);
            WindowUtils.showDialog(model, report);
            candidates.removeAll(groups);
            oldSnapshotNames.clear();
            oldFileNames.clear();
            applyOptions();
        }, (e) -> LogManager.logError(e), () -> {}, model.getRscString("DeletingFiles.text"));
        // Returns true as soon as the work is started, not when it finishes.
        return true;
    }

    /* Delete files and return file count and size deleted */
    private List<Long> deleteEntries(List<ArtifactGroup> groups) {
        // The count and size are taken before deleting, so the report shows what was targeted even
        // when some deletions fail and are only logged.
        List<FileObject> files = collectFiles(groups);
        // Collect information
        int fileCount = files.size();
        long size = RepoFileUtils.totalSize(files.toArray(new FileObject[0]));
        // Delete selected files
        for (FileObject file: files) {
            try {
                file.deleteAll();
            } catch (IOException e) {
                LogManager.logError(e);
            }
        }
        // Remove empty folders
        for (ArtifactGroup group: groups) {
            try {
                FileObject parent = group.getParentFile();
                // Walks upward from each group's parent, deleting folders left empty. It stops at
                // a folder named repository, at a non-empty folder or at the root, and an error
                // ends the walk for that group only.
                while (parent != null && !parent.getName().getBaseName().equals("repository") &&
                        parent.getChildren().length == 0) {
                    parent.delete();
                    parent = parent.getParent();
                }
            } catch (Exception e) { // Should not happen
            }
        }
        // The count is widened to Long so both values fit one list; deleteFiles narrows it back
        // with intValue.
        return List.of(Long.valueOf(fileCount), Long.valueOf(size));
    }

    // ============ Utility methods ===========

    /** Collect files children of folders */
    private static List<FileObject> collectFiles(List<ArtifactGroup> groups) {
        // Flattens groups into their member files, so counts and sizes elsewhere are per file
        // rather than per table row.
        return groups.stream().flatMap((group) -> group.getFiles().stream()).collect(Collectors.toList());
    }

}
