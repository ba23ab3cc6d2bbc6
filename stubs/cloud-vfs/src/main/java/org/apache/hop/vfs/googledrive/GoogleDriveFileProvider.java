// Stand-in (stubs/cloud-vfs) for the Hop VFS provider of the same name, served from a local folder.
package org.apache.hop.vfs.googledrive;

import org.apache.hop.vfs.FolderBackedFileProvider;

public class GoogleDriveFileProvider extends FolderBackedFileProvider {
}
