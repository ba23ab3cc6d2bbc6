// Stand-in (stubs/cloud-vfs) for the Hop config builder of the same name.
package org.apache.hop.vfs.gs;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.hop.vfs.CloudConfigBuilder;

public final class GoogleStorageFileSystemConfigBuilder extends CloudConfigBuilder {

    private static final GoogleStorageFileSystemConfigBuilder INSTANCE = new GoogleStorageFileSystemConfigBuilder();

    public static GoogleStorageFileSystemConfigBuilder getInstance() {
        return INSTANCE;
    }

    public void setServiceAccountKeyFile(FileSystemOptions options, String value) {
        set(options, "ServiceAccountKeyFile", value);
    }

    public void setStorageAccountKey(FileSystemOptions options, String value) {
        set(options, "StorageAccountKey", value);
    }
}
