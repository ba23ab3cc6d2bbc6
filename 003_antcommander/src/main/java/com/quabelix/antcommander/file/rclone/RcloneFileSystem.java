/*
 * Ties the rclone provider into VFS. Each name becomes a RcloneFileObject that shares this file
 * system and its options, and the capability set comes from RcloneFileProvider.
 */
package com.quabelix.antcommander.file.rclone;

import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

public class RcloneFileSystem extends AbstractFileSystem {

    public RcloneFileSystem(final FileName rootName, final FileSystemOptions fileSystemOptions) {
        // The null parent layer means this file system does not sit on top of another file.
        super(rootName, null, fileSystemOptions);
    }

    @Override
    protected FileObject createFile(AbstractFileName name) throws Exception {
        return new RcloneFileObject(name, this);
    }

    @Override
    protected void addCapabilities(final Collection<Capability> caps) {
        caps.addAll(RcloneFileProvider.CAPABILITIES);
    }
}
