/*
 * Swing form that picks a cluster file, shows its root locations and OnlyCommonFiles flag, and on
 * request saves them and resolves a cluster: location layered on that file. Editing the file field
 * reloads the form from the file, while edits to the roots or the checkbox mark the form dirty so
 * getClusterFile rewrites the file. Validity is reported to the enclosing window through the
 * Window.FormErrors client property and a Window.ValidForm property change.
 */
package com.quabelix.antcommander.file.cluster;

import com.quabelix.antcommander.browse.cloud.VFSFileChooser;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Form panel to create a new cluster of files/folders.
 */
public final class ClusterCreatePanel extends JPanel {

	private Model model;
	private AdvancedTextField clusterFileField;
	private JTextArea rootsArea;
	private JCheckBox onlyCommonFilesBox;
	/**
	 * Set while loadClusterFile fills the widgets so their change listeners don't mark the form
	 * dirty.
	 */
	private boolean loadingFile;
	/**
	 * When true, getClusterFile writes the form contents back to the cluster file before resolving
	 * it.
	 */
	private boolean dirty;

	public ClusterCreatePanel(Model model) {
		this.model = model;
		setName("ClusterCreate");
		setLayout(new MigLayout());

		JLabel clusterFileLabel = new JLabel(model.getRscString(this, "ClusterFile"));
		clusterFileField = new AdvancedTextField(model, "ClusterFile");
		JButton clusterFileBrowseButton = VFSFileChooser.createBrowseButton(model, clusterFileField, false, "*.cluster");
		JLabel rootsLabel = new JLabel(model.getRscString(this, "Roots"));
		rootsArea = new JTextArea(3, 30);
		onlyCommonFilesBox = new JCheckBox(model.getRscString(this, "OnlyCommonFiles"));

		add(clusterFileLabel);
		add(clusterFileField, "growx, pushx");
		add(clusterFileBrowseButton, "wrap");
		add(rootsLabel, "span, wrap");
		add(new JScrollPane(rootsArea), "span, grow, push, wrap");
		add(onlyCommonFilesBox, "span, wrap");

		// Listeners are attached after this load, so it fires none of them.
		if (StringUtils.isNotBlank(clusterFileField.getText())) {
			loadClusterFile();
		}

		updateFormValidity();

		TextComponentUtils.link(clusterFileField, updated -> loadClusterFile());
		TextComponentUtils.link(rootsArea, updated -> {
			if (!loadingFile) {
				dirty = true;
				updateFormValidity();
			}
		});
		EventUtils.onSelect(onlyCommonFilesBox, selected -> {
			if (!loadingFile) {
				dirty = true;
			}
		});
	}

	private void loadClusterFile() {
		String file = clusterFileField.getText();
		// Assumed dirty so a name that doesn't exist yet, or fails to load, still gets written; it
		// is cleared in finally only if the file existed and reading began.
		dirty = true;
		try {
			// Same location as getClusterFile: a bare name goes in the data directory.
			if (!StringUtils.containsAny(file, new String[] {"/", "\\"})) {
				// A bare name such as work becomes the data directory's work.cluster; anything
				// with a slash or backslash is used as a location as is.
				file = IOUtils.getDataDirectory(model).getAbsolutePath() + File.separator + file;
			}
			if (!file.endsWith(".cluster")) {
				file += ".cluster";
			}
			FileObject clusterFile = VfsFileManager.resolveLocation(file, model);
			if (clusterFile.exists()) {
				loadingFile = true;
				rootsArea.setText("");
				String content = clusterFile.getContent().getString(StandardCharsets.UTF_8);
				// Same format ClusterFileSystem reads: blank and # lines are skipped,
				// OnlyCommonFiles= sets the box, other capitalized Key=value lines are ignored,
				// and the rest are roots.
				for (String line : content.split("\n")) {
					line = line.trim();
					if (!StringUtils.isBlank(line) && !line.startsWith("#")) {
						if (line.startsWith("OnlyCommonFiles=")) {
							boolean onlyCommon = Boolean.parseBoolean(line.substring("OnlyCommonFiles=".length()));
							onlyCommonFilesBox.setSelected(onlyCommon);
						} else if (!line.matches("[A-Z][A-Za-z0-9]+=.+")) {
							rootsArea.append(line);
							rootsArea.append("\n");
						}
					}
				}
			}
		} catch (IOException e) {
			//ignored
		} finally {
			if (loadingFile) {
				dirty = false;
			}
			loadingFile = false;
		}
		updateFormValidity();
	}

	/**
	 * The file field is checked before the roots, so one message is reported at a time.
	 */
	private void updateFormValidity() {
		if (StringUtils.isBlank(clusterFileField.getText())) {
			putClientProperty("Window.FormErrors", List.of(model.getRscString(this, "NoClusterFile")));
			firePropertyChange("Window.ValidForm", true, false);
		} else if (StringUtils.isBlank(rootsArea.getText())) {
			putClientProperty("Window.FormErrors", List.of(model.getRscString(this, "NoRoots")));
			firePropertyChange("Window.ValidForm", true, false);
		} else {
			putClientProperty("Window.FormErrors", Collections.emptyList());
			firePropertyChange("Window.ValidForm", false, true);
		}
	}

	public final FileObject getClusterFile() throws IOException {
		String clusterFile = clusterFileField.getText();
		if (!StringUtils.containsAny(clusterFile, new String[] {"/", "\\"})) {
			clusterFile = IOUtils.getDataDirectory(model).getAbsolutePath() + File.separator + clusterFile;
		}
		if (!clusterFile.endsWith(".cluster")) {
			clusterFile += ".cluster";
		}
		FileObject clusterFileObject = VfsFileManager.resolveLocation(clusterFile, model);
		// An unchanged loaded file is left as it is; otherwise header comments, the flag and each
		// roots line are joined by newlines and written.
		if (dirty) {
			List<String> content = new ArrayList<>();
			content.add("# Cluster File System");
			content.add("# Use it with file manager Ant Commander Pro (www.filemanager.example)");
			content.add("OnlyCommonFiles=" + onlyCommonFilesBox.isSelected());
			content.addAll(List.of(rootsArea.getText().split("\n")));
			VfsFileManager.writeString(clusterFileObject, StringUtils.join(content, '\n'));
		}
		// The cluster file's encoded URI is encoded again and placed after the cluster: scheme, so
		// the result's root serves the paths shared by all roots.
		return VfsFileManager.resolveLocation("cluster:" + UriParser.encode(FileObjectNames.getEncodedUri(clusterFileObject)), model);
	}
}
