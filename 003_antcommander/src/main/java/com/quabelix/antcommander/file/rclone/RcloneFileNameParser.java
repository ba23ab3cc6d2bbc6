package com.quabelix.antcommander.file.rclone;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileNameParser;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.VfsComponentContext;

public final class RcloneFileNameParser extends AbstractFileNameParser {
    private static final RcloneFileNameParser INSTANCE = new RcloneFileNameParser();

    public static RcloneFileNameParser getInstance() { return INSTANCE; }

    @Override
    public final FileName parseUri(VfsComponentContext context, FileName base, String filename) throws FileSystemException {
        final StringBuilder name = new StringBuilder();

        //extract scheme
        String scheme = UriParser.extractScheme(filename, name);

        // Strip the leading double slash
        if (name.length() > 2
                && name.charAt(0) == '/'
                && name.charAt(1) == '/') {
            name.delete(0, 2);
        }

        // Extract the remote
        String remote;
        // With gdrive/a/b.txt the slash is at index 6, giving remote gdrive and path /a/b.txt;
        // with no slash the whole text becomes the remote and the path is empty.
        int slashLoc = name.indexOf("/");
        if (slashLoc >= 0) {
            remote = name.substring(0, slashLoc);
            name.delete(0, slashLoc);
        } else {
            remote = name.toString();
            name.setLength(0);
        }

        // Normalise path
        UriParser.normalisePath(name);
        String path = name.toString();

        // Determine file type
        FileType type = FileType.FILE;
        // The slash is removed only after the type is set, so a bare / becomes an empty root path.
        if (path.equals("/") || path.endsWith("/")) {
            type = FileType.FOLDER;
            path = path.substring(0, path.length() - 1);
        }

        return new RcloneFileName(scheme, remote, path, type);
    }
}
