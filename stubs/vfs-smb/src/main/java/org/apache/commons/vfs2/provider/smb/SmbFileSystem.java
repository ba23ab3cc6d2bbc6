// Stand-in (stubs/vfs-smb): one SMB server reached through jcifs.
package org.apache.commons.vfs2.provider.smb;

import java.util.Collection;

import jcifs.smb.NtlmPasswordAuthentication;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

class SmbFileSystem extends AbstractFileSystem {

    private static final UserAuthenticationData.Type[] AUTHENTICATOR_TYPES = {
            UserAuthenticationData.DOMAIN, UserAuthenticationData.USERNAME, UserAuthenticationData.PASSWORD };
    private NtlmPasswordAuthentication authentication;

    SmbFileSystem(GenericFileName rootName, FileSystemOptions fileSystemOptions) {
        super(rootName, null, fileSystemOptions);
    }

    @Override
    protected void addCapabilities(Collection<Capability> caps) {
        caps.addAll(SmbFileProvider.CAPABILITIES);
    }

    @Override
    protected FileObject createFile(AbstractFileName name) {
        return new SmbFileObject(name, this);
    }

    /** The user of the file name or of the options' authenticator; "domain;user" names a domain. */
    synchronized NtlmPasswordAuthentication getAuthentication() {
        if (authentication == null) {
            GenericFileName root = (GenericFileName) getRootName();
            UserAuthenticationData authData = UserAuthenticatorUtils.authenticate(getFileSystemOptions(), AUTHENTICATOR_TYPES);
            try {
                String user = UserAuthenticatorUtils.toString(UserAuthenticatorUtils.getData(authData,
                        UserAuthenticationData.USERNAME, UserAuthenticatorUtils.toChar(root.getUserName())));
                String password = UserAuthenticatorUtils.toString(UserAuthenticatorUtils.getData(authData,
                        UserAuthenticationData.PASSWORD, UserAuthenticatorUtils.toChar(root.getPassword())));
                String domain = UserAuthenticatorUtils.toString(UserAuthenticatorUtils.getData(authData,
                        UserAuthenticationData.DOMAIN, null));
                if (user != null && user.contains(";")) {
                    domain = user.substring(0, user.indexOf(';'));
                    user = user.substring(user.indexOf(';') + 1);
                }
                authentication = new NtlmPasswordAuthentication(domain, user, password);
            } finally {
                UserAuthenticatorUtils.cleanup(authData);
            }
        }
        return authentication;
    }
}
