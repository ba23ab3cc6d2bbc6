// Stand-in (stubs/cloud-vfs) for vfslib's S3 config builder.
package com.lf.vfslib.s3;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.hop.vfs.CloudConfigBuilder;

public class S3FileSystemConfigBuilder extends CloudConfigBuilder {

    public void setAccountDisplayName(FileSystemOptions options, String value) {
        set(options, "AccountDisplayName", value);
    }

    public void setAccessKeyID(FileSystemOptions options, String value) {
        set(options, "AccessKeyID", value);
    }

    public void setSecretKey(FileSystemOptions options, String value) {
        set(options, "SecretKey", value);
    }

    public void setAWSRegion(FileSystemOptions options, String value) {
        set(options, "AWSRegion", value);
    }

    public void setBucketName(FileSystemOptions options, String value) {
        set(options, "BucketName", value);
    }
}
