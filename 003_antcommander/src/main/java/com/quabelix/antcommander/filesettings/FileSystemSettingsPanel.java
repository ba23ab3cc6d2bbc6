/*
 * Gathers the per-protocol setting panels into one settings page and turns a URI into the
 * FileSystemOptions used to connect to it. getSettingPanels creates one panel for each entry of
 * protocolNames, in list order. getFileSystemOptions chooses the matching protocol's static
 * builder from the URI scheme, so connections read the same params the panels write.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.github.GitHubConfigBuilder;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.settings.SettingsPanel;
import com.quabelix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;

/**
 * Settings for file system related to FTP, SFTP or other
 */
public final class FileSystemSettingsPanel extends SettingsPanel {

	/**
	 * Sets the order of the panels; each name needs a matching case in getSettingPanels.
	 */
	private static final List<String> protocolNames = List.of("FTP", "FTPS", "SFTP", "GitHub", "Rclone");

	public FileSystemSettingsPanel(Model model) {
		super(model);
	}
	
	@Override
	protected List<JPanel> getSettingPanels() {
		var panels = new ArrayList<JPanel>();
		for (String protocolName: protocolNames) {
			AbstractFileSystemSettingPanel panel = switch (protocolName) {
				case "FTP" -> new FtpSettingPanel(model);
				case "FTPS" -> new FtpsSettingPanel(model);
				case "SFTP" -> new SftpSettingsPanel(model);
				case "GitHub" -> new GitHubSettingPanel(model);
				case "Rclone" -> new RclonePanel(model);
				default -> null;
			};
			panels.add(panel);
		}
		return panels;
	}
	
	/**
	 * Returns the FileSystemOptions allowing to connect to the URI
	 * @param model the model
	 * @param uri the URI as String
	 * @return the FileSystemOptions, empty if the URI is not a URI like string 
	 */
	public static FileSystemOptions getFileSystemOptions(Model model, String uri) {
		var protocol = StringUtils.stringBefore(uri, ":").toLowerCase();
		// A prefix with other characters, such as "my-file", gets empty options.
		if (!protocol.matches("[a-z0-9]+"))
			return new FileSystemOptions();
		return switch (protocol) {
			// FTP shares its builder code with FTPS; only the panel key and builder instance
			// differ.
			case "ftp" -> FtpSettingPanel.buildOptions(model, uri, "FTP", FtpFileSystemConfigBuilder.getInstance());
			case "ftps" -> FtpsSettingPanel.buildOptions(model, uri);
			case "sftp" -> SftpSettingsPanel.createOptions(model, uri);
			case "github" -> {
				var options = new FileSystemOptions();
				var token = model.getParam("GitHubToken"); // encrypted and stored
				if (!token.isEmpty()) {
					var builder = GitHubConfigBuilder.getInstance();
					// A null result from decrypt2 means the stored token could not be used; this
					// is logged, and the options carry no token.
					var decryptedToken = FileObjectUtils2.decrypt2(token);
					if (decryptedToken != null)
						builder.setToken(options, decryptedToken);
					else
						LogManager.logInfo("Invalid GitHub token");

				}
				if (uri.contains("?ref=")) {
					var tag = StringUtils.stringAfter(uri, "?ref=");
					if (!tag.isEmpty()) {
						var builder = GitHubConfigBuilder.getInstance();
						builder.setTag(options, tag);
						yield options;
					}
				}
				yield options;
			}
			case "rclone" -> RclonePanel.createOptions(model);
			default -> new FileSystemOptions();
		};
	}
}
