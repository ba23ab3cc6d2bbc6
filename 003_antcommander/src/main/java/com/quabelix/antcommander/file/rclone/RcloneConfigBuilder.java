/*
 * Stores the rclone binary path in VFS FileSystemOptions and reads it back, under a key made from
 * this class's name. The builder is tied to RcloneFileSystem, and getInstance returns one shared
 * builder.
 */
package com.quabelix.antcommander.file.rclone;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

public class RcloneConfigBuilder extends FileSystemConfigBuilder {

    private static final RcloneConfigBuilder INSTANCE = new RcloneConfigBuilder();

    private static final String className = RcloneConfigBuilder.class.getName();

    private static final String PATH_KEY = className + ".PATH";

    public static RcloneConfigBuilder getInstance() {
        return INSTANCE;
    }

    @Override
    protected Class<? extends FileSystem> getConfigClass() {
        return RcloneFileSystem.class;
    }

    /**
     * When no path has been set, getRclonePath in RcloneFileObject treats the blank result as
     * "rclone".
     */
    public final String getPath(final FileSystemOptions options) {
        return getParam(options, PATH_KEY);
    }

    public final void setPath(final FileSystemOptions options, final String path) {
        setParam(options, PATH_KEY, path);
    }
}
