/*
 * Takes a Dropbox access token and resolves Dropbox URLs with it. The token is looked up as the
 * decrypted "Dropbox.AT" setting, and when that yields null, the static accessToken field is used
 * instead. validateForm fills that field with each non-blank token typed, so the latest typed
 * token is shared by every instance and by resolveDropboxFile.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.hop.vfs.dropbox.DropboxFileSystemConfigBuilder;

public final class DropboxChooser extends JPanel {

   private Model model;
   private JPasswordField accessTokenField;
   /**
    * Shared by all instances; holds the last non-blank token typed in any form.
    */
   private static String accessToken;

   public DropboxChooser(Model model) {
      this.model = model;
      setLayout(new MigLayout());
      setName("DropboxDrive");
      JLabel accessTokenLabel = new JLabel(model.getRscString(this, "AccessToken"));
      accessTokenField = new JPasswordField();
      JLabel helpLabel = new JLabel(model.getRscString("FileSystemHelp"));
      add(accessTokenLabel, "wrap");
      add(accessTokenField, "growx, pushx, wrap");
      add(helpLabel, "wrap");
      // Starts with the stored token or, failing that, the last one typed in any instance.
      accessTokenField.setText(getAccessToken(model));
      validateForm();
      TextComponentUtils.link(accessTokenField, value -> validateForm());
   }

   private void validateForm() {
      final String PROP_ERROR_MSGS = "Window.FormErrors";
      putClientProperty(PROP_ERROR_MSGS, null);
      boolean valid = true;
      if (StringUtils.isBlank(accessTokenField.getText())) {
         String message = model.getRscString(this, "EmptyAccessToken");
         putClientProperty(PROP_ERROR_MSGS, Arrays.asList(message));
         valid = false;
      } else {
         accessToken = new String(accessTokenField.getPassword());
      }
      // Old and new values always differ, so every call notifies listeners.
      firePropertyChange("Window.ValidForm", !valid, valid);
   }

   public static FileObject resolveDropboxFile(String url, Model model) throws FileSystemException {
      FileSystemOptions opts = new FileSystemOptions();
      DropboxFileSystemConfigBuilder config = DropboxFileSystemConfigBuilder.getInstance();
      // Only the access token is set in the options; the URL goes to the VFS manager unchanged.
      config.setAccessToken(opts, getAccessToken(model));
      return VfsFileManager.getManager().resolveFile(url, opts);
   }

   private static String getAccessToken(Model model) {
      String accessToken = FileObjectUtils2.decrypt2(model.getParam("Dropbox.AT"));
      if (accessToken == null) {
         return DropboxChooser.accessToken;
      }
      return accessToken;
   }
}
