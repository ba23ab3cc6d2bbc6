/*
 * Maps VFS file operations onto runs of an external rclone process, starting one process per
 * operation. doAttach works out type, size and modification time, either from the parent's entries
 * cache filled by doListChildren or by running lsf on the path itself. The getters only return
 * those fields. Reads stream from rclone cat and writes stream into rclone rcat, and each checks
 * the exit code once the stream ends or is closed. Delete, rename and folder creation go through
 * runRcloneChecked. The binary comes from the RcloneConfigBuilder path in the file system's
 * options.
 */
package com.quabelix.antcommander.file.rclone;

import com.quabelix.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

public final class RcloneFileObject extends AbstractFileObject<RcloneFileSystem> {

    /**
     * Matches only the 19-character prefix of the time that lsf prints; longer values are cut to
     * that length before parsing.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Size, time and type are written only by doAttach. The defaults (0, 0, IMAGINARY) are what
     * the getters return when attach found nothing.
     */
    private Long contentSize = 0L;

    private Long lastModified = 0L;

    private FileType type = FileType.IMAGINARY;

    protected RcloneFileObject(final AbstractFileName name, final RcloneFileSystem fileSystem) {
        super(name, fileSystem);
    }

    /**
     * Convert VFS FileName to Rclone path format ("remote:path").
     */
    private static String toRemotePath(final FileName name) {
        // Strips one leading slash from the path and joins it to the remote with a colon. For
        // example, remote "backup" with path "/docs/a.txt" gives "backup:docs/a.txt", and path "/"
        // gives "backup:".
        if (name instanceof RcloneFileName rclone) {
            String remote = rclone.getRemote();
            String p = rclone.getPath();

            if (p.startsWith("/")) {
                p = p.substring(1);
            }

            if (p.isEmpty()) {
                return remote + ":";
            }

            return remote + ":" + p;
        }

        // Only RcloneFileName is accepted, so objects of other providers cannot be passed as
        // rename targets.
        throw new IllegalArgumentException("Unsupported FileName type: " + name.getClass());
    }

    /** Cache of children listing to avoid re-fetching metadata for each child */
    private Map<String, Entry> entries = new HashMap<>();

    @Override
    protected final void doAttach() throws Exception {
        // 1. Optimization: Populate from Parent's Listing if available
        FileObject parent = getParent();

        // Uses the parent's entries, which exist only after the parent has listed its children.
        // The key is the base name without the trailing slash, as stored by doListChildren.
        if (parent instanceof RcloneFileObject parentFile) {
            String myName = getName().getBaseName();

            Entry existingEntry = parentFile.entries.get(myName);
            // On a cache hit no rclone process runs, and the values are those from the parent's
            // last listing.
            if (existingEntry != null) {
                this.contentSize = existingEntry.size;
                this.lastModified = existingEntry.modifiedTime;
                this.type = existingEntry.type;
                return;
            }
        }

        // 2. Fallback: lsf for Type and Metadata
        String targetPath = toRemotePath(getName());

        // Special case: Root
        if (getName().equals(getName().getRoot())) {
            // The root is always a folder, and no process is started for it.
            this.type = FileType.FOLDER;
            return;
        }

        // lsf -F pst on the item itself (not its parent)
        List<String> output = runRclone("lsf", "--format", "pst", "--separator", "|", "--dir-slash", targetPath);

        // An empty listing comes from an empty folder or a missing path. To tell them apart, the
        // parent is listed with --dirs-only.
        if (output.isEmpty()) {
            // Nothing listed: the path is a folder only if its parent lists it as one (an empty
            // folder), otherwise it is treated as missing
            List<String> dirCheck = runRclone("lsf", "--dirs-only", toRemotePath(getName().getParent()));
            // --dirs-only prints folder names with a trailing slash, which is why "/" is appended
            // before the lookup.
            if (dirCheck.contains(getName().getBaseName() + "/")) {
                this.type = FileType.FOLDER;
                return;
            }

            this.type = FileType.IMAGINARY;
            return;
        }

        // If we have output, it's either the item itself or a dir with children
        String firstLine = output.get(0);
        String myName = getName().getBaseName();

        // Each line has the form name|size|time. A name ending in "/" marks a folder.
        String[] parts = firstLine.split("\\|");
        // A line with fewer than three fields leaves type, size and time unchanged, so the type
        // stays IMAGINARY on a first attach.
        if (parts.length >= 3) {
            String eName = parts[0];
            String eSize = parts[1];
            String eTime = parts[2];

            boolean eIsDir = eName.endsWith("/");
            if (eIsDir) {
                eName = eName.substring(0, eName.length() - 1);
            }

            // If the first line does not match this name, it is a child of this folder.
            if (myName == null || eName.equals(myName)) {
                // The first line names this item itself, so lsf was run on a single file, or on a
                // folder that is listed by name.
                this.type = eIsDir ? FileType.FOLDER : FileType.FILE;
                try {
                    // A size that is not a number is stored as 0 instead of failing the attach.
                    this.contentSize = Long.valueOf(eSize);
                } catch (NumberFormatException e) {
                    this.contentSize = 0L;
                }
                try {
                    // Only the 19-character "yyyy-MM-dd HH:mm:ss" prefix is parsed, so fractional
                    // seconds or a zone suffix are cut off; the time is read in the local time zone.
                    if (eTime.length() > 19) {
                        eTime = eTime.substring(0, 19);
                    }
                    // The local time is turned into epoch milliseconds, which is the unit
                    // doGetLastModifiedTime returns.
                    this.lastModified = java.time.LocalDateTime.parse(eTime, DATE_FORMATTER)
                            .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
                } catch (Exception e) {
                    this.lastModified = 0L;
                }
            } else {
                // Another name: the lines are the children of this folder
                this.type = FileType.FOLDER;
            }
        }
    }

    @Override
    protected final FileType doGetType() throws Exception {
        // doAttach() set the type
        return type;
    }

    @Override
    protected final String[] doListChildren() throws Exception {
        // Clearing first drops children that no longer exist, so doAttach cannot find stale
        // entries for them.
        entries.clear();

        String targetPath = toRemotePath(getName());
        List<String> output = runRclone("lsf", "--format", "pst", "--separator", "|", "--dir-slash", targetPath);

        List<String> children = new java.util.ArrayList<>();
        for (String line : output) {
            String[] parts = line.split("\\|");
            if (parts.length >= 3) {
                String name = parts[0];
                String sizeStr = parts[1];
                String timeStr = parts[2];

                boolean isDir = name.endsWith("/");
                // The cache key drops the slash so that it matches getBaseName, which doAttach
                // uses for lookups.
                String cleanName = isDir ? name.substring(0, name.length() - 1) : name;

                children.add(name); // Name keeps its trailing slash for directories

                long size = 0;
                try {
                    // Size or time values that fail to parse are silently kept as 0.
                    size = Long.parseLong(sizeStr);
                } catch (Exception e) {
                }

                long time = 0;
                try {
                    if (timeStr.length() > 19) {
                        timeStr = timeStr.substring(0, 19);
                    }
                    java.time.LocalDateTime ldt = java.time.LocalDateTime.parse(timeStr, DATE_FORMATTER);
                    time = ldt.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
                } catch (Exception e) {
                }

                FileType type = isDir ? FileType.FOLDER : FileType.FILE;
                entries.put(cleanName, new Entry(size, time, type));
            }
        }
        return children.toArray(new String[0]);
    }

    @Override
    protected final long doGetContentSize() {
        return contentSize;
    }

    @Override
    protected final long doGetLastModifiedTime() {
        return lastModified;
    }

    @Override
    protected final InputStream doGetInputStream(int bufferSize) throws Exception {
        // Only stdout is read, so rclone's stderr is not mixed into the file content.
        ProcessBuilder pb = new ProcessBuilder(getRclonePath(), "cat", toRemotePath(getName()));
        var process = pb.start();
        return new java.io.FilterInputStream(process.getInputStream()) {

            @Override
            public final int read() throws IOException {
                int b = super.read();
                // The end of stream is the only point where the process exit is checked. A failed
                // download then surfaces as an IOException on the last read instead of a short
                // file.
                if (b < 0) {
                    checkExit();
                }
                return b;
            }

            @Override
            public final int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n < 0) {
                    checkExit();
                }
                return n;
            }

            // Blocks until rclone exits. An interrupt is re-flagged on the thread before being
            // reported as an IOException.
            private void checkExit() throws IOException {
                try {
                    int exit = process.waitFor();
                    if (exit != 0) {
                        throw new IOException("Rclone download failed with exit code " + exit);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Download interrupted", e);
                }
            }

            @Override
            public final void close() throws IOException {
                super.close();
                // destroy stops rclone when the reader closes before the whole file has been read.
                process.destroy();
            }
        };
    }

    @Override
    protected final OutputStream doGetOutputStream(final boolean bAppend) throws Exception {
        // Streaming implementation using 'rcat' (Read from stdin and Write to remote)
        ProcessBuilder pb = new ProcessBuilder(getRclonePath(), "rcat", toRemotePath(getName()));
        // Bytes written to this stream go to rclone's stdin, and rcat uploads them to the remote
        // path. The bAppend flag is ignored.
        var process = pb.start();

        return new java.io.FilterOutputStream(process.getOutputStream()) {

            @Override
            public final void close() throws IOException {
                // Closing stdin first tells rcat that the input is complete; otherwise waitFor
                // would wait for input that never comes.
                super.close();
                try {
                    // Waits for the upload to finish; a nonzero exit code is
                    // reported as an IOException.
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Upload interrupted", e);
                }
                // The nonzero exit is thrown from close, so callers see upload failures only when
                // they close the stream.
                if (process.exitValue() != 0) {
                    throw new IOException("Rclone upload failed with exit code " + process.exitValue());
                }
            }
        };
    }

    @Override
    protected final void doDelete() throws Exception {
        // deletefile removes a single file, purge removes a folder with all its contents
        if (type == FileType.FILE) {
            // type comes from doAttach. Anything that is not FILE, including IMAGINARY, goes
            // through purge.
            runRcloneChecked("deletefile", toRemotePath(getName()));
        } else {
            runRcloneChecked("purge", toRemotePath(getName()));
        }
    }

    @Override
    protected final void doRename(final FileObject newFile) throws Exception {
        String src = toRemotePath(getName());
        String dest = toRemotePath(newFile.getName());
        // moveto takes the full target path, so renaming and moving to another folder are the same
        // call.
        runRcloneChecked("moveto", src, dest);
    }

    @Override
    protected final void doCreateFolder() throws Exception {
        // Creates only the folder named by this object.
        runRcloneChecked("mkdir", toRemotePath(getName()));
    }

    // Helpers

    private java.util.List<String> runRclone(String... args) throws IOException {
        // The exit code is not checked here. A failure shows up as output lines or as an empty
        // list, which doAttach reads as a missing item.
        return runCommand(getRclonePath(), args);
    }

    private void runRcloneChecked(String... args) throws IOException {
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add(getRclonePath());
        java.util.Collections.addAll(cmd, args);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // stderr is merged into stdout so that rclone's error text can go into the exception
        // message. All output is read before waitFor so the process cannot block on a full pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        try (InputStream in = p.getInputStream()) {
            String output = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
            int exit = p.waitFor();
            if (exit != 0) {
                throw new IOException("Rclone command failed with exit code " + exit + ": " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Rclone command interrupted", e);
        }
    }

    /**
     * Run the given binary with the arguments and capture its non-empty output lines,
     * leaving out the DEBUG and INFO lines.
     */
    public static java.util.List<String> runCommand(String binary, String... args) throws IOException {
        // The binary is the first element, followed by the arguments as given. ProcessBuilder
        // passes them without a shell, so spaces in remote paths need no quoting.
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add(binary);
        for (String arg : args) {
            cmd.add(arg);
        }

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true); // Merge stderr to stdout
        Process p = pb.start();

        java.util.List<String> lines = new java.util.ArrayList<>();
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with DEBUG or INFO are dropped because stderr is
                // merged into the same stream.
                if (!line.trim().isEmpty() && !line.startsWith("DEBUG") && !line.startsWith("INFO")) {
                    // Filter out noise if merged stderr
                    lines.add(line);
                }
            }
            // Waits only after all output is read, so the returned list is complete when the
            // method returns.
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Rclone command interrupted", e);
        }

        p.exitValue();

        return lines;
    }

    /**
     * Falls back to "rclone", which the operating system then looks up on its executable search
     * path.
     */
    private String getRclonePath() {
        FileSystemOptions options = getFileSystem().getFileSystemOptions();
        String path = RcloneConfigBuilder.getInstance().getPath(options);
        if (StringUtils.isBlank(path)) {
            return "rclone";
        }
        return path;
    }

    /**
     * Metadata for one child row of the last listing, looked up by the child's doAttach so it
     * needs no rclone call of its own.
     */
    static final class Entry {

        long size;

        long modifiedTime;

        FileType type;

        public Entry(long size, long modifiedTime, FileType type) {
            this.size = size;
            this.modifiedTime = modifiedTime;
            this.type = type;
        }
    }
}
