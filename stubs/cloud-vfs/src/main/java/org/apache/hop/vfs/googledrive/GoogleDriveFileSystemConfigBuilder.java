// Stand-in (stubs/cloud-vfs) for the Hop config builder of the same name.
package org.apache.hop.vfs.googledrive;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.hop.vfs.CloudConfigBuilder;

public final class GoogleDriveFileSystemConfigBuilder extends CloudConfigBuilder {

    private static final GoogleDriveFileSystemConfigBuilder INSTANCE = new GoogleDriveFileSystemConfigBuilder();

    public static GoogleDriveFileSystemConfigBuilder getInstance() {
        return INSTANCE;
    }

    public void setCredentialsFile(FileSystemOptions options, String value) {
        set(options, "CredentialsFile", value);
    }

    public void setTokensFolder(FileSystemOptions options, String value) {
        set(options, "TokensFolder", value);
    }
}
