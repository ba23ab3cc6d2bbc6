package com.quabelix.antcommander.file.rclone;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;

public final class RcloneFileName extends AbstractFileName {

    private final String remote;

    public RcloneFileName(String scheme, String remote, String path, FileType type) {
        super(scheme, path, type);
        this.remote = remote;
    }

    public final String getRemote() {
        return remote;
    }

    @Override
    public final FileName createName(String absPath, FileType type) {
        // Children and parents inherit this remote; only the path and type change.
        return new RcloneFileName(this.getScheme(), this.remote, absPath, type);
    }

    @Override
    protected final void appendRootUri(StringBuilder buffer, boolean addPassword) {
        buffer.append(this.getScheme());
        buffer.append("://");
        buffer.append(this.remote);
    }
}
