// Stand-in (stubs/cloud-vfs) for the Hop config builder of the same name.
package org.apache.hop.vfs.azure;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.hop.vfs.CloudConfigBuilder;

public final class AzureFileSystemConfigBuilder extends CloudConfigBuilder {

    private static final AzureFileSystemConfigBuilder INSTANCE = new AzureFileSystemConfigBuilder();

    public static AzureFileSystemConfigBuilder getInstance() {
        return INSTANCE;
    }

    public void setAccount(FileSystemOptions options, String value) {
        set(options, "Account", value);
    }

    public void setKey(FileSystemOptions options, String value) {
        set(options, "Key", value);
    }

    public void setEmulatorUrl(FileSystemOptions options, String value) {
        set(options, "EmulatorUrl", value);
    }
}
