// Stand-in (stubs/cloud-vfs) for Hop's S3 config builder: bound to one set of options.
package org.apache.hop.vfs.s3.s3common;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.hop.vfs.CloudConfigBuilder;

public final class S3CommonFileSystemConfigBuilder extends CloudConfigBuilder {

    private final FileSystemOptions options;

    public S3CommonFileSystemConfigBuilder(FileSystemOptions options) {
        this.options = options;
    }

    public void setProfileName(String value) {
        set(options, "ProfileName", value);
    }

    public void setAccessKey(String value) {
        set(options, "AccessKey", value);
    }

    public void setSecretKey(String value) {
        set(options, "SecretKey", value);
    }

    public void setSessionToken(String value) {
        set(options, "SessionToken", value);
    }

    public void setRegion(String value) {
        set(options, "Region", value);
    }
}
