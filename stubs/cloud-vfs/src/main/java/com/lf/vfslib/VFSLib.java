// Stand-in (stubs/cloud-vfs) for vfslib: its Amazon S3 provider is served from a local folder.
package com.lf.vfslib;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.hop.vfs.FolderBackedFileProvider;

public class VFSLib {

    public String getSchemeAmazonS3() {
        return "s3";
    }

    public void addProviderAmazonS3(DefaultFileSystemManager manager) throws FileSystemException {
        manager.addProvider(getSchemeAmazonS3(), new FolderBackedFileProvider());
    }
}
