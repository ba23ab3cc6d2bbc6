/*
 * Provides the SFTP settings panel and turns the stored per-host settings into Commons VFS SFTP
 * options. buildPanel lays out the host field and basic options, then the advanced ones: OpenSSH
 * config, host key checking and proxy, whose components are bound to the AdvancedSettings
 * checkbox. createOptions reads each setting for the host taken from the scheme and applies most
 * of them only when a value is stored, leaving the builder defaults in place otherwise.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.time.Duration;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.TrustEveryoneUserInfo;

/**
 * Settings for the Sftp file system.
 */
public final class SftpSettingsPanel extends AbstractFileSystemSettingPanel {

	/** One for all options: options holding equal values reach the same connection. */
	private static final TrustEveryoneUserInfo TRUST_EVERYONE = new TrustEveryoneUserInfo();

	/**
	 * The SFTP group name passed here is the same one createOptions gives to getValue.
	 */
	public SftpSettingsPanel(Model model) {
		super(model, "SFTP");
	}

	@Override
	protected final void buildPanel() {
		addHostNameField();
		
		addCheckBox("DisableDetectExecChannel");
		addTimeoutField("ConnectTimeout");
		// Checked by default. createOptions changes the builder only when the stored value is
		// exactly false.
		addCheckBoxWithDefault("UserDirIsRoot", true);
		
		JCheckBox advancedSettings = addCheckBox("AdvancedSettings");
		JCheckBox loadOpenSSHConfig = addCheckBox("LoadOpenSSHConfig");
		
		JLabel strictHostKeyCheckingLabel = new JLabel(getLabelText("StrictHostKeyChecking"));
		// createOptions reads this value twice: once to pick the user-info handler and once for
		// the checking mode itself.
		JComboBox strictHostKeyCheckingComboBox = addComboBox("StrictHostKeyChecking", "no", "yes", "ask");
		add(strictHostKeyCheckingLabel);
		add(strictHostKeyCheckingComboBox, "wrap");
		
		JPanel proxySection = createProxyPanel(true);
		add(proxySection, "spanx, wrap");

		// bind advanced components to advancedSettings checkbox
		bindAdvancedComponents(loadOpenSSHConfig, strictHostKeyCheckingLabel, strictHostKeyCheckingComboBox, proxySection);
	}

	/**
	 * Builds new options on each call from the settings stored for the scheme's host. Fields
	 * without a value stay unset.
	 */
	static FileSystemOptions createOptions(Model model, String scheme) {
		String hostname = getHostFromUri(scheme);
		FileSystemOptions opts = new FileSystemOptions();
		SftpFileSystemConfigBuilder builder = SftpFileSystemConfigBuilder.getInstance();

		// With "ask" no prompt answers yes for the user: an unknown or changed host key is refused
		// unless known_hosts holds it.
		if (!"ask".equals(getValue(model, "SFTP", "StrictHostKeyChecking", hostname))) {
			// Any value other than ask, including a blank or missing one, gets the shared
			// instance.
			builder.setUserInfo(opts, TRUST_EVERYONE);
		}

		String disableDetectExecChannelStr = getValue(model, "SFTP", "DisableDetectExecChannel", hostname);
		if (StringUtils.isNotBlank(disableDetectExecChannelStr)) {
			// Any non-blank value other than exactly true, such as TRUE or yes, sets the flag to
			// false.
			boolean disableDetectExecChannel = "true".equals(disableDetectExecChannelStr);
			builder.setDisableDetectExecChannel(opts, disableDetectExecChannel);
		}
		
		String connectTimeoutStr = getValue(model, "SFTP", "ConnectTimeout", hostname);
		if (StringUtils.isNotBlank(connectTimeoutStr)) {
			// Read as seconds, so a stored 30 becomes a 30 second Duration. A non-numeric value
			// throws NumberFormatException out of this method.
			long connectTimeoutSeconds = Long.parseLong(connectTimeoutStr);
			builder.setConnectTimeout(opts, Duration.ofSeconds(connectTimeoutSeconds));
		}

		String userDirIsRootStr = getValue(model, "SFTP", "UserDirIsRoot", hostname);
		if ("false".equals(userDirIsRootStr)) {
			builder.setUserDirIsRoot(opts, false);
		}
		
		// When isTrue holds for LoadOpenSSHConfig, loading of the OpenSSH config is switched on.
		// Otherwise nothing is set.
		boolean advancedSettings = isTrue(model, "SFTP", "LoadOpenSSHConfig", hostname);
		if (advancedSettings) {
			builder.setLoadOpenSSHConfig(opts, true);
		}

		String strictHostKeyChecking = getValue(model, "SFTP", "StrictHostKeyChecking", hostname);
		// A value the builder rejects is logged with its message and class and then skipped, so
		// the remaining options are still built.
		try {
			if (StringUtils.isNotBlank(strictHostKeyChecking)) {
				builder.setStrictHostKeyChecking(opts, strictHostKeyChecking);
			}
		} catch (Exception ex) {
			LogManager.logInfo("Invalid StrictHostKeyChecking: " + strictHostKeyChecking + "; " + ex.getMessage() + "; " + ex.getClass().getName());
		}

		String proxyType = getValue(model, "SFTP", "ProxyType", hostname);
		// A blank value or Default leaves the type unset. Matching ignores case, so http picks the
		// HTTP proxy, and any other name falls back to the stream proxy.
		if (StringUtils.isNotBlank(proxyType) && !proxyType.equals("Default")) {
			SftpFileSystemConfigBuilder.ProxyType proxyType2;
			if (proxyType.equalsIgnoreCase("Stream")) {
				proxyType2 = SftpFileSystemConfigBuilder.PROXY_STREAM;
			} else if (proxyType.equalsIgnoreCase("HTTP")) {
				proxyType2 = SftpFileSystemConfigBuilder.PROXY_HTTP;
			} else if (proxyType.equalsIgnoreCase("Sock5")) {
				proxyType2 = SftpFileSystemConfigBuilder.PROXY_SOCKS5;
			} else {
				proxyType2 = SftpFileSystemConfigBuilder.PROXY_STREAM;
			}
			builder.setProxyType(opts, proxyType2);
			// A stream proxy is given its own empty options.
			if (proxyType2 == SftpFileSystemConfigBuilder.PROXY_STREAM) {
				builder.setProxyOptions(opts, new FileSystemOptions());
			}
		}

		// Host, port, user and password are each set when non-blank, whatever the proxy type. A
		// non-numeric port throws NumberFormatException.
		String proxyHostname = getValue(model, "SFTP", "ProxyHostname", hostname);
		if (StringUtils.isNotBlank(proxyHostname)) {
			builder.setProxyHost(opts, proxyHostname);
		}
		String proxyPort = getValue(model, "SFTP", "ProxyPort", hostname);
		if (StringUtils.isNotBlank(proxyPort)) {
			builder.setProxyPort(opts, Integer.parseInt(proxyPort));
		}
		String proxyUser = getValue(model, "SFTP", "ProxyUsername", hostname);
		if (StringUtils.isNotBlank(proxyUser)) {
			builder.setProxyUser(opts, proxyUser);
		}
		String proxyPassword = getValue(model, "SFTP", "ProxyPassword", hostname);
		if (StringUtils.isNotBlank(proxyPassword)) {
			// The stored password goes through decrypt2 before it reaches the builder.
			builder.setProxyPassword(opts, FileObjectUtils2.decrypt2(proxyPassword));
		}
		
		return opts;
	}
}
