package com.quabelix.filesshare.ftp;

import com.guichaguri.minimalftp.FTPConnection;
import com.guichaguri.minimalftp.api.IFileSystem;
import com.guichaguri.minimalftp.api.IUserAuthenticator;
import com.quabelix.filesshare.data.UserAccount;
import com.quabelix.filesshare.filter.VfsFileSystem;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;

/**
 * Authenticate the users
 *
 *
 */
public final class ShareAuthenticator implements IUserAuthenticator {
  /**
   * Static, so all authenticators share it. Keys are URI strings, and a root is found only if it
   * matches the URI form exactly.
   */
  private static final Map<String, FileObject> fileObjectCache = new HashMap<>();
  private Model model;

  /** Initialize the authenticator.
   * @param model The model
   */
  public ShareAuthenticator(Model model) {
    this.model = model;
  }

  @Override
  public final boolean needsUsername(final FTPConnection connection) {
    // With AllowAnonymous on, neither a username nor a password is asked for.
    return !model.getBoolParam("AllowAnonymous");
  }

  @Override
  public final boolean needsPassword(final FTPConnection connection, final String username,
      final InetAddress address) {
    return !model.getBoolParam("AllowAnonymous");
  }

  @Override
  public final IFileSystem authenticate(final FTPConnection connection, final InetAddress address,
      final String username, final String password) throws AuthException {

    // Anonymous login needs AllowAnonymous and the name "anonymous", or no name at all since none
    // is asked for then, and skips all checks on the account.
    boolean isAnonymous = model.getBoolParam("AllowAnonymous") && (username == null || "anonymous".equals(username));
    UserAccount user = UserAccount.load(model, username);
    // A named account is rejected when its stored password is blank or differs, or when it is
    // inactive.
    if (!isAnonymous && (StringUtils.isBlank(user.getPassword())
        || !user.getPassword().equals(password) || !user.isActive())) {
      throw new AuthException();
    }
    try {
      // A root that cannot be resolved is logged and reported as a failed login.
      FileObject rootFileObject = resolveFileObject(user.getRoot(), model);
      return new VfsFileSystem(user, rootFileObject);
    } catch (IOException e) {
      LogManager.logError(e);
      throw new AuthException();
    }
  }

  /**
   * Cache the file object by its URI so it is used as root for that URI.
   * 
   * @param root The root file object
   */
  public static void cacheFileObject(FileObject root) {
    fileObjectCache.put(root.getURI().toString(), root);
  }

  /**
   * Create and the file object based on the model to create custom root file objects like zip or
   * txt.
   * 
   * @param root The root name
   * @param model The model
   * @return The file object for the root
   * @throws IOException When the file object could not be created
   */
  private static FileObject resolveFileObject(String root, Model model) throws IOException {
    // A cached root is used as is, bypassing the factory and VFS.
    if (fileObjectCache.containsKey(root)) {
      return fileObjectCache.get(root);
    }
    String factoryName = model.getParam("FileObjectFactory");
    // FileObjectFactory has the form "className#methodName", for example "pkg.Factory#create". It
    // names a static method that takes (String root, Model model) and returns a FileObject.
    if (StringUtils.isNotBlank(factoryName)) {
      try {
        LogManager.logInfo("Using " + factoryName + " for file system creation");
        // Any failure (missing class, wrong signature, exception in the method) is logged and
        // falls back on VFS.
        return (FileObject) Class.forName(StringUtils.stringBefore(factoryName, "#")).getMethod(
            StringUtils.stringAfter(factoryName, "#"), new Class[] {String.class, Model.class})
            .invoke(null, new Object[] {root, model});
      } catch (Exception e) {
        // Fall back on VFS file system
        LogManager.logError(e);
      }
    }
    return VFS.getManager().resolveFile(root);
  }
}
