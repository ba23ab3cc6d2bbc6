/*
 * Static helpers answer questions about Commons VFS file objects for a file manager: file and
 * folder sizes, modification times, free and used disk space, attribute flags, link and cycle
 * checks, text and regex search, and Git branch names. Most answers are memoised in static caches
 * built by CollectionUtils.createWeakCache, keyed by FileObject or by FileName. A cached answer,
 * including a failure fallback such as SIZE_UNKNOWN or false, is reused until clearCaches removes
 * it. clearCaches therefore has to be called after a file changes so that the file, everything
 * below it and any layered files it wraps are read again.
 */
package com.quabelix.antcommander.file;

import com.quabelix.antcommander.file.cluster.ClusterFileObject;
import com.quabelix.antcommander.file.cluster.IndexFolderFileObject;
import com.quabelix.antcommander.file.github.GitHubConfigBuilder;
import com.quabelix.antcommander.file.github.GitHubFileObject;
import com.quabelix.io.LogManager;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.local.LocalFile;
import org.apache.commons.vfs2.provider.local.LocalFileSystem;
import org.apache.commons.vfs2.provider.zip.ZipFileObject;

public final class FileObjectUtils {

    /**
     * Size returned when the content size cannot be read; formatSize shows it as "-" and the
     * summing methods treat it as zero.
     */
    public static final Long SIZE_UNKNOWN = -1L;
    /**
     * All caches are static, so every caller shares them; an entry is reused until clearCaches
     * evicts it or the cache itself drops it.
     */
    private static Map<FileObject, Long> fileSizeCache = CollectionUtils.createWeakCache(100);
    private static Map<FileObject, Long> folderSizeCache = CollectionUtils.createWeakCache(100);
    private static Map<FileObject, LocalDateTime> modifiedTimeCache = CollectionUtils.createWeakCache(100);
    private static Map<FileObject, Boolean> readableCache = CollectionUtils.createWeakCache(100);
    private static Map<FileObject, Boolean> folderCache = CollectionUtils.createWeakCache(100);
    private static Map<FileObject, Boolean> symlinkCache = CollectionUtils.createWeakCache(100);
    private static Map<FileObject, Boolean> readOnlyCache = CollectionUtils.createWeakCache(100);
    private static Map<FileObject, Boolean> hiddenCache = CollectionUtils.createWeakCache(100);
    private static Map<FileObject, Long> freeSpaceCache = CollectionUtils.createWeakCache(100);
    private static Map<FileObject, Integer> usedSpacePercentCache = CollectionUtils.createWeakCache(100);
    /**
     * Keyed by FileName rather than FileObject; the inner map goes from the lower-cased search
     * text to whether the file contains it. regexMatchCache below does the same with the raw regex
     * string.
     */
    private static Map<FileName, Map<String, Boolean>> textContainsCache = CollectionUtils.createWeakCache(100);
    private static Map<FileName, Map<String, Boolean>> regexMatchCache = CollectionUtils.createWeakCache(100);
    /**
     * Holds the branch of a local file's Git repository, or "" when the folder is known to be
     * outside any repository; isInGitRepo reads and fills it as well as getBranchName.
     */
    private static Map<FileName, String> branchNameCache = CollectionUtils.createWeakCache(100);

    /**
     * Created on first use in formatSize, with exactly one fraction digit.
     */
    private static NumberFormat decimalFormat;
    private static NumberFormat integerFormat = NumberFormat.getInstance();
    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);
    /**
     * Fallback time for a null file or an unreadable modification time.
     */
    private static LocalDateTime EPOCH_DATE_TIME = DateUtils.toDateTime(0L);
    /**
     * Taken once when the class loads; its UTC offset is the reference that readLastModified uses
     * to shift zip entry times.
     */
    private static ZonedDateTime startTime = ZonedDateTime.now();

    /**
     * Compute the size of the files without folders as a formatted string
     */
    public static String formatTotalSize(List<FileObject> list) {
        // Folders add nothing to the total, so a selection of only folders formats as "0 B".
        return formatSize(getFilesSize(list.toArray(FileObject[]::new)));
    }

    /**
     * Compute the size of the files without folders
     */
    public static long getTotalSize(List<FileObject> list) {
        return getFilesSize(list.toArray(FileObject[]::new));
    }

    /**
     * Calculate the total size of the files without folders.
     *
     * @param files The files to compute the total
     * @return the size of the files
     */
    public static long getFilesSize(FileObject... files) {
        // Only non-folders are summed, and negative sizes (SIZE_UNKNOWN) are skipped. For example,
        // files of 100 and -1 bytes plus one folder give 100.
        long total = 0;
        for (FileObject file : files) {
            if (!isDirectory(file)) {
                long size = getSize2(file);
                if (size > 0) {
                    total += size;
                }
            }
        }
        return total;
    }

    /**
     * Calculate the total size of the files and of the content of the folders.
     *
     * @param files The files to compute the total
     * @return the size of the files and folders
     */
    public static long getTotalSize(FileObject... files) {
        // Starts from the plain file total, then adds each folder's recursive size. Each folder's
        // own total is computed again here; only its subfolders are memoised by getFolderSize.
        long total = getFilesSize(files);
        for (FileObject file : files) {
            if (isDirectory(file)) {
                long size = getFolderSize(file);
                if (size > 0) {
                    total += size;
                }
            }
        }
        return total;
    }

    public static String formatSize(FileObject file) {
        if (file == null) {
            return "";
        }
        return formatSize(getSize2(file));
    }

    /**
     * Compute the file size and cache the result
     */
    public static long getSize2(FileObject file) {
        // A null file returns SIZE_UNKNOWN without touching the cache.
        if (file == null) {
            return SIZE_UNKNOWN;
        }
        // A failed read is cached as SIZE_UNKNOWN too, so it stays until clearCaches runs for the
        // file.
        return cached(fileSizeCache, file, FileObjectUtils::getFileSize);
    }

    /**
     * The cached value of key, computed and put when absent. Unlike computeIfAbsent, the value is
     * computed outside the map, as computing it can fill the same cache (a folder's recursion, a
     * layered file such as a cluster).
     */
    private static <K, V> V cached(Map<K, V> cache, K key, Function<K, V> compute) {
        // Whatever compute returns, including a fallback value, is stored as is.
        V value = cache.get(key);
        if (value == null) {
            value = compute.apply(key);
            cache.put(key, value);
        }
        return value;
    }

    /**
     * Uncached read; only a FileSystemException is turned into SIZE_UNKNOWN, and other exceptions
     * reach the caller.
     */
    public static long getFileSize(FileObject file) {
        long size = SIZE_UNKNOWN;
        try {
            // Only the content size is read; folders are not summed here.
            size = file.getContent().getSize();
        } catch (FileSystemException ex) {
            // Ignore
        }
        return size;
    }

    /**
     * Units are binary, and each threshold is strictly greater than. 1536 gives "1.5 KB", while
     * exactly 1048576 stays in the KB branch as 1024.0 KB. Values up to 1024 print as whole bytes
     * with the locale's grouping.
     */
    public static String formatSize(long size) {
        if (size == SIZE_UNKNOWN) {
            return "-";
        }
        if (decimalFormat == null) {
            decimalFormat = NumberFormat.getInstance();
            decimalFormat.setMinimumFractionDigits(1);
            decimalFormat.setMaximumFractionDigits(1);
        }
        String result;
        // Negative values other than SIZE_UNKNOWN fall through to the bytes branch.
        if (size > 1073741824L) {
            result = decimalFormat.format((double) size / 1073741824.0) + " GB";
        } else if (size > 1048576L) {
            result = decimalFormat.format((double) size / 1048576.0) + " MB";
        } else if (size > 1024) {
            result = decimalFormat.format((double) size / 1024.0) + " KB";
        } else {
            result = integerFormat.format(size) + " B";
        }
        return result;
    }

    public static long getFolderSize(FileObject folder) {
        // Walks the whole tree with no way to stop.
        return getFolderSize(folder, () -> true);
    }

    /**
     * keepGoing is polled before each child and after each subfolder's recursion. When it turns
     * false the partial total is returned at once. Symbolic links are skipped, so linked trees are
     * not counted and cannot loop. An inaccessible folder sizes as 0, and an IOException is logged
     * and the sum reached so far is returned.
     */
    public static long getFolderSize(FileObject folder, Supplier<Boolean> keepGoing) {
        long totalSize = 0;
        try {
            if (!isAccessible(folder)) {
                return 0;
            }
            // Subfolders are recursed into below, each through its own call.
            FileObject[] children = folder.findFiles(FileSelectors.CHILDREN_SELECTOR);
            for (FileObject child : children) {
                if (!keepGoing.get()) {
                    return totalSize;
                }
                if (isSymbolicLink(child)) {
                    continue;
                }
                if (isDirectory(child)) {
                    Long folderSize = folderSizeCache.get(child);
                    if (folderSize == null) {
                        folderSize = getFolderSize(child, keepGoing);
                        // A cancelled recursion returns only a partial sum, so the sum is cached
                        // only if the walk was still allowed to go on.
                        if (keepGoing.get()) {
                            folderSizeCache.put(child, folderSize);
                        }
                    }
                    totalSize += folderSize;
                } else {
                    // Unknown file sizes (-1) are clamped to 0 so they cannot lower the total.
                    totalSize += Math.max(0, getSize2(child));
                }
            }
        } catch (IOException ex) {
            LogManager.logError(ex);
        }
        return totalSize;
    }

    /**
     * Count how many items are considered inside a folder, inside an archive or the number of files.
     *
     * @return the number of files or items
     */
    public static int countItems(FileObject... files) {
        // A readable folder adds the number of entries ALL_SELECTOR finds. Anything else adds one,
        // and so does a folder whose listing throws. For example, one file plus a folder with 5
        // found entries gives 6.
        int count = 0;
        for (FileObject file : files) {
            if (isDirectory(file) && isAccessible(file)) {
                try {
                    count += file.findFiles(FileSelectors.ALL_SELECTOR).length;
                    continue;
                } catch (IOException ex) {
                    // Ignore
                }
            }
            count++;
        }
        return count;
    }

    public static LocalDateTime getLastModified(FileObject file) {
        // The first answer per file object is kept, including the epoch fallback, until
        // clearCaches.
        return cached(modifiedTimeCache, file, FileObjectUtils::readLastModified);
    }

    public static LocalDateTime readLastModified(FileObject file) {
        if (file == null) {
            return EPOCH_DATE_TIME;
        }
        // try-with-resources closes the FileContent once the time has been read.
        try (FileContent fileContent = file.getContent()) {
            LocalDateTime dateTime = DateUtils.toDateTime(fileContent.getLastModifiedTime());
            // The entry's offset is the system zone's offset at the entry's own date. For example,
            // with 3600 seconds at start-up and 7200 at the entry date, the difference of 3600
            // moves the time one hour later; equal offsets leave it unchanged.
            if (file instanceof ZipFileObject) {
                // Shift zip entry times by the difference between their offset and the offset at start-up
                int systemOffset = startTime.getOffset().getTotalSeconds();
                int zipEntryOffset = dateTime.atZone(ZoneId.systemDefault()).getOffset().getTotalSeconds();
                if (systemOffset != zipEntryOffset) {
                    int offsetDiff = zipEntryOffset - systemOffset;
                    dateTime = dateTime.plusSeconds(offsetDiff);
                }
            }
            return dateTime;
        } catch (FileSystemException ex) {
            return EPOCH_DATE_TIME;
        }
    }

    /**
     * Any exception, such as a file object with no java.nio path, gives "". Once cached, the value
     * stays until clearCaches runs for any file on the same file system.
     */
    public static String getFreeSpace(FileObject file) {
        try {
            Long freeSpace = freeSpaceCache.get(file);
            if (freeSpace != null) {
                return formatSize(freeSpace);
            }
            long usableSpace = Files.getFileStore(file.getPath()).getUsableSpace();
            freeSpaceCache.put(file, usableSpace);
            return formatSize(usableSpace);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Any exception gives "", as does a zero total space, which is also not cached.
     */
    public static String getUsedSpacePercent(FileObject file) {
        try {
            Integer usedSpacePercent = usedSpacePercentCache.get(file);
            if (usedSpacePercent != null) {
                return usedSpacePercent + " %";
            }
            FileStore fileStore = Files.getFileStore(file.getPath());
            long totalSpace = fileStore.getTotalSpace();
            if (totalSpace == 0) {
                return "";
            }
            // Integer division truncates: a total of 500 with 125 usable gives (375 * 100) / 500 =
            // 75.
            long percent = (totalSpace - fileStore.getUsableSpace()) * 100 / totalSpace;
            usedSpacePercentCache.put(file, (int) percent);
            return percent + " %";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * A file whose type is IMAGINARY answers false before the cache is touched. If it is later
     * created as a folder, no stale false is waiting for it. A failure to read the type is logged
     * and gives false.
     */
    public static boolean isDirectory(FileObject file) {
        try {
            if (file.getType() == FileType.IMAGINARY) {
                return false;
            }
        } catch (IOException ex) {
            LogManager.logInfo("# Failed to detect if dir: " + file.getName() + ". Reason: " + ex.getMessage());
            return false;
        }
        // Failures inside the lambda are cached as false until clearCaches.
        return folderCache.computeIfAbsent(file, f -> {
            try {
                return f.getType() == FileType.FOLDER;
            } catch (IOException ex) {
                LogManager.logInfo("# Failed to detect if dir: " + f.getName() + ". Reason: " + ex.getMessage());
                return Boolean.FALSE;
            }
        });
    }

    public static boolean isZip(FileObject file) {
        // True when VfsFileManager.getSchemeOf returns a scheme for the file; isDirOrZip uses the
        // same test after its folder check.
        return VfsFileManager.getSchemeOf(file) != null;
    }

    /**
     * Answers are cached per file, and any listed exception is cached as false.
     */
    public static boolean isSymbolicLink(FileObject file) {
        if (!(file instanceof LocalFile)) { // Only local files can have symlink
            return false;
        }
        return symlinkCache.computeIfAbsent(file, f -> {
            try {
                if (f.isSymbolicLink()) {
                    return true;
                }
                // Also check with java.nio
                Path path = f.getPath();
                if (Files.isSymbolicLink(path)) {
                    return true;
                }
                // toRealPath resolves links in every part of the path, so this also reports a file
                // reached through a linked parent folder.
                return !path.toAbsolutePath().equals(path.toRealPath());
            } catch (FileSystemNotFoundException | IOException | IllegalArgumentException ex) {
                return false;
            }
        });
    }

    /**
     * Uses Swing's FileSystemView link lookup first and falls back to the canonical path. Any
     * exception, including a file object with no java.nio path, yields null.
     */
    public static FileObject resolveLinkTarget(FileObject file) {
        try {
            File f = file.getPath().toFile();
            FileSystemView fileSystemView = FileSystemView.getFileSystemView();
            File link = fileSystemView.getLinkLocation(f);
            if (link == null) {
                // Fall back to the real path
                link = f.toPath().toRealPath().toFile();
            }
            if (link == null) {
                return null;
            }
            return VfsFileManager.resolveLocation(link.getAbsolutePath(), null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Not cached itself, though isAccessible is. IOExceptions give false.
     */
    public static boolean isBrowsable(FileObject folder) {
        try {
            if (!folder.isReadable() || !isAccessible(folder)) {
                return false;
            }
            String path = folder.getName().getPath();
            // On Windows a path starting or ending in "/System Volume Information" is never
            // browsable.
            if (UIUtils.IS_WINDOWS && path.startsWith("/System Volume Information")) {
                return false;

            }
            if (UIUtils.IS_WINDOWS && path.endsWith("/System Volume Information")) {
                return false;

            }
            // On Linux a /proc/.../fdinfo folder counts as browsable only if listing its children
            // succeeds.
            if (UIUtils.IS_LINUX && path.startsWith("/proc") && path.endsWith("/fdinfo")) {
                // Only browsable if the children can be read
                try {
                    FileObject[] children = folder.getChildren();
                    return children != null;
                } catch (IOException ex) {
                    return false;
                }
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A negative answer is cached too, so a file that appears or becomes readable later stays
     * inaccessible until clearCaches.
     */
    public static boolean isAccessible(FileObject file) {
        return readableCache.computeIfAbsent(file, f -> {
            try {
                if (!f.exists() || !f.isReadable()) {
                    return false;
                }
                Path path = f.getPath();
                // checkAccess with no modes checks that the file can be reached; an IOException
                // such as a denied stat makes the file inaccessible.
                path.getFileSystem().provider().checkAccess(path);
                return true;
            } catch (IllegalArgumentException | FileSystemNotFoundException ex) {
                // Virtual paths without a java.nio path are considered accessible
                return true;
            } catch (IOException ex) {
                // When no permission to read or stat
                return false;
            }
        });
    }

    /**
     * List the children of the folder if it can be browsed.
     *
     * @return The children of the folder
     */
    public static FileObject[] listFolderChildren(FileObject folder) throws FileSystemException {
        // Anything other than a browsable folder yields an empty array, not null; a failure to
        // read the type reaches the caller.
        return folder.getType() == FileType.FOLDER && isBrowsable(folder) ? folder.getChildren() : new FileObject[0];
    }

    /**
     * Adds a cycle check to the browsable test, so a recursive walk that only descends into
     * traversable folders cannot follow a link back up into its own ancestors.
     */
    public static boolean isTraversableFolder(FileObject folder) {
        try {
            if (folder.getType() != FileType.FOLDER || !isBrowsable(folder) || isCyclicLink(folder)) {
                return false;
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Check if the symbolic link points to the root or to one of its parents.
     */
    private static boolean isCyclicLink(FileObject folder) {
        // Only symbolic links are checked. A target that cannot be resolved counts as non-cyclic,
        // and so does an IOException while walking up.
        try {
            if (!isSymbolicLink(folder)) {
                return false;
            }
            FileObject linkFolder = resolveLinkTarget(folder);
            if (linkFolder == null) {
                return false;
            }
            FileName linkName = linkFolder.getName();
            // A link to the root "/" always counts as cyclic.
            if (linkName.getPath().equals("/")) {
                return true;
            }
            // Walks up every ancestor and compares both its name and, for linked ancestors, its
            // resolved target. For example, /a/b/link pointing to /a matches at the parent /a and
            // returns true.
            FileObject parent = folder.getParent();
            while (parent != null) {
                if (parent.getName().equals(linkName)) {
                    return true;
                }
                if (isSymbolicLink(parent)) {
                    FileObject parentFolder = resolveLinkTarget(parent);
                    if (parentFolder != null && parentFolder.getName().equals(linkName)) {
                        return true;
                    }
                }
                parent = parent.getParent();
            }
        } catch (IOException ex) {
            // Ignore
        }
        return false;
    }

    /**
     * Null and failed checks count as writable (false), and the failure result is cached.
     */
    public static boolean isReadOnly(FileObject file) {
        if (file == null) {
            return false;
        }
        return readOnlyCache.computeIfAbsent(file, f -> {
            try {
                return !f.isWriteable();
            } catch (IOException ex) {
                return Boolean.FALSE;
            }
        });
    }

    public static boolean isHiddenFile(FileObject file) {
        if (file == null) {
            return false;
        }
        return hiddenCache.computeIfAbsent(file, f -> {
            try {
                boolean isHidden = f.isHidden();
                // A Windows local root such as a drive reported hidden is shown as not hidden.
                if (isHidden && UIUtils.IS_WINDOWS && (f instanceof LocalFile) && f.getParent() == null) {
                    // Root folder cannot be hidden
                    return Boolean.FALSE;
                }
                // A file also counts as hidden when FileFormatRegistry classifies it as hidden.
                return isHidden || FileFormatRegistry.getInstance().isHiddenFile(f);
            } catch (IOException ex) {
                return Boolean.FALSE;
            }
        });
    }

    /**
     * Unlike isDirectory this is not cached. An IOException is logged and gives false.
     */
    public static boolean isDirOrZip(FileObject file) {
        try {
            if (file.getType() == FileType.FOLDER) {
                return true;
            }
            if (VfsFileManager.getSchemeOf(file) != null) {
                return true;
            }
        } catch (IOException ex) {
            LogManager.logInfo("# Failed to detect if dir or zip: " + file.getName() + ". Reason: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Null gives false; only files on the local VFS provider count.
     */
    public static boolean isOnLocalFileSystem(FileObject file) {
        if (file == null) {
            return false;
        }
        FileSystem fileSystem = file.getFileSystem();
        return fileSystem instanceof LocalFileSystem;
    }

    /**
     * Matching ignores case, and formats the registry marks as binary are never searched. Results
     * are cached per file name and lower-cased text.
     */
    public static boolean containsText(FileObject file, String text) {
        FileFormat fileFormat = FileFormatRegistry.getInstance().getFormat(file);
        if (fileFormat != null && fileFormat.getBinary()) {
            return false;
        }
        Map<String, Boolean> textCached = textContainsCache.get(file.getName());
        if (textCached == null) {
            textCached = new HashMap<>();
            textContainsCache.put(file.getName(), textCached);
        }
        String lowerCaseText = text.toLowerCase();
        Boolean doesContain = textCached.get(lowerCaseText);
        if (doesContain != null) {
            return doesContain;
        }
        // If a prefix of the text is already known to be absent, the text is absent too
        int length = lowerCaseText.length() - 1;
        // Checks prefixes from length - 1 down to 1. With "ab" cached as false, a search for "abc"
        // stops at length 2 and returns false without reading the file. When no prefix is known
        // absent, length reaches 0 and the file is read. A pruned answer is not stored.
        while (length > 0 && !Boolean.FALSE.equals(textCached.get(lowerCaseText.substring(0, length)))) {
            length--;
        }
        if (length > 0) {
            return false;
        }
        try {
            // The whole content is loaded into memory and decoded as UTF-8.
            String fileContent = new String(file.getContent().getByteArray(), StandardCharsets.UTF_8);
            boolean contains = fileContent.toLowerCase().contains(lowerCaseText);
            // Only a definite answer from an actual read is cached, and a read failure is not
            // stored.
            textCached.put(lowerCaseText, contains);
            return contains;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The regex is matched case-sensitively, as given, and find accepts a match anywhere in the
     * content. Binary formats are skipped.
     */
    public static boolean matchesRegex(FileObject file, String regex) {
        FileFormat fileFormat = FileFormatRegistry.getInstance().getFormat(file);
        if (fileFormat != null && fileFormat.getBinary()) {
            return false;
        }
        Map<String, Boolean> textCached = regexMatchCache.get(file.getName());
        if (textCached == null) {
            textCached = new HashMap<>();
            regexMatchCache.put(file.getName(), textCached);
        }
        Boolean matches = textCached.get(regex);
        if (matches != null) {
            return matches;
        }
        try {
            // An invalid regex or a read failure throws before the put, so nothing is cached for
            // it and it is tried again on the next call.
            boolean find = Pattern.compile(regex).matcher(new String(file.getContent().getByteArray(), StandardCharsets.UTF_8)).find();
            textCached.put(regex, find);
            return find;
        } catch (Exception ex) {
            // Ignore invalid regex expressions
            return false;
        }
    }

    public static String getBranchName(FileObject file) {
        if (file instanceof GitHubFileObject) {
            GitHubConfigBuilder instance = GitHubConfigBuilder.getInstance();
            // A tag set in the GitHub file system options takes precedence.
            String ref = instance.getTag(file.getFileSystem().getFileSystemOptions());
            if (ref != null) {
                return ref;
            }
            // Without a tag, the branch is taken from the entry's HTML URL: "/blob/master/" means
            // "master", and anything else is assumed to be "main".
            return ((GitHubFileObject) file).getEntry().getHtmlUrl().contains("/blob/master/") ? "master" : "main";
        } else if (file instanceof LocalFile) {
            FileName fileName = file.getName();
            // Cached per file name; "" is stored when the file is outside any Git repository.
            return cached(branchNameCache, fileName, f -> isInGitRepo(file) ? GitUtils.getBranch(file) : "");
        }
        return "";
    }

    /**
     * Walks up the name hierarchy from the file's folder until it finds a .git entry or a name
     * already in branchNameCache. Names passed on the way are cached as "" only when no repository
     * is found.
     */
    public static boolean isInGitRepo(FileObject file) {
        if (!(file instanceof LocalFile)) {
            return false;
        }
        try {
            // A plain file is judged by its parent folder.
            if (file.getType() == FileType.FILE) {
                file = file.getParent();
            }
            FileName fileName = file.getName();
            String branch = branchNameCache.get(fileName);
            if ("".equals(branch)) {
                // Not in Git repo
                return false;
            }
            List<FileName> notInGitRepo = new ArrayList<>();
            FileObject parent = file;
            FileObject gitFolder = file.resolveFile(".git");
            // For example, with /home/u/proj/.git, a start at /home/u/proj/src records src, moves
            // to proj, finds .git and returns true. The recorded names are then dropped, not
            // marked as outside.
            while (fileName != null && !branchNameCache.containsKey(fileName) && !gitFolder.exists()) {
                notInGitRepo.add(fileName);
                fileName = fileName.getParent();
                branch = branchNameCache.get(fileName);
                // An ancestor cached as "" ends the walk, and the outcome is that the start is
                // outside any repository.
                if ("".equals(branch)) {
                    // Not in Git repo
                    fileName = null;
                }
                if (fileName != null) {
                    parent = file.getFileSystem().resolveFile(fileName);
                    gitFolder = parent.resolveFile(".git");
                }
            }
            if (fileName != null) {
                return true;
            }
            // Not in a Git repository ...
            notInGitRepo.forEach(f -> branchNameCache.put(f, ""));
            return false;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A comparator to sort files by last modified time.
     */
    public static Comparator<FileObject> byModifiedTime() {
        // Reads raw content times on each comparison, without the cache or the zip offset shift of
        // readLastModified. An IOException makes the two files compare as equal.
        return (FileObject f1, FileObject f2) -> {
            try {
                return Long.compare(f1.getContent().getLastModifiedTime(), f2.getContent().getLastModifiedTime());
            } catch (IOException ex) {
                return 0;
            }
        };
    }

    /**
     * Evicts the file from the VFS files cache and from every helper cache, together with the
     * entries below it. Free and used space are also dropped for the whole file system. Then it
     * recurses into a wrapped file and into a cluster's existing files. The loop repeats only for
     * an index folder, continuing with its cluster file.
     */
    public static void clearCaches(FileObject file) {
        do {
            FileSystem fileSystem = file.getFileSystem();
            fileSystem.getFileSystemManager().getFilesCache().removeFile(fileSystem, file.getName());
            removeEntriesFor(fileSizeCache, file);
            removeEntriesFor(folderSizeCache, file);
            removeEntriesFor(modifiedTimeCache, file);
            removeEntriesFor(readableCache, file);
            removeEntriesFor(folderCache, file);
            removeEntriesFor(symlinkCache, file);
            removeEntriesFor(readOnlyCache, file);
            removeEntriesFor(hiddenCache, file);
            removeEntriesFor(freeSpaceCache, file);
            removeFileSystemEntries(freeSpaceCache, file);
            removeEntriesFor(usedSpacePercentCache, file);
            removeFileSystemEntries(usedSpacePercentCache, file);
            removeNameEntries(textContainsCache, file);
            removeNameEntries(regexMatchCache, file);
            removeNameEntries(branchNameCache, file);

            if (file instanceof FileProvider2 && ((FileProvider2) file).getFile() != null) {
                clearCaches(((FileProvider2) file).getFile());
            }
            if (file instanceof ClusterFileObject) {
                ((ClusterFileObject) file).getExistingFiles().forEach(FileObjectUtils::clearCaches);
            }
            if (file instanceof IndexFolderFileObject) {
                file = ((IndexFolderFileObject) file).getClusterFile();
            } else {
                break;
            }
        } while (true);
    }

    private static void removeEntriesFor(Map<FileObject, ?> entries, FileObject fileToRemove) {
        // Removes the file's own entry and those of its descendants; FileName.isDescendent is true
        // when its argument lies below the receiver.
        removeMatching(entries, fileToRemove, (FileObject f, FileName name) -> name.isDescendent(f.getName()) || f.getName().equals(name));
    }

    private static void removeNameEntries(Map<FileName, ?> entries, FileObject fileToRemove) {
        // Same rule for caches keyed by FileName: the key is the removed file's name or lies below
        // it.
        removeMatching(entries, fileToRemove, (FileName name, FileName currentName) -> currentName.isDescendent(name) || name.equals(currentName));
    }

    /**
     * Remove entries from the cache that are using the same file system.
     */
    private static void removeFileSystemEntries(Map<FileObject, ?> entries, FileObject fileToRemove) {
        // Matches by file system identity, so clearing one file drops the space figures of every
        // cached file on that file system.
        removeMatching(entries, fileToRemove, (FileObject f, FileName name) -> fileToRemove.getFileSystem() == f.getFileSystem());
    }

    private static <T> void removeMatching(Map<T, ?> entries, FileObject fileToRemove, BiFunction<T, FileName, Boolean> filter) {
        FileName name = fileToRemove.getName();
        try {
            // Keys are copied first so entries can be removed without iterating the live map. If
            // the map changes concurrently, the ConcurrentModificationException is swallowed and
            // this pass stops early.
            HashSet<T> keys = new HashSet<>(entries.keySet());
            List<T> remove = keys.stream().filter(k -> filter.apply(k, name)).collect(Collectors.toList());
            remove.forEach(entries::remove);
        } catch (ConcurrentModificationException ex) {
            // Ignore
        }
    }

}
