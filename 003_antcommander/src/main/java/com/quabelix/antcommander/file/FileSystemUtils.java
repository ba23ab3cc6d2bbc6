package com.quabelix.antcommander.file;

import com.quabelix.antcommander.browse.cloud.AzureContainerChooser;
import com.quabelix.antcommander.browse.cloud.DropboxChooser;
import com.quabelix.antcommander.browse.cloud.GoogleDriveChooser;
import com.quabelix.antcommander.browse.cloud.GoogleStorageChooser;
import com.quabelix.antcommander.browse.cloud.S3BucketChooser;
import com.quabelix.antcommander.browse.cloud.S3BucketChooserPanel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.StringUtils;
import com.lf.vfslib.VFSLib;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.FileProvider;
import org.apache.commons.vfs2.provider.local.LocalFile;
import org.apache.hop.vfs.azure.AzureFileProvider;
import org.apache.hop.vfs.dropbox.DropboxFileProvider;
import org.apache.hop.vfs.googledrive.GoogleDriveFileProvider;
import org.apache.hop.vfs.gs.GoogleStorageFileProvider;
import org.apache.hop.vfs.s3.s3.vfs.S3FileProvider;
import org.apache.hop.vfs.s3.s3a.vfs.S3AFileProvider;
import org.apache.hop.vfs.s3.s3n.vfs.S3NFileProvider;

public class FileSystemUtils {

    /**
     * Check if the rename operation is allowed
     *
     * @param source The file to rename
     * @param target The new file
     * @return true if allowed
     */
    public static boolean canRenameFile(FileObject source, FileObject target) {
        // A null target is never allowed.
        if (target == null) {
            return false;
        }
        // Files on two file systems, or local files on two file stores, are refused.
        if (!isSameFileSystem(source, target)) {
            LogManager.logInfo("Cannot rename file as not on the same file system.");
            return false;
        }
        if (target.getName().equals(source.getName())) {
            LogManager.logInfo("Cannot rename file to the same file.");
            return false;
        }
        try {
            // A folder may not replace any existing entry, and nothing may replace an existing
            // folder. If checking existence fails, it is logged and the rename is refused.
            if (source.isFolder() && target.exists()) {
                LogManager.logInfo("Cannot rename directories to existing files.");
                return false;
            }
            if (target.exists() && target.isFolder()) {
                LogManager.logInfo("Cannot rename a file to an existing directory.");
                return false;
            }
        } catch (IOException ex) {
            LogManager.logError(ex);
            return false;
        }
        return true;
    }

    /**
     * True when VFS allows the rename and, for two LocalFile, both paths resolve to the same
     * FileStore.
     */
    public static boolean isSameFileSystem(FileObject source, FileObject target) {
        if (!source.canRenameTo(target)) {
            // Not the same file system
            return false;
        }
        if ((source instanceof LocalFile) && (target instanceof LocalFile)) {
            Path sourcePath = VfsFileManager.toLocalFile(source, false).toPath();
            Path targetPath = VfsFileManager.toLocalFile(target, false).toPath();
            // The target usually does not exist yet, so its store comes from the nearest existing
            // ancestor. For example, a missing /data/new/a.txt gets the store of /data.
            FileStore fs = findFileStore(sourcePath);
            // If the source store cannot be resolved, the files are treated as being on different
            // file systems.
            if (fs == null) {
                return false;
            } else {
                return fs.equals(findFileStore(targetPath));
            }
        } else {
            // Only local files are compared by file store
            return true;
        }
    }

    /**
     * Files.getFileStore throws for a missing path, so this walks up the parents. It returns null
     * only when no ancestor resolves.
     */
    private static FileStore findFileStore(Path path) {
        while (path != null) {
            try {
                return Files.getFileStore(path);
            } catch (IOException ex) {
                // Try the parent directory if any
                path = path.getParent();
            }
        }
        return null;
    }

    /**
     * Check if the file queue can be transferred.
     *
     * @param model The model
     * @param fileQueue The queue with the source and target
     * @return true if transfer is OK
     */
    public static boolean checkTransferAllowed(Model model, FileQueue fileQueue) {
        // A null source or target skips its own check. A target that does not exist yet is
        // allowed. Only an unwritable target shows a dialog; the other refusals are only logged.
        try {
            FileObject source = fileQueue.getSource();
            if (source != null) {
                if (!source.exists()) {
                    LogManager.logInfo("# " + FileObjectNames.getDisplayName(source) + " does not exists");
                    // File does not exist
                    return false;
                }
                if (!source.isReadable()) {
                    LogManager.logInfo("# " + FileObjectNames.getDisplayName(source) + " cannot be read");
                    // File cannot be read
                    return false;
                }
            }
            FileObject target = fileQueue.getTarget();
            if (target != null && target.exists()) {
                if (!target.isWriteable()) {
                    LogManager.logInfo("# " + FileObjectNames.getDisplayName(target) + " cannot be modified");
                    // File cannot be modified
                    DialogUtils.showMessage(model, "Directory.NotWriteable",
                            new String[]{FileObjectNames.getDisplayName(target)});
                    return false;
                }
            }
            return true;
        } catch (IOException ex) {
            LogManager.logError(ex);
            return false;
        }
    }

    static FileObject resolveFileObject(String url, Model model) throws IOException {
        // The protocol is lower-cased, so "S3:" and "s3:" resolve the same way. "s3" goes through
        // a different path from "s3c", "s3a" and "s3n", matching how they are registered below. An
        // unknown protocol returns null.
        String protocol = StringUtils.stringBefore(url, ":").toLowerCase();
        if (protocol.equals("s3")) {
            return S3BucketChooser.openS3Url(url, model);
        } else if (StringUtils.equalsAny(protocol, new String[]{"s3c", "s3a", "s3n"})) {
            return S3BucketChooserPanel.resolveS3File(url, model);
        } else if (StringUtils.equalsAny(protocol, new String[]{"azure", "azfs"})) {
            return AzureContainerChooser.resolveAzureFile(url, model);
        } else if (protocol.equals("googledrive")) {
            return GoogleDriveChooser.resolveGoogleDriveFile(url, model);
        } else if (protocol.equals("gs")) {
            return GoogleStorageChooser.resolveGoogleStorageFile(url, model);
        } else if (protocol.equals("dropbox")) {
            return DropboxChooser.resolveDropboxFile(url, model);
        }
        return null;
    }

    /**
     * Register more FS providers
     *
     * @param fsManager The VFS system manager
     */
    static void registerProviders(DefaultFileSystemManager fsManager) {
        // Declare additional VFS
        try {
            // Each provider is registered on its own, so one failure is logged and the rest are
            // still added. Catching Throwable also covers a provider whose classes cannot be
            // loaded.
            VFSLib vfsLib = new VFSLib();
            vfsLib.addProviderAmazonS3(fsManager);
        } catch (Exception e) {
            LogManager.logError(e);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // These schemes must stay in step with the protocols in resolveFileObject.
        registerProvider(fsManager, AzureFileProvider.class, "azure", "azfs");
        registerProvider(fsManager, S3FileProvider.class, "s3c");
        registerProvider(fsManager, S3AFileProvider.class, "s3a");
        registerProvider(fsManager, S3NFileProvider.class, "s3n");
        registerProvider(fsManager, GoogleDriveFileProvider.class, "googledrive");
        registerProvider(fsManager, GoogleStorageFileProvider.class, "gs");
        registerProvider(fsManager, DropboxFileProvider.class, "dropbox");
    }

    /**
     * Register new provider for file system
     *
     * @param fsManager The VFS system manager
     * @param providerClass The provider class to instantiate
     * @param schemes The URL schemes handled by the provider
     */
    private static void registerProvider(DefaultFileSystemManager fsManager, Class<? extends FileProvider> providerClass, String... schemes) {
        try {
            // The provider class needs a public no-argument constructor.
            fsManager.addProvider(schemes, providerClass.getConstructor().newInstance());
        } catch (Exception ex) {
            LogManager.logError(ex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
