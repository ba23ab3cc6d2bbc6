package com.quabelix.antcommander.browse;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.model.Model;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * Overview of a project folder: how many files and folders it holds, their size, the files by
 * extension and the files changed last.
 */
public final class ProjectDashboard extends JPanel {

	private static final int RECENT_FILES = 20;

	/**
	 * @param root the project folder
	 * @param files the files and folders found under it
	 * @param fileTimes the last modification time of each of them
	 */
	public ProjectDashboard(Model model, FileObject root, FileObject[] files, Map<FileName, LocalDateTime> fileTimes) {
		setName("ProjectDashboard");
		putClientProperty("Window.Title", model.getRscString(this, "Window.Title") + " " + FileObjectNames.getDisplayName(root));
		putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
		setLayout(new MigLayout("fill, wrap 2", "[grow][grow]"));
		long folders = Arrays.stream(files).filter(FileObjectUtils::isDirectory).count();
		long size = Arrays.stream(files).filter(file -> !FileObjectUtils.isDirectory(file)).mapToLong(FileObjectUtils::getFileSize).sum();
		add(new JLabel(model.getRscString(this, "Files") + " " + (files.length - folders)));
		add(new JLabel(model.getRscString(this, "Folders") + " " + folders));
		add(new JLabel(model.getRscString(this, "Size") + " " + FileObjectUtils.formatSize(size)), "span");

		// Files by extension, the most frequent first
		Map<String, Long> extensions = Arrays.stream(files).filter(file -> !FileObjectUtils.isDirectory(file))
				.collect(Collectors.groupingBy(file -> file.getName().getExtension().toLowerCase(), TreeMap::new, Collectors.counting()));
		DefaultListModel<String> extensionList = new DefaultListModel<>();
		extensions.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
				.forEach(entry -> extensionList.addElement((entry.getKey().isEmpty() ? "-" : entry.getKey()) + "  " + entry.getValue()));

		// Files changed last, the most recent first
		DefaultListModel<String> recentList = new DefaultListModel<>();
		Arrays.stream(files).filter(file -> !FileObjectUtils.isDirectory(file) && fileTimes.get(file.getName()) != null)
				.sorted(Comparator.comparing((FileObject file) -> fileTimes.get(file.getName())).reversed())
				.limit(RECENT_FILES)
				.forEach(file -> recentList.addElement(FileObjectUtils.dateTimeFormatter.format(fileTimes.get(file.getName()))
						+ "  " + FileObjectNames.getRelativePath(file, root)));

		add(new JLabel(model.getRscString(this, "Extensions")));
		add(new JLabel(model.getRscString(this, "RecentFiles")));
		add(new JScrollPane(new JList<>(extensionList)), "grow, push, w 150:200");
		add(new JScrollPane(new JList<>(recentList)), "grow, push, w 300:500, h 200:400");
	}
}
