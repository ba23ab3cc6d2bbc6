/*
 * Connects to the host and port of one file name and opens an authenticated smbj session. login
 * asks the options' authenticator for domain, user and password. If the authenticator does not
 * supply the user or the password, login uses the one in the name. When no user is found at all,
 * the session is anonymous.
 */
package com.quabelix.antcommander.file.smb;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;

import java.io.IOException;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

/**
 * smbj client for the server of a file name. It logs in with the user of the name, or the one the
 * file system options' authenticator gives; without a user it logs in anonymously.
 */
final class ConfiguredSmbClient extends SMBClient {

	/**
	 * These are the fields requested from the authenticator of the file system options.
	 */
	private static final UserAuthenticationData.Type[] AUTHENTICATOR_TYPES = {
			UserAuthenticationData.DOMAIN, UserAuthenticationData.USERNAME, UserAuthenticationData.PASSWORD };

	private final GenericFileName fileName;
	private final FileSystemOptions options;

	ConfiguredSmbClient(GenericFileName fileName, FileSystemOptions options) {
		super(SmbConfig.createDefaultConfig());
		this.fileName = fileName;
		this.options = options;
	}

	final Session login() throws IOException {
		Connection connection = connect(fileName.getHostName(), fileName.getPort());
		UserAuthenticationData authData = UserAuthenticatorUtils.authenticate(options, AUTHENTICATOR_TYPES);
		try {
			// The authenticator's user wins over the user of the name. A null or empty result
			// falls through to an anonymous session.
			char[] user = UserAuthenticatorUtils.getData(authData, UserAuthenticationData.USERNAME, UserAuthenticatorUtils.toChar(fileName.getUserName()));
			if (user == null || user.length == 0) {
				return connection.authenticate(AuthenticationContext.anonymous());
			}
			// The password falls back to the one in the name, then to an empty array. The domain
			// comes only from the authenticator and may stay null.
			char[] password = UserAuthenticatorUtils.getData(authData, UserAuthenticationData.PASSWORD, UserAuthenticatorUtils.toChar(fileName.getPassword()));
			char[] domain = UserAuthenticatorUtils.getData(authData, UserAuthenticationData.DOMAIN, null);
			return connection.authenticate(new AuthenticationContext(new String(user), password == null ? new char[0] : password,
					domain == null ? null : new String(domain)));
		} finally {
			// Clears the authentication data even when authenticate throws, so the credentials do
			// not outlive the login.
			UserAuthenticatorUtils.cleanup(authData);
		}
	}
}
