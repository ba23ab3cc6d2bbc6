/*
 * Holds one user's login settings and maps them to model parameters keyed "user.<name>.<field>":
 * load reads them, save writes them, and delete sets each to null. Passwords pass through the
 * Commons VFS cryptor, encrypted on save and decrypted on load, and come back unchanged when blank
 * or when the cryptor throws.
 */
package com.quabelix.filesshare.data;

import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import org.apache.commons.vfs2.util.CryptorFactory;

/**
 * User account
 *
 *
 */
public final class UserAccount {
  /**
   * A new account starts with empty strings, writable and active.
   */
  private String name = "";
  private String password = "";
  private String root = "";
  private String filter = "";
  private boolean readOnly = false;
  private boolean active = true;

  public final String getName() {
    return name;
  }

  public final void setName(String user) {
    this.name = user;
  }

  public final String getPassword() {
    return password;
  }

  public final void setPassword(String password) {
    this.password = password;
  }

  public final String getRoot() {
    return root;
  }

  public final void setRoot(String root) {
    this.root = root;
  }

  public final String getFilter() {
    return filter;
  }

  public final void setFilter(String filter) {
    this.filter = filter;
  }

  public final boolean isReadOnly() {
    return readOnly;
  }

  public final void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public final boolean isActive() {
    return active;
  }

  public final void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Load the user with the given name.
   * 
   * @param model The model
   * @param name The user name
   * @return the user
   */
  public static UserAccount load(final Model model, final String name) {
    UserAccount user = new UserAccount();
    user.name = name;
    // A stored value that fails to decrypt is returned as read, so plain-text passwords still
    // load.
    user.password = decrypt2(model.getParam("user." + name + ".password"));
    // The per-user root falls back to the DefaultRoot parameter.
    user.root =
        model.getParamOrDefault("user." + name + ".root", model.getParam("DefaultRoot"));
    user.filter = model.getParam("user." + name + ".filter");
    user.readOnly = model.getBoolParam("user." + name + ".readOnly", false);
    // Unset flags default to writable (readOnly false) and active.
    user.active = model.getBoolParam("user." + name + ".active", true);
    return user;
  }

  /**
   * Remove the settings for the user.
   * 
   * @param model The model
   * @param name The user name
   */
  public static void delete(Model model, String name) {
    // Clears the same five keys that save writes.
    model.setParam("user." + name + ".password", null);
    model.setParam("user." + name + ".root", null);
    model.setParam("user." + name + ".filter", null);
    model.setParam("user." + name + ".readOnly", null);
    model.setParam("user." + name + ".active", null);
  }

  /**
   * Save the user.
   * 
   * @param model The model
   */
  public final void save(Model model) {
    // Keys come from the current name, so set the name before saving; saving after a rename writes
    // new keys and leaves the old ones.
    model.setParam("user." + name + ".password", encrypt2(password));
    model.setParam("user." + name + ".root", root);
    model.setParam("user." + name + ".filter", filter);
    // Flags are stored as "true" or "false", read back by getBoolParam in load.
    model.setParam("user." + name + ".readOnly", String.valueOf(readOnly));
    model.setParam("user." + name + ".active", String.valueOf(active));
  }

  private static String encrypt2(String value) {
    // Blank values, such as the default empty password, are stored as is.
    if (StringUtils.isBlank(value)) {
      return value;
    }
    try {
      // If the cryptor throws, the plain value is returned and saved.
      return CryptorFactory.getCryptor().encrypt(value);
    } catch (Exception e) {
      // do not encrypt
    }
    return value;
  }

  private static String decrypt2(String value) {
    if (StringUtils.isBlank(value)) {
      return value;
    }
    try {
      return CryptorFactory.getCryptor().decrypt(value);
    } catch (Exception e) {
      // do not decrypt
    }
    return value;
  }
}
