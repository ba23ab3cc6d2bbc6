/*
 * Settings page for the rclone file system: a path to the rclone executable, a browse button and a
 * status line. The status is recomputed on every edit of the path and once after construction.
 * createOptions turns the stored RclonePath parameter into file system options.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.file.rclone.RcloneConfigBuilder;
import com.quabelix.io.IOUtils;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.apache.commons.vfs2.FileSystemOptions;

public final class RclonePanel extends AbstractFileSystemSettingPanel {

	/**
	 * Bare executable name, used as the default path and to look rclone up on the PATH.
	 */
	public static final String executableName = UIUtils.IS_WINDOWS ? "Rclone.exe" : "rclone";
	private AdvancedTextField pathField;
	private JLabel statusLabel;

	public RclonePanel(Model model) {
		super(model, "Rclone");
		createCheckBox(pathField.getText());
	}

	@Override
	protected final void buildPanel() {
		JLabel pathLabel = new JLabel(getLabelText("Path"));
		pathField = new AdvancedTextField(getModel(), "RclonePath");
		JButton fileButton = JFileChooserUtils.selectFileButton(getModel(), pathField, new String[]{"*"}, "Rclone executable");
		statusLabel = new JLabel();
		// A blank stored path is replaced by the bare name, so the status then reports whether
		// rclone is on the PATH.
		if (StringUtils.isBlank(pathField.getText())) {
			pathField.setText(executableName);
		}
		TextComponentUtils.link(pathField, text -> createCheckBox(text));
		JLabel webLabel = new JLabel(getLabelText("Website"));
		add(pathLabel, "wrap");
		add(pathField, "growx, pushx");
		add(fileButton, "wrap");
		add(statusLabel, "wrap");
		add(webLabel, "wrap");
	}
	
	private void createCheckBox(String path) {
		// A blank path or the bare name in any case (e.g. RCLONE) means a PATH lookup; any other
		// path is checked as a file, so a missing /opt/rc/rclone shows FileNotFound and an
		// existing one clears the status.
		if (StringUtils.isBlank(path) || path.equalsIgnoreCase(executableName)) {
			String key = IOUtils.findInPath(executableName) == null ? "NotInPath" : "InPath";
			statusLabel.setText(getLabelText(key));
		} else if (!new File(path).exists()) {
			statusLabel.setText(getLabelText("FileNotFound"));
		} else {
			statusLabel.setText("");
		}
	}

	static FileSystemOptions createOptions(Model model) {
		FileSystemOptions opts = new FileSystemOptions();
		RcloneConfigBuilder builder = RcloneConfigBuilder.getInstance();
		// Passes the stored path, with the bare name as default, to the builder.
		builder.setPath(opts, model.getParamOrDefault("RclonePath", executableName));
		return opts;
	}
}
