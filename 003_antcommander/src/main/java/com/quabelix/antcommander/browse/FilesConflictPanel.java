package com.quabelix.antcommander.browse;

import com.quabelix.model.Model;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * Panel listing the file conflicts of a copy or move, one FileConflictPanel per existing target,
 * with buttons that apply one choice to all of them.
 */
public final class FilesConflictPanel extends JPanel {

	private final List<FileConflictPanel> entries = new ArrayList<>();

	/**
	 * @param mappings each existing target file with the file that would overwrite it (null when
	 *            it has no local counterpart)
	 */
	public FilesConflictPanel(Model model, Map<FileObject, FileObject> mappings) {
		setName("FilesConflictPanel");
		JPanel entriesPanel = new JPanel(new MigLayout("fillx, wrap 1"));
		mappings.forEach((remote, local) -> {
			FileConflictPanel entry = new FileConflictPanel(model, local, remote);
			entries.add(entry);
			entriesPanel.add(entry, "growx");
		});
		// Enter in a name field accepts the entry's parent: the acceptance is passed on to this
		// panel, which the dialog reads.
		entriesPanel.addPropertyChangeListener("Window.Accepted", e -> putClientProperty("Window.Accepted", e.getNewValue()));
		setLayout(new MigLayout("fill"));
		add(createAllButton(model, "ReplaceAll", () -> entries.forEach(FileConflictPanel::replaceFile)), "split 4");
		add(createAllButton(model, "SkipAll", () -> entries.forEach(FileConflictPanel::skipFile)));
		// Renaming all gives names that differ from each other too.
		add(createAllButton(model, "RenameAll", () -> {
			List<FileName> chosen = new ArrayList<>();
			entries.forEach(entry -> chosen.add(entry.chooseName(chosen)));
		}));
		add(createAllButton(model, "DefaultAll", () -> entries.forEach(FileConflictPanel::applyDefault)), "wrap");
		// The list shows every entry, up to 400 pixels high; more entries scroll.
		JScrollPane scrollPane = new JScrollPane(entriesPanel);
		Dimension size = entriesPanel.getPreferredSize();
		scrollPane.setPreferredSize(new Dimension(size.width + 20, Math.min(size.height + 4, 400)));
		add(scrollPane, "grow, push");
	}

	private JButton createAllButton(Model model, String key, Runnable choice) {
		JButton button = new JButton(model.getRscString(this, key));
		button.addActionListener(e -> choice.run());
		return button;
	}

	public List<FileConflictPanel> getEntries() {
		return entries;
	}
}
