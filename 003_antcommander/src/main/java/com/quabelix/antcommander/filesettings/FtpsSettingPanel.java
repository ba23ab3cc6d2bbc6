/*
 * Extends the FTP panel with an FTPS mode combo and an advanced-only data channel protection level
 * combo. It builds options from the FTP settings under the "FTPS" key, then adds those two
 * settings on top.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import javax.swing.JLabel;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.ftps.FtpsDataChannelProtectionLevel;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsMode;

public final class FtpsSettingPanel extends FtpSettingPanel {
	
	public FtpsSettingPanel(Model model) {
		super(model, "FTPS");
	}

	@Override
	protected void buildPanel() {
		// The FTP fields come first, which also calls addExtraFields, and the protection combo is
		// appended after them.
		super.buildPanel();
		var cbpl = addComboBox("DataChannelProtectionLevel", 
				"Default", "P", "C", "E", "S");
		bindAdvancedComponents(cbpl);
	}
	
	@Override
	protected void addExtraFields() {
		var ftpsModeLabel = new JLabel(getLabelText("FtpsMode"));
		// addComboBox does not add the combo to the panel, so the label and combo are added here
		// in that order.
		var ftpsModeCombo = addComboBox("FtpsMode", "EXPLICIT", "IMPLICIT");
		add(ftpsModeLabel);
		add(ftpsModeCombo, "wrap");
	}
	
	static FileSystemOptions buildOptions(Model model, String uri) {
		var builder = FtpsFileSystemConfigBuilder.getInstance();
		var options = FtpSettingPanel.buildOptions(model, uri, "FTPS", builder);
		var host = AbstractFileSystemSettingPanel.getHostFromUri(uri);
		var ftpsMode = getValue(model, "FTPS", "FtpsMode", host);
		if (StringUtils.isNotBlank(ftpsMode)) {
			// Upper-casing matches the FtpsMode constants, EXPLICIT and IMPLICIT.
			builder.setFtpsMode(options, FtpsMode.valueOf(ftpsMode.toUpperCase()));
		}
		var dcpl = getValue(model, "FTPS", "DataChannelProtectionLevel", host);
		// "Default" leaves the builder unchanged; "P", "C", "E" or "S" go to
		// FtpsDataChannelProtectionLevel.valueOf.
		if (StringUtils.isNotBlank(dcpl) && !dcpl.equals("Default")) {
			builder.setDataChannelProtectionLevel(options, FtpsDataChannelProtectionLevel.valueOf(dcpl));
		}
		return options;
	}
}
