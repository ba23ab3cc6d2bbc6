/*
 * Collects a Google Cloud Storage service account key file, a storage account key, or both, and
 * opens the storage root through Commons VFS. Validation needs at least one of the two, and a
 * non-blank key file path must not be known to be missing according to
 * GoogleDriveChooser.isMissingFile. getFileObject saves the path and the key under
 * "GoogleStorage.*" settings and resolves with the typed key. The public resolveGoogleStorageFile
 * uses the stored key instead.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.hop.vfs.gs.GoogleStorageFileSystemConfigBuilder;

public final class GoogleStorageChooser extends JPanel {

   private Model model;
   private AdvancedTextField serviceAccountKeyField;
   private JPasswordField storageKeyField;

   public GoogleStorageChooser(Model model) {
      this.model = model;
      setLayout(new MigLayout());
      setName("GoogleStorage");
      JLabel serviceAccountKeyLabel = new JLabel(model.getRscString(this, "ServiceAccountKeyFile"));
      serviceAccountKeyField = new AdvancedTextField(model, "GStorageServiceAccountKeyFile");
      JButton serviceAccountKeyButton = JFileChooserUtils.selectFileButton(model, serviceAccountKeyField, new String[]{"json"}, "Token file");
      JLabel storageKeyLabel = new JLabel(model.getRscString(this, "StorageAccountKey"));
      storageKeyField = new JPasswordField(30);
      add(serviceAccountKeyLabel, "wrap");
      add(serviceAccountKeyField, "growx, pushx");
      add(serviceAccountKeyButton, "wrap");
      add(storageKeyLabel, "wrap");
      add(storageKeyField, "growx, pushx, wrap");
      // Runs once so the window gets the starting error state before any edit.
      validateForm();
      // Edits to the key file field and to the storage key field re-run validation.
      TextComponentUtils.link(serviceAccountKeyField, value -> validateForm());
      TextComponentUtils.link(storageKeyField, value -> validateForm());
   }

   private void validateForm() {
      final String PROP_ERROR_MSGS = "Window.FormErrors";
      putClientProperty(PROP_ERROR_MSGS, null);
      boolean valid = true;
      // Either input alone is enough; for example, an empty file path with a typed key is valid.
      if (StringUtils.isBlank(serviceAccountKeyField.getText()) && StringUtils.isBlank(storageKeyField.getText())) {
         String message = model.getRscString(this, "MissingServiceAccountKey");
         putClientProperty(PROP_ERROR_MSGS, Arrays.asList(message));
         valid = false;
      } else if (StringUtils.isNotBlank(serviceAccountKeyField.getText()) && GoogleDriveChooser.isMissingFile(serviceAccountKeyField.getText())) {
         String message = model.getRscString(this, "InvalidServiceAccountKeyFile");
         putClientProperty(PROP_ERROR_MSGS, Arrays.asList(message));
         valid = false;
      }
      firePropertyChange("Window.ValidForm", !valid, valid);
   }

   /**
    * Saves the fields under the "GoogleStorage.*" keys resolveGoogleStorageFile reads, and opens
    * the root, which holds the buckets.
    */
   public FileObject getFileObject() throws FileSystemException {
      String key = new String(storageKeyField.getPassword());
      model.setParam("GoogleStorage.ServiceAccountKeyFile", serviceAccountKeyField.getText().trim());
      // The key is saved as typed unless it is empty or NeverStorePassword is set, in which case
      // the setting becomes null.
      model.setParam("GoogleStorage.StorageAccountKey", key.isEmpty() || model.getBoolParam("NeverStorePassword") ? null : key);
      // An empty typed key is passed as null, so the storage key option is set to null rather than
      // to an empty string.
      return resolveGoogleStorageFile("gs:///", model, key.isEmpty() ? null : key);
   }

   public static FileObject resolveGoogleStorageFile(String url, Model model) throws FileSystemException {
      // With no stored key, null is passed and only the key file path comes from settings.
      return resolveGoogleStorageFile(url, model, model.getParamOrDefault("GoogleStorage.StorageAccountKey", null));
   }

   /**
    * The key file path is always read from settings; the storage key is whichever one the caller
    * passed.
    */
   private static FileObject resolveGoogleStorageFile(String url, Model model, String storageKey) throws FileSystemException {
      FileSystemOptions opts = new FileSystemOptions();
      GoogleStorageFileSystemConfigBuilder config = GoogleStorageFileSystemConfigBuilder.getInstance();
      config.setServiceAccountKeyFile(opts, model.getParam("GoogleStorage.ServiceAccountKeyFile"));
      config.setStorageAccountKey(opts, storageKey);
      return VfsFileManager.getManager().resolveFile(url, opts);
   }
}
