/*
 * Collects S3 account settings, saves them under keys derived from the display name, and opens S3
 * locations with them. Settings live in the model as parameters named "S3.<display name>.<field>",
 * for example S3.backup.Region. The constructor preloads them when the display name field already
 * holds a value, saveSettings writes them back, and openS3Url reads them again for a URL that
 * carries the display name between "://" and "@". getFileObject instead builds the URL and
 * filesystem options straight from the form. updateValidation reports form errors and validity
 * through client properties and a property change event.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.s3.S3FileSystemConfigBuilder;

import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.util.CryptorFactory;

/**
 * A dialog showing S3 settings.
 */
public final class S3BucketChooser extends JPanel {

	private final Model model;
	private AdvancedTextField displayNameField;
	private AdvancedTextField serverField;
	private AdvancedTextField regionField;
	private AdvancedTextField accessKeyField;
	private JPasswordField secretKeyField;
	private AdvancedTextField bucketNameField;

	/** Stores the secret key if needed to avoid storing it to disk */
	private static String cachedSecretKey;

	public S3BucketChooser(Model model) {
		this.model = model;
		setName("S3BucketChooser");
		setLayout(new MigLayout());
		JLabel displayNameLabel = new JLabel(this.model.getRscString(this, "DisplayName"));
		displayNameField = new AdvancedTextField(this.model, "S3DisplayName");
		JLabel serverLabel = new JLabel(this.model.getRscString(this, "Server"));
		serverField = new AdvancedTextField(this.model, "S3Server");
		JLabel regionLabel = new JLabel(this.model.getRscString(this, "Region"));
		regionField = new AdvancedTextField(this.model, "S3Region");
		JLabel accessKeyLabel = new JLabel(this.model.getRscString(this, "AccessKeyID"));
		accessKeyField = new AdvancedTextField(this.model, "S3AccessKeyID");
		JLabel secretKeyLabel = new JLabel(this.model.getRscString(this, "SecretKey"));
		secretKeyField = new JPasswordField();
		JLabel bucketNameLabel = new JLabel(this.model.getRscString(this, "BucketName"));
		bucketNameField = new AdvancedTextField(this.model, "S3BucketName");
		add(displayNameLabel, "wrap");
		add(displayNameField, "wrap");
		add(serverLabel, "wrap");
		add(serverField, "wrap");
		add(regionLabel, "wrap");
		add(regionField, "wrap");
		add(accessKeyLabel, "wrap");
		add(accessKeyField, "pushx, growx, wrap");
		add(secretKeyLabel, "wrap");
		add(secretKeyField, "pushx, growx, wrap");
		add(bucketNameLabel, "wrap");
		add(bucketNameField, "pushx, growx, wrap");
		// The display name field is read right after it is built; when it is not blank, the other
		// fields are filled from the parameters stored under that name.
		final String displayName = displayNameField.getText();
		if (StringUtils.isNotBlank(displayName)) {
			// The server defaults to aws.amazon.com when no value has been saved for this name.
			serverField.setText(this.model.getParamOrDefault("S3." + displayName + ".Server", "aws.amazon.com"));
			regionField.setText(this.model.getParam("S3." + displayName + ".Region"));
			accessKeyField.setText(this.model.getParam("S3." + displayName + ".AccessKeyID"));
			String secretKey = this.model.getParam("S3." + displayName + ".SK");
			// The stored key is decrypted before it is shown; a null result leaves the password
			// field empty.
			secretKey = FileObjectUtils2.decrypt2(secretKey);
			if (secretKey != null) {
				secretKeyField.setText(secretKey);
			}
			bucketNameField.setText(this.model.getParam("S3." + displayName + ".BucketName"));
		}
		updateValidation();
		// Validation runs again on every change to the display name, because both the blank check
		// and the '@' check depend only on it.
		TextComponentUtils.link(displayNameField, e -> { updateValidation(); });
	}

	/**
	 * Gets the S3 file object
	 * @return S3 file object
	 * @throws FileSystemException FS problem
	 */
	public FileObject getFileObject() throws FileSystemException {
		String uriScheme = new VFSLib().getSchemeAmazonS3();
		String uri = uriScheme + "://" + displayNameField.getText().trim() + "@" + StringUtils.defaultString(serverField.getText().trim(), "aws.amazon.com");
		FileSystemOptions options = new FileSystemOptions();
		S3FileSystemConfigBuilder configBuilder = new S3FileSystemConfigBuilder();
		configBuilder.setAccountDisplayName(options, displayNameField.getText().trim());
		configBuilder.setAccessKeyID(options, accessKeyField.getText().trim());
		// getPassword returns a char array, which is turned into a trimmed string here.
		configBuilder.setSecretKey(options, new String(secretKeyField.getPassword()).trim());
		configBuilder.setAWSRegion(options, regionField.getText().trim());
		configBuilder.setBucketName(options, bucketNameField.getText().trim());
		FileObject fileObject = VfsFileManager.getManager().resolveFile(uri, options);
		return fileObject;
	}

	/**
	 * Open an S3 url using the preferences for security details
	 * @param url the S3 url
	 * @param model the model
	 * @return the S3 file object
	 * @throws FileSystemException FS problem
	 */
	public static FileObject openS3Url(String url, Model model) throws FileSystemException {
		// Reverses the URL layout built by getFileObject: for "…://backup@host" the display name
		// is "backup", which is then used to look up the stored settings.
		String displayName = StringUtils.stringBetween(url, "://", "@");
		if (StringUtils.isBlank(displayName)) {
			throw new FileSystemException("No display name in url");
		}
		FileSystemOptions options = new FileSystemOptions();
		S3FileSystemConfigBuilder configBuilder = new S3FileSystemConfigBuilder();
		configBuilder.setAccountDisplayName(options, displayName);
		configBuilder.setAccessKeyID(options, model.getParam("S3." + displayName + ".AccessKeyID"));
		String secretKey = model.getParam("S3." + displayName + ".SK");
		// A stored encrypted key takes priority. When none is stored, the key cached by
		// saveSettings is used, and if that is blank too, no secret key is set.
		if (!secretKey.isBlank()) {
			try {
				String decrypted = CryptorFactory.getCryptor().decrypt(secretKey);
				configBuilder.setSecretKey(options, decrypted);
			}
			catch (Exception e) {
				// A key that cannot be decrypted is logged, and the URL is still resolved without
				// a secret key.
				LogManager.logInfo("Failed to read the secret key for the S3 server.");
			}
		}
		else {
			if (StringUtils.isNotBlank(cachedSecretKey)) {
				configBuilder.setSecretKey(options, cachedSecretKey);
			}
		}
		configBuilder.setAWSRegion(options, model.getParam("S3." + displayName + ".Region"));
		configBuilder.setBucketName(options, model.getParam("S3." + displayName + ".BucketName"));
		FileObject fileObject = VfsFileManager.getManager().resolveFile(url, options);
		return fileObject;
	}

	/**
	 * Save the S3 bucket information in settings
	 * @return false if the display name is empty
	 */
	public boolean saveSettings() {
		// A blank name is refused, so no parameters are written under a key such as "S3..Server".
		String displayName = displayNameField.getText().trim();
		if (displayName.isEmpty()) {
			return false;
		}
		String server = StringUtils.defaultString(serverField.getText(), "aws.amazon.com");
		model.setParam("S3." + displayName + ".Server", server);
		String region = StringUtils.defaultString(regionField.getText(), null);
		model.setParam("S3." + displayName + ".Region", region);
		String accessKeyID = StringUtils.defaultString(accessKeyField.getText(), null);
		model.setParam("S3." + displayName + ".AccessKeyID", accessKeyID);
		// The key is always kept in memory, whether or not it is also written to settings.
		cachedSecretKey = new String(secretKeyField.getPassword()).trim();
		// The encrypted key is stored only when it is not blank and NeverStorePassword is off;
		// otherwise the stored entry is set to null, leaving only the in-memory copy.
		if (!StringUtils.isBlank(cachedSecretKey) && !model.getBoolParam("NeverStorePassword")) {
			String encryptedText = FileObjectUtils2.encrypt2(cachedSecretKey);
			model.setParam("S3." + displayName + ".SK", encryptedText);
		}
		else {
			model.setParam("S3." + displayName + ".SK", null);
		}
		String bucketName = StringUtils.defaultString(bucketNameField.getText().trim(), null);
		model.setParam("S3." + displayName + ".BucketName", bucketName);
		return true;
	}

	private void updateValidation() {
		// Errors are cleared first so that a corrected name removes an earlier message; only one
		// error is reported at a time, and a blank name takes precedence over one containing "@".
		putClientProperty("Window.FormErrors", null);
		boolean isValid = true;
		if (StringUtils.isBlank(displayNameField.getText())) {
			String message = model.getRscString(this, "EmptyDisplayName");
			putClientProperty("Window.FormErrors", Arrays.asList(message));
			isValid = false;
		}
		else if (displayNameField.getText().contains("@")) {
			String message = model.getRscString(this, "InvalidDisplayName");
			putClientProperty("Window.FormErrors", Arrays.asList(message));
			isValid = false;
		}
		// The old and new values always differ here, so the change event fires on every call.
		firePropertyChange("Window.ValidForm", !isValid, isValid);
	}

}
