/*
 * Collects a Google Drive credentials JSON file and a token directory, and opens the drive through
 * Commons VFS. The constructor fills the fields from the "GDrive.CredentialsFile" and
 * "GDrive.TokenDirectory" settings. getFileObject saves them back and resolves the root, and
 * resolveGoogleDriveFile reads the same settings for any Drive URL. Only the credentials file is
 * validated: it must be non-blank and must not be known to be missing.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.hop.vfs.googledrive.GoogleDriveFileSystemConfigBuilder;

public final class GoogleDriveChooser extends JPanel {

   private Model model;
   private AdvancedTextField credentialsField;
   private AdvancedTextField tokenDirectoryField;

   public GoogleDriveChooser(Model model) {
      this.model = model;
      setLayout(new MigLayout());
      setName("GoogleDrive");
      JLabel credentialsLabel = new JLabel(model.getRscString(this, "CredentialsFile"));
      credentialsField = new AdvancedTextField(model, "GDriveCredentialsFile");
      JButton credentialsButton = JFileChooserUtils.selectFileButton(model, credentialsField, new String[]{"json"}, "Token file");
      JLabel tokensLabel = new JLabel(model.getRscString(this, "TokenDirectory"));
      tokenDirectoryField = new AdvancedTextField(model, "GDriveTokenDirectory");
      JButton tokensButton = JFileChooserUtils.selectFileButton(model, tokenDirectoryField, new String[]{}, "");
      add(credentialsLabel, "wrap");
      add(credentialsField, "growx, pushx");
      add(credentialsButton, "wrap");
      add(tokensLabel, "wrap");
      add(tokenDirectoryField, "growx, pushx");
      add(tokensButton, "wrap");
      credentialsField.setText(model.getParam("GDrive.CredentialsFile"));
      tokenDirectoryField.setText(model.getParam("GDrive.TokenDirectory"));
      validateForm();
      // Only the credentials field re-validates on edit; the token directory is never checked.
      TextComponentUtils.link(credentialsField, value -> validateForm());
   }

   private void validateForm() {
      final String PROP_ERROR_MSGS = "Window.FormErrors";
      putClientProperty(PROP_ERROR_MSGS, null);
      boolean valid = true;
      if (StringUtils.isBlank(credentialsField.getText())) {
         String message = model.getRscString(this, "EmptyCredentialsFile");
         putClientProperty(PROP_ERROR_MSGS, Arrays.asList(message));
         valid = false;
      } else if (isMissingFile(credentialsField.getText())) {
         String message = model.getRscString(this, "InvalidCredentialsFile");
         putClientProperty(PROP_ERROR_MSGS, Arrays.asList(message));
         valid = false;
      }
      firePropertyChange("Window.ValidForm", !valid, valid);
   }

   /**
    * Files.notExists is true only when the file is known to be absent, so a path whose existence
    * cannot be determined counts as present. A string that is not a valid path counts as missing.
    * GoogleStorageChooser reuses this check.
    */
   static boolean isMissingFile(String path) {
      try {
         return Files.notExists(Paths.get(path));
      } catch (InvalidPathException ex) {
         return true;
      }
   }

   /**
    * Saves the fields under the "GDrive.*" keys resolveGoogleDriveFile reads, and opens the
    * drive's root.
    */
   public FileObject getFileObject() throws FileSystemException {
      model.setParam("GDrive.CredentialsFile", credentialsField.getText().trim());
      model.setParam("GDrive.TokenDirectory", tokenDirectoryField.getText().trim());
      return resolveGoogleDriveFile("googledrive:///", model);
   }

   /**
    * Both options come from stored settings, not the form, so a URL opened later uses the last
    * saved values.
    */
   public static FileObject resolveGoogleDriveFile(String url, Model model) throws FileSystemException {
      FileSystemOptions opts = new FileSystemOptions();
      GoogleDriveFileSystemConfigBuilder config = GoogleDriveFileSystemConfigBuilder.getInstance();
      config.setCredentialsFile(opts, model.getParam("GDrive.CredentialsFile"));
      config.setTokensFolder(opts, model.getParam("GDrive.TokenDirectory"));
      return VfsFileManager.getManager().resolveFile(url, opts);
   }
}
