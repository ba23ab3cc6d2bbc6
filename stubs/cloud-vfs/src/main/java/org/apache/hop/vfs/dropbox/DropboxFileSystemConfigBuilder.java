// Stand-in (stubs/cloud-vfs) for the Hop config builder of the same name.
package org.apache.hop.vfs.dropbox;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.hop.vfs.CloudConfigBuilder;

public final class DropboxFileSystemConfigBuilder extends CloudConfigBuilder {

    private static final DropboxFileSystemConfigBuilder INSTANCE = new DropboxFileSystemConfigBuilder();

    public static DropboxFileSystemConfigBuilder getInstance() {
        return INSTANCE;
    }

    public void setAccessToken(FileSystemOptions options, String value) {
        set(options, "AccessToken", value);
    }
}
