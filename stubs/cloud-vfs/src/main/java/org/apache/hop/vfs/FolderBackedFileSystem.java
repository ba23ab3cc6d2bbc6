// Stand-in (stubs/cloud-vfs): one cloud account, bucket or container kept in a local folder.
package org.apache.hop.vfs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

public class FolderBackedFileSystem extends AbstractFileSystem {

    private final Path folder;

    FolderBackedFileSystem(FileName rootName, FileSystemOptions fileSystemOptions) {
        super(rootName, null, fileSystemOptions);
        GenericFileName name = (GenericFileName) rootName;
        String host = (name.getUserName() == null ? "" : name.getUserName() + "@") + name.getHostName();
        String root = System.getProperty("cloud.vfs.root", Paths.get(System.getProperty("java.io.tmpdir"), "cloud-vfs").toString());
        folder = Paths.get(root, rootName.getScheme(), host);
    }

    @Override
    protected void addCapabilities(Collection<Capability> caps) {
        caps.addAll(FolderBackedFileProvider.CAPABILITIES);
    }

    @Override
    protected FileObject createFile(AbstractFileName name) {
        return new FolderBackedFileObject(name, this);
    }

    Path toPath(FileName name) throws FileSystemException {
        // Dropping the leading slash keeps the path relative, since resolving an absolute path
        // would ignore folder; the root "/" becomes "", which resolves to folder itself.
        return folder.resolve(name.getPathDecoded().substring(1));
    }
}
