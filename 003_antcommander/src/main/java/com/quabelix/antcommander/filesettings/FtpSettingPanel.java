/*
 * Shows FTP connection settings and turns those settings into FTP options for a URI. FTPS reuses
 * both through the protected constructor and the addExtraFields hook. buildOptions reads the same
 * keys the panel writes, using the URI's host, so a host-specific value wins over the panel-wide
 * one.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.time.Duration;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;

/**
 * Settings panel allowing to configure the FTP protocol
 */
public class FtpSettingPanel extends AbstractFileSystemSettingPanel {
	
	public FtpSettingPanel(Model model) {
		this(model, "FTP");
	}
	
	/**
	 * The key gives a subclass its own param namespace, such as "FTPS".
	 */
	protected FtpSettingPanel(Model model, String key) {
		super(model, key);
	}

	@Override
	protected void buildPanel() {
		addHostNameField();
		addCheckBox("PassiveMode");
		addTimeoutField("SoTimeout");
		addTimeoutField("ConnectTimeout");
		// The hook places subclass fields between the timeouts and UserDirIsRoot.
		addExtraFields();
		// The default of true matches buildOptions, which changes the builder only when the value
		// is exactly "false".
		addCheckBoxWithDefault("UserDirIsRoot", true);
		
		addCheckBox("AdvancedSettings");
		var remoteCheck = addCheckBox("RemoteVerification");
		var autodetectCheck = addCheckBox("AutodetectUtf8");
		var proxyPanel = createProxyPanel(false);
		add(proxyPanel, "spanx, wrap");

		// These three controls are hidden unless AdvancedSettings is true for the current host.
		bindAdvancedComponents(remoteCheck, autodetectCheck, proxyPanel);
	}
	
	protected void addExtraFields() {
		// extra fields are for FTPS
	}

	/**
	 * The builder parameter lets FTPS pass its own FTPS builder, which extends the FTP one, and
	 * panel selects the param namespace.
	 */
	static FileSystemOptions buildOptions(Model model, String uri, String panel, FtpFileSystemConfigBuilder builder) {
		var host = AbstractFileSystemSettingPanel.getHostFromUri(uri);
		var options = new FileSystemOptions();
		boolean passiveMode;
		// Only a true value is applied; false or unset leaves the builder's default.
		if (passiveMode = isTrue(model, panel, "PassiveMode", host)) {
			builder.setPassiveMode(options, true);
		}
		var soTimeout = getValue(model, panel, "SoTimeout", host);
		if (StringUtils.isNotBlank(soTimeout)) {
			// Values are whole seconds, so "30" becomes a 30-second Duration; non-numeric text
			// makes parseLong throw NumberFormatException.
			builder.setSoTimeout(options, Duration.ofSeconds(Long.parseLong(soTimeout)));
		}
		var connectTimeout = getValue(model, panel, "ConnectTimeout", host);
		if (StringUtils.isNotBlank(connectTimeout)) {
			builder.setConnectTimeout(options, Duration.ofSeconds(Long.parseLong(connectTimeout)));
		}
		var userDirIsRoot = getValue(model, panel, "UserDirIsRoot", host);
		if ("false".equals(userDirIsRoot)) {
			builder.setUserDirIsRoot(options, false);
		}
		boolean remoteVerification;
		if (remoteVerification = isTrue(model, panel, "RemoteVerification", host)) {
			builder.setRemoteVerification(options, true);
		}
		boolean autodetectUtf8;
		if (autodetectUtf8 = isTrue(model, panel, "AutodetectUtf8", host)) {
			builder.setAutodetectUtf8(options, Boolean.valueOf(true));
		}
		// Null when the type is Default or blank, or when both proxy host and port are blank; the
		// options then carry no proxy.
		var proxy = createProxy(model, panel, host);
		if (proxy != null)
			builder.setProxy(options, proxy);
		return options;
	}
}
