/*
 * Registers rclone as a Commons VFS provider. The constructor installs the rclone name parser,
 * each parsed root name gets its own RcloneFileSystem, and the advertised capabilities cover
 * reading, writing, listing, creating, deleting and renaming. The main method runs a round trip
 * through a StandardFileSystemManager: it writes a file, reads back its size and modification
 * time, moves it, and deletes the moved copy.
 */
package com.quabelix.antcommander.file.rclone;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;

public class RcloneFileProvider extends AbstractOriginatingFileProvider {

    /**
     * Fixed list returned by getCapabilities for every file system of this provider; callers query
     * it to learn which operations rclone files support.
     */
    static final Collection<Capability> CAPABILITIES = Arrays.asList(
        Capability.GET_TYPE,
        Capability.DIRECTORY_READ_CONTENT,
        Capability.GET_LAST_MODIFIED,
        Capability.LIST_CHILDREN,
        Capability.URI,
        Capability.READ_CONTENT,
        Capability.WRITE_CONTENT,
        Capability.CREATE,
        Capability.DELETE,
        Capability.RENAME
    );

    public RcloneFileProvider() {
        this.setFileNameParser(RcloneFileNameParser.getInstance());
    }

    @Override
    protected FileSystem doCreateFileSystem(FileName rootName, FileSystemOptions fileSystemOptions) throws FileSystemException {
        return new RcloneFileSystem(rootName, fileSystemOptions);
    }

    @Override
    public Collection<Capability> getCapabilities() {
        return RcloneFileProvider.CAPABILITIES;
    }

    public static void main(String[] args) {
        try {
            StandardFileSystemManager manager = new StandardFileSystemManager();
            manager.init();
            // Registering only when the scheme is absent keeps it from being added twice if the
            // manager's own configuration already supplies rclone.
            if (!manager.hasProvider("rclone")) {
                manager.addProvider("rclone", new RcloneFileProvider());
            }

            String uri = "rclone://gdrive/test_folder/hello.txt"; // gdrive is the remote name
            
            // Write
            System.out.println("Writing file...");
            FileObject file = manager.resolveFile(uri);
            try (OutputStream os = file.getContent().getOutputStream()) {
                String content = "Hello from Apache VFS via Rclone!";
                os.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // The refresh drops state cached before the write, so exists, size and modification
            // time reflect the file as it now stands on the remote.
            file.refresh();
            if (file.exists()) {
                System.out.println("File exists!");
                System.out.println("Size: " + file.getContent().getSize());
                System.out.println("Last Modified: " + file.getContent().getLastModifiedTime());
            }

            // Move
            FileObject destFile = manager.resolveFile("rclone://gdrive/test_folder/hello_moved.txt");
            // After the move, destFile names the content, so the delete below targets the new path
            // rather than the original one.
            file.moveTo(destFile);
            System.out.println("File moved.");

            // Delete
            destFile.delete();
            System.out.println("File deleted.");

            manager.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
