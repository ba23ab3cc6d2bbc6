// Stand-in (stubs/cloud-vfs): a cloud file or folder, read and written in the local folder of its
// file system.
package org.apache.hop.vfs;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

class FolderBackedFileObject extends AbstractFileObject<FolderBackedFileSystem> {

    FolderBackedFileObject(AbstractFileName name, FolderBackedFileSystem fileSystem) {
        super(name, fileSystem);
    }

    private Path path() throws FileSystemException {
        return getAbstractFileSystem().toPath(getName());
    }

    @Override
    protected FileType doGetType() throws Exception {
        // The root path counts as a folder even before its local folder exists, so an account or
        // bucket with no local folder lists as empty, not missing.
        if (getName().getPath().equals("/") || Files.isDirectory(path())) {
            return FileType.FOLDER;
        }
        return Files.exists(path()) ? FileType.FILE : FileType.IMAGINARY;
    }

    @Override
    protected String[] doListChildren() throws Exception {
        if (!Files.isDirectory(path())) {
            return new String[0];
        }
        try (Stream<Path> children = Files.list(path())) {
            return children.map(p -> p.getFileName().toString()).toArray(String[]::new);
        }
    }

    @Override
    protected long doGetContentSize() throws Exception {
        return Files.size(path());
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception {
        return Files.getLastModifiedTime(path()).toMillis();
    }

    @Override
    protected InputStream doGetInputStream(int bufferSize) throws Exception {
        return Files.newInputStream(path());
    }

    @Override
    protected OutputStream doGetOutputStream(boolean append) throws Exception {
        // Missing parent folders are created on write, so a file can be written under folders that
        // were never made.
        Files.createDirectories(path().getParent());
        return append ? Files.newOutputStream(path(), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                : Files.newOutputStream(path());
    }

    @Override
    protected void doCreateFolder() throws Exception {
        Files.createDirectories(path());
    }

    @Override
    protected void doDelete() throws Exception {
        Files.delete(path());
    }

    @Override
    protected void doRename(FileObject newFile) throws Exception {
        Files.move(path(), ((FolderBackedFileObject) newFile).path());
    }
}
