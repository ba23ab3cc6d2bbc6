// Stand-in (stubs/cloud-vfs) for the Hop VFS provider of the same name, served from a local folder.
package org.apache.hop.vfs.dropbox;

import org.apache.hop.vfs.FolderBackedFileProvider;

public class DropboxFileProvider extends FolderBackedFileProvider {
}
