// Stand-in (stubs/cloud-vfs): base of the cloud providers. scheme://[user@]host/path is served
// from <cloud.vfs.root>/<scheme>/<[user@]host>/path on this machine; a root with no host
// (googledrive:///, gs:///, dropbox:///) from <cloud.vfs.root>/<scheme>/.
package org.apache.hop.vfs;

import java.util.Collection;
import java.util.List;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.URLFileNameParser;

public class FolderBackedFileProvider extends AbstractOriginatingFileProvider {

    static final Collection<Capability> CAPABILITIES = List.of(Capability.CREATE, Capability.DELETE,
            Capability.RENAME, Capability.GET_TYPE, Capability.LIST_CHILDREN, Capability.READ_CONTENT,
            Capability.WRITE_CONTENT, Capability.APPEND_CONTENT, Capability.GET_LAST_MODIFIED, Capability.URI);

    public FolderBackedFileProvider() {
        setFileNameParser(new URLFileNameParser(-1) {
            @Override
            protected String extractHostName(StringBuilder name) {
                String host = super.extractHostName(name);
                return host == null ? "" : host;
            }
        });
    }

    @Override
    protected FileSystem doCreateFileSystem(FileName rootName, FileSystemOptions fileSystemOptions) {
        return new FolderBackedFileSystem(rootName, fileSystemOptions);
    }

    @Override
    public Collection<Capability> getCapabilities() {
        return CAPABILITIES;
    }
}
