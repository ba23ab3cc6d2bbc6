// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.settings;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Content of the settings dialog: one tab for each page of getSettingPanels(), which holds the
 * framework's "General" page (look and feel) before the pages a subclass appends. A page's tab
 * shows its "Title" and "Icon" client properties (else the resource {@code <name>.Title}).
 */
public abstract class SettingsPanel extends SettingPanel {

	public SettingsPanel(Model model) {
		super(model, "Settings");
		JTabbedPane tabs = new JTabbedPane();
		for (JPanel page : getSettingPanels()) {
			if (page == null) {
				continue;
			}
			if (page instanceof SettingPanel) {
				((SettingPanel) page).initUI();
			}
			Object title = page.getClientProperty("Title");
			String text = title instanceof String ? (String) title : model.getRscString(page, "Title");
			Object icon = page.getClientProperty("Icon");
			tabs.addTab(text.isEmpty() ? String.valueOf(page.getName()) : text, icon instanceof Icon ? (Icon) icon : null, page);
		}
		add(tabs, "grow, push");
	}

	/** The pages; subclasses append theirs to this mutable list. */
	protected List<JPanel> getSettingPanels() {
		List<JPanel> pages = new ArrayList<>();
		pages.add(new SettingPanel(model, "General") {
			@Override
			protected void initUI() {
				JComboBox<String> lookAndFeels = new JComboBox<>();
				for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
					lookAndFeels.addItem(info.getClassName());
				}
				lookAndFeels.setSelectedItem(UIManager.getLookAndFeel().getClass().getName());
				lookAndFeels.addActionListener(e -> {
					String name = (String) lookAndFeels.getSelectedItem();
					model.setParam("LookAndFeel", name);
					try {
						UIManager.setLookAndFeel(name);
						for (Window window : Window.getWindows()) {
							SwingUtilities.updateComponentTreeUI(window);
						}
						model.getChangeListener().firePropertyChange("LookAndFeelChanged", null, name);
					} catch (Exception ex) {
						LogManager.logError(ex);
					}
				});
				add(getLabel("LookAndFeel"), "wrap");
				add(lookAndFeels, "wrap");
			}
		});
		return pages;
	}
}
