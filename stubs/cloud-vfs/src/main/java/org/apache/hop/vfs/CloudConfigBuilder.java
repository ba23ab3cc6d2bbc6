// Stand-in (stubs/cloud-vfs): base of the cloud config builders; the settings are kept in the
// file system options (the local folders need none of them).
package org.apache.hop.vfs;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

public abstract class CloudConfigBuilder extends FileSystemConfigBuilder {

    protected final void set(FileSystemOptions options, String name, String value) {
        setParam(options, name, value);
    }

    @Override
    protected Class<? extends FileSystem> getConfigClass() {
        return FolderBackedFileSystem.class;
    }
}
