// Stand-in (stubs/vfs-smb) for the Commons VFS sandbox SMB provider: smb://[domain;]user:password@host/share/path
// through jcifs.
package org.apache.commons.vfs2.provider.smb;

import java.util.Collection;
import java.util.List;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.URLFileNameParser;

public class SmbFileProvider extends AbstractOriginatingFileProvider {

    static final Collection<Capability> CAPABILITIES = List.of(Capability.CREATE, Capability.DELETE,
            Capability.RENAME, Capability.GET_TYPE, Capability.LIST_CHILDREN, Capability.READ_CONTENT,
            Capability.WRITE_CONTENT, Capability.APPEND_CONTENT, Capability.GET_LAST_MODIFIED, Capability.URI);

    public SmbFileProvider() {
        setFileNameParser(new URLFileNameParser(139));
    }

    @Override
    protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions fileSystemOptions) {
        return new SmbFileSystem((GenericFileName) name, fileSystemOptions);
    }

    @Override
    public Collection<Capability> getCapabilities() {
        return CAPABILITIES;
    }
}
