/*
 * Holds one SMB file name and its options so callers can create clients on demand; each
 * createClient call returns a new ConfiguredSmbClient built from those same two values.
 */
package com.quabelix.antcommander.file.smb;

import com.hierynomus.smbj.SMBClient;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

public final class SmbClientFactory {
    private final GenericFileName fileName;
    private final FileSystemOptions options;

    SmbClientFactory(final GenericFileName fileName, final FileSystemOptions options) {
        this.fileName = fileName;
        this.options = options;
    }

    public final SMBClient createClient() throws FileSystemException {
        return new ConfiguredSmbClient(fileName, options);
    }
}
