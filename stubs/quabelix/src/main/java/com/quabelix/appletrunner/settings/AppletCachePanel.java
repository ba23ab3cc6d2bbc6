// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.appletrunner.settings;

import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.settings.SettingPanel;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;

/** The applet cache folder ({@code <temp folder>/applets}) with a button emptying it. */
public class AppletCachePanel extends SettingPanel {

	public AppletCachePanel(Model model) {
		super(model, "AppletCache");
		File cache = new File(IOUtils.getTempDirectory(model), "applets");
		JLabel folder = new JLabel(cache.getAbsolutePath());
		JButton clear = new JButton(getText("Clear"));
		clear.addActionListener(e -> {
			if (cache.exists()) {
				IOUtils.deleteDirectory(cache, true);
			}
		});
		add(getLabel("Folder"));
		add(folder, "wrap");
		add(clear, "wrap");
	}
}
