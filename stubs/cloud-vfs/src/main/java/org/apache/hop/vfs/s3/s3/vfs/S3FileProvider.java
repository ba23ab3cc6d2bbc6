// Stand-in (stubs/cloud-vfs) for the Hop VFS provider of the same name, served from a local folder.
package org.apache.hop.vfs.s3.s3.vfs;

import org.apache.hop.vfs.FolderBackedFileProvider;

public class S3FileProvider extends FolderBackedFileProvider {
}
