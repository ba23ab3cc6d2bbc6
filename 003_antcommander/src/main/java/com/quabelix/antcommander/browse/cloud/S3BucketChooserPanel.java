/*
 * Swing form for editing an S3 connection profile and opening its bucket through Commons VFS. Each
 * profile field is stored as a model param keyed "S3Hop.<profile>.<field>". The constructor builds
 * the form and, when the profile field already has text, prefills the other fields from those
 * params. save() writes the fields back and also keeps the entered secret key and session token in
 * static fields. resolveS3File takes the profile named between "://" and "@" in a URL, reads that
 * profile's params, and falls back to the static values when no secret key or token is stored.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.io.LogManager;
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
import org.apache.commons.vfs2.util.CryptorFactory;
import org.apache.hop.vfs.s3.s3common.S3CommonFileSystemConfigBuilder;

/**
 * Class to choose an S3 bucket.
 */
public final class S3BucketChooserPanel extends JPanel {

    private final Model model;
    private AdvancedTextField profileName;
    private AdvancedTextField accessKey;
    private JPasswordField secretKey;
    /**
     * Shared by every panel and overwritten on each save(), even when the key is not persisted, so
     * resolveS3File can still use a key typed in this session.
     */
    private static String lastSecretKey;
    private JPasswordField sessionToken;
    /**
     * Session-wide copy of the last entered session token, with the same lifetime rules as
     * lastSecretKey.
     */
    private static String lastSessionToken;
    private AdvancedTextField endpoint;
    private AdvancedTextField region;
    private AdvancedTextField credentialsFile;
    private AdvancedTextField bucketName;

    /**
     * Creates a new S3 selector
     *
     * @param model the main UI model
     */
    public S3BucketChooserPanel(Model model) {
        this.model = model;
        setName("S3HopBucketChooser");
        setLayout(new MigLayout());

        JLabel nameLbl = new JLabel(this.model.getRscString(this, "ProfileName"));
        profileName = new AdvancedTextField(this.model, "S3HopProfileName");
        JLabel hostLbl = new JLabel(this.model.getRscString(this, "Endpoint"));
        endpoint = new AdvancedTextField(this.model, "S3HopEndpoint");
        JLabel regionLbl = new JLabel(this.model.getRscString(this, "Region"));
        region = new AdvancedTextField(this.model, "S3HopRegion");
        JLabel accessKeyLbl = new JLabel(this.model.getRscString(this, "AccessKey"));
        accessKey = new AdvancedTextField(this.model, "S3HopAccessKey");
        JLabel secretKeyLbl = new JLabel(this.model.getRscString(this, "SecretKey"));
        secretKey = new JPasswordField();
        JLabel sessionTokenLbl = new JLabel(this.model.getRscString(this, "SessionToken"));
        sessionToken = new JPasswordField();
        JLabel credentialsFileLbl = new JLabel(this.model.getRscString(this, "CredentialsFile"));
        credentialsFile = new AdvancedTextField(this.model, "S3HopCredentialsFile");
        JButton credentialsFileBtn = JFileChooserUtils.selectFileButton(this.model, credentialsFile, new String[]{"json"}, "Token file");
        JLabel bucketNameLbl = new JLabel(this.model.getRscString(this, "BucketName"));
        bucketName = new AdvancedTextField(this.model, "S3HopBucketName");

        add(nameLbl, "wrap");
        add(profileName, "wrap");
        add(hostLbl, "wrap");
        add(endpoint, "wrap");
        add(regionLbl, "wrap");
        add(region, "wrap");
        add(accessKeyLbl, "wrap");
        add(accessKey, "pushx, growx, wrap");
        add(secretKeyLbl, "wrap");
        add(secretKey, "pushx, growx, wrap");
        add(sessionTokenLbl, "wrap");
        add(sessionToken, "pushx, growx, wrap");
        add(credentialsFileLbl, "wrap");
        add(credentialsFile, "growx, pushx");
        add(credentialsFileBtn, "wrap");
        add(bucketNameLbl, "wrap");
        add(bucketName, "pushx, growx, wrap");

        String name;
        // Prefill happens only if the profile field has text at construction; the endpoint param
        // falls back to aws.amazon.com when it is missing.
        if (StringUtils.isNotBlank(name = profileName.getText())) {
            endpoint.setText(this.model.getParamOrDefault("S3Hop." + name + ".Endpoint", "aws.amazon.com"));
            region.setText(this.model.getParam("S3Hop." + name + ".Region"));
            accessKey.setText(this.model.getParam("S3Hop." + name + ".AccessKey"));
            String pass;
            // A null result from decrypt2 leaves the password field empty instead of showing an
            // undecryptable value.
            if ((pass = FileObjectUtils2.decrypt2(this.model.getParam("S3Hop." + name + ".SK"))) != null) {
                secretKey.setText(pass);
            }
            if ((pass = FileObjectUtils2.decrypt2(this.model.getParam("S3Hop." + name + ".ST"))) != null) {
                sessionToken.setText(pass);
            }
            credentialsFile.setText(this.model.getParam("S3Hop." + name + ".CredentialsFile"));
            bucketName.setText(this.model.getParam("S3Hop." + name + ".BucketName"));
        }
        // Validate once so the dialog starts in the right state, then again on every change to the
        // profile name through the link below.
        validateForm();

        TextComponentUtils.link(profileName, tcl -> {
            validateForm();
        });
    }

    /**
     * Resolve an S3 file from VFS configuration.
     *
     * @param s3File VFS s3 file
     * @param model the main UI model
     * @return a File Object for the remote S3 file
     */
    public static FileObject resolveS3File(String s3File, Model model) throws FileSystemException {
        String profileName;
        if (StringUtils.isBlank(profileName = StringUtils.stringBetween(s3File, "://", "@"))) {
            throw new FileSystemException("No display name in url");
        }
        FileSystemOptions options = new FileSystemOptions();
        S3CommonFileSystemConfigBuilder builder = new S3CommonFileSystemConfigBuilder(options);
        builder.setProfileName(profileName);
        builder.setAccessKey(model.getParam("S3Hop." + profileName + ".AccessKey"));
        String store;
        // A stored encrypted key takes precedence; the in-memory key is used only when nothing is
        // stored. If decryption throws, the failure is logged and no key is set, so resolution
        // goes ahead without a secret key.
        if ((store = model.getParam("S3Hop." + profileName + ".SK")).isBlank() && StringUtils.isNotBlank(lastSecretKey)) {
            builder.setSecretKey(lastSecretKey); // No stored key: use the one entered in this session
        } else if (!store.isBlank()) {
            try {
                builder.setSecretKey(CryptorFactory.getCryptor().decrypt(store));
            } catch (Exception e) {
                LogManager.logInfo("Failed to read the secret key for the S3 server.");
            }
        }
        // The session token follows the same rule as the secret key.
        if (StringUtils.isBlank(store = model.getParam("S3Hop." + profileName + ".ST")) && StringUtils.isNotBlank(lastSessionToken)) {
            builder.setSessionToken(lastSessionToken);
        } else if (StringUtils.isNotBlank(store)) {
            try {
                builder.setSessionToken(CryptorFactory.getCryptor().decrypt(store));
            } catch (Exception e) {
                LogManager.logInfo("Failed to read the session token for the S3 server.");
            }
        }
        // The endpoint is never set on the builder; it reaches VFS only as the host part of the
        // URL.
        builder.setRegion(model.getParam("S3Hop." + profileName + ".Region"));
        return VfsFileManager.getManager().resolveFile(s3File, options);
    }

    /**
     * The bucket of the profile saved by save(), as resolveS3File opens it:
     * s3c://profile@endpoint/bucket.
     */
    public final FileObject getFileObject() throws FileSystemException {
        String name = profileName.getText().trim();
        return resolveS3File("s3c://" + name + "@" + model.getParam("S3Hop." + name + ".Endpoint") + "/" + bucketName.getText().trim(), model);
    }

    /**
     * Save the config
     *
     * @return true if valid form, otherwise false
     */
    public final boolean save() {
        String name;
        // With a blank profile nothing is written, because every key is built from the name.
        if ((name = profileName.getText().trim()).isEmpty()) {
            return false;
        }
        // aws.amazon.com is the fallback endpoint, the same default the constructor uses when
        // prefilling.
        String host = StringUtils.defaultString(endpoint.getText(), "aws.amazon.com");
        model.setParam("S3Hop." + name + ".Endpoint", host);
        String s3Region = StringUtils.defaultString(region.getText(), null);
        model.setParam("S3Hop." + name + ".Region", s3Region);
        String s3AccessKey = StringUtils.defaultString(accessKey.getText(), null);
        model.setParam("S3Hop." + name + ".AccessKey", s3AccessKey);
        // The assignment to lastSecretKey runs before the storage test, so the session copy is
        // updated in every case. When the key is blank or NeverStorePassword is set, the SK param
        // is cleared, which makes resolveS3File fall back to the session copy.
        if (!StringUtils.isBlank(lastSecretKey = new String(secretKey.getPassword()).trim()) && !model.getBoolParam("NeverStorePassword")) {
            model.setParam("S3Hop." + name + ".SK", FileObjectUtils2.encrypt2(lastSecretKey));
        } else {
            model.setParam("S3Hop." + name + ".SK", null);
        }
        // Same handling as the secret key: the session copy is always updated, and the ST param is
        // cleared when the token is blank or storage is off.
        if (!StringUtils.isBlank(lastSessionToken = new String(sessionToken.getPassword()).trim()) && !model.getBoolParam("NeverStorePassword")) {
            model.setParam("S3Hop." + name + ".ST", FileObjectUtils2.encrypt2(lastSessionToken));
        } else {
            model.setParam("S3Hop." + name + ".ST", null);
        }
        String s3CredentialsFile = StringUtils.defaultString(credentialsFile.getText(), null);
        model.setParam("S3Hop." + name + ".CredentialsFile", s3CredentialsFile);
        // Only the bucket name is trimmed before it is stored, which matches getFileObject
        // trimming it when it builds the URL.
        String s3BucketName = StringUtils.defaultString(bucketName.getText().trim(), null);
        model.setParam("S3Hop." + name + ".BucketName", s3BucketName);
        return true;
    }

    /**
     * Clears any earlier error and then sets at most one. A name containing "@" is rejected
     * because resolveS3File ends the profile name at the first "@", so "a@b" would be read back as
     * profile "a".
     */
    private void validateForm() {
        putClientProperty("Window.FormErrors", null);
        boolean valid = true;
        if (StringUtils.isBlank(profileName.getText())) {
            String err = model.getRscString(S3BucketChooserPanel.this, "EmptyProfileName");
            putClientProperty("Window.FormErrors", Arrays.asList(err));
            valid = false;
        } else if (profileName.getText().contains("@")) {
            String err = model.getRscString(S3BucketChooserPanel.this, "InvalidProfileName");
            putClientProperty("Window.FormErrors", Arrays.asList(err));
            valid = false;
        }

        // The old value is always the opposite of the new one, so the event is never dropped as
        // unchanged and listeners hear the result of every validation.
        firePropertyChange("Window.ValidForm", !valid, valid); // Validate dialog
    }
}
