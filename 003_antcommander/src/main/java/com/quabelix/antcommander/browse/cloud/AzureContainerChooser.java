/*
 * Collects an Azure storage account, its key, an endpoint URL and a container, and opens that
 * container through Commons VFS. Settings are kept per account under "Azure.<account>.SK",
 * ".LocalEmulatorUrl" and ".Container". The constructor reads them to fill the form, getFileObject
 * writes them and builds the azure URL, and the static resolveAzureFile reads them back when a URL
 * is opened later. validateForm publishes form errors and validity through client properties and a
 * "Window.ValidForm" property change.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;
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
import org.apache.commons.vfs2.util.CryptorFactory;
import org.apache.hop.vfs.azure.AzureFileSystemConfigBuilder;

public final class AzureContainerChooser extends JPanel {

   private final Model model;
   private AdvancedTextField accountField;
   private JPasswordField keyField;
   private AdvancedTextField emulatorUrlField;
   private AdvancedTextField containerField;

   public AzureContainerChooser(Model model) {
      this.model = model;
      setName("AzureContainerChooser");
      setLayout(new MigLayout());
      JLabel accountLabel = new JLabel(model.getRscString(this, "Account"));
      accountField = new AdvancedTextField(model, "AzureAccount");
      JLabel keyLabel = new JLabel(model.getRscString(this, "Key"));
      keyField = new JPasswordField(40);
      JLabel emulatorUrlLabel = new JLabel(model.getRscString(this, "LocalEmulatorUrl"));
      emulatorUrlField = new AdvancedTextField(model, "AzureLocalEmulatorUrl");
      JLabel containerLabel = new JLabel(model.getRscString(this, "Container"));
      containerField = new AdvancedTextField(model, "AzureContainer");
      add(accountLabel, "wrap");
      add(accountField, "wrap");
      add(keyLabel, "wrap");
      add(keyField, "wrap");
      add(emulatorUrlLabel, "wrap");
      add(emulatorUrlField, "pushx, growx, wrap");
      add(containerLabel, "wrap");
      add(containerField, "pushx, growx, wrap");
      String account = accountField.getText();
      if (StringUtils.isNotBlank(account)) {
         String key = FileObjectUtils2.decrypt2(model.getParam("Azure." + account + ".SK"));
         if (key != null) {
            keyField.setText(key);
         }
         emulatorUrlField.setText(model.getParamOrDefault("Azure." + account + ".LocalEmulatorUrl", "https://" + account + ".dfs.core.windows.net"));
         containerField.setText(model.getParam("Azure." + account + ".Container"));
      }
      validateForm();
      // Only edits to the account field re-run validation, since it is the only field checked.
      TextComponentUtils.link(accountField, value -> validateForm());
   }

   /**
    * Saves the account's settings under the "Azure.<account>.*" keys the constructor and
    * resolveAzureFile read, and opens its container: azure://account@endpoint-host/container.
    */
   public FileObject getFileObject() throws FileSystemException {
      String account = accountField.getText().trim();
      String key = new String(keyField.getPassword());
      // The key is stored encrypted, or cleared to null when it is empty or NeverStorePassword is
      // set; the typed key is still passed on for this resolve.
      model.setParam("Azure." + account + ".SK", key.isEmpty() || model.getBoolParam("NeverStorePassword") ? null : FileObjectUtils2.encrypt2(key));
      model.setParam("Azure." + account + ".LocalEmulatorUrl", emulatorUrlField.getText().trim());
      model.setParam("Azure." + account + ".Container", containerField.getText().trim());
      String host = StringUtils.stringBetween(emulatorUrlField.getText().trim() + "/", "://", "/");
      return resolveAzureFile("azure://" + account + "@" + host + "/" + containerField.getText().trim(), model, key);
   }

   /**
    * For URLs opened without the form, the key comes only from the stored setting.
    */
   public static FileObject resolveAzureFile(String url, Model model) throws FileSystemException {
      return resolveAzureFile(url, model, null);
   }

   private static FileObject resolveAzureFile(String url, Model model, String typedKey) throws FileSystemException {
      String accountName = StringUtils.stringBetween(url, "://", "@");
      if (StringUtils.isBlank(accountName)) {
         throw new FileSystemException("No account name in url");
      }
      FileSystemOptions opts = new FileSystemOptions();
      AzureFileSystemConfigBuilder config = AzureFileSystemConfigBuilder.getInstance();
      config.setAccount(opts, accountName);
      String key = model.getParam("Azure." + accountName + ".SK");
      // A typed key wins. Otherwise the stored key is decrypted, and if that fails only an info
      // message is logged and the file is resolved with no key set.
      if (StringUtils.isNotBlank(typedKey)) {
         config.setKey(opts, typedKey);
      } else if (StringUtils.isBlank(key) && StringUtils.isNotBlank(null)) {
         config.setKey(opts, null);
      } else if (StringUtils.isNotBlank(key)) {
         try {
            config.setKey(opts, CryptorFactory.getCryptor().decrypt(key));
         } catch (Exception e) {
            LogManager.logInfo("Failed to read the key for the Azure server.");
         }
      }
      // Passed as stored, which is null for an account that was never saved.
      String emulatorUrl = model.getParam("Azure." + accountName + ".LocalEmulatorUrl");
      config.setEmulatorUrl(opts, emulatorUrl);
      return VfsFileManager.getManager().resolveFile(url, opts);
   }

   private void validateForm() {
      final String PROP_ERROR_MSGS = "Window.FormErrors";
      putClientProperty(PROP_ERROR_MSGS, null);
      boolean valid = true;
      if (StringUtils.isBlank(accountField.getText())) {
         String message = model.getRscString(this, "EmptyAccount");
         putClientProperty(PROP_ERROR_MSGS, Arrays.asList(message));
         valid = false;
      }
      // Old and new values always differ, so listeners are notified on every validation, not only
      // when validity changes.
      firePropertyChange("Window.ValidForm", !valid, valid);
   }
}
