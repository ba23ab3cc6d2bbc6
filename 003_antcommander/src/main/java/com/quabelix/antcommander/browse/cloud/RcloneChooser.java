package com.quabelix.antcommander.browse.cloud;

import com.quabelix.actions.ActionFunction;
import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.actions.file.ExecuteCommandAction;
import com.quabelix.antcommander.filesettings.RclonePanel;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.rclone.RcloneFileObject;
import com.quabelix.antcommander.plugins.ViewFrame;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jiconfont.icons.font_awesome.FontAwesomeSolid5;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * A panel to choose an Rclone remote.
 */
public final class RcloneChooser extends JPanel {

	private Model model;

	private JComboBox<String> remoteCombo;
	private AdvancedTextField pathField;
	private JButton addButton;
	private JLabel statusLabel;

	public RcloneChooser(Model model) {
		this.model = model;

		setLayout(new MigLayout());
		setName("RcloneChooser");
		JPanel profilePanel = ComponentFactory.createHeader("Rclone", this.model.getRscString(this, "SelectRemote"));
		remoteCombo = new JComboBox<>();
		// The action runs openRcloneConfig, whose false result keeps the dialog from being treated
		// as accepted.
		QuickAction addRcloneAction = new QuickAction(this.model, "AddRcloneRemote", (ActionFunction) this::openRcloneConfig);
		addButton = new JButton(addRcloneAction);
		IconFontSwing.decorateButton(addButton, FontAwesomeSolid5.PLUS);
		addButton.setToolTipText((String) addRcloneAction.getValue(Action.NAME));
		JLabel locationLabel = new JLabel(this.model.getRscString(this, "RemotePath"));
		pathField = new AdvancedTextField(this.model, "RcloneLocation");
		statusLabel = new JLabel();
		add(profilePanel, "growx, pushx, wrap");
		add(remoteCombo, "growx, pushx, split 2");
		add(addButton, "wrap");
		add(locationLabel, "wrap");
		add(pathField, "growx, pushx, wrap");
		add(statusLabel, "wrap");

		File rcloneLocation = findRcloneExecutable();
		if (rcloneLocation == null) {
			statusLabel.setText(this.model.getRscString(this, "NotFound"));
			remoteCombo.setEnabled(false);
			addButton.setEnabled(false);
			pathField.setEditable(false);
			return;
		}
		// findRcloneExecutable returns a folder, so the executable name is appended to get the
		// command path.
		String rclonePath = new File(rcloneLocation, RclonePanel.executableName).getAbsolutePath();
		try {
			List<String> remotes = RcloneFileObject.runCommand(rclonePath, "listremotes");
			// Drops blank lines and lines containing ": Config file", keeping only lines that name
			// remotes.
			List<String> filteredRemotes = CollectionUtils.safeFilter(remotes, remote -> {
				return StringUtils.isNotBlank(remote) && !remote.contains(": Config file");
			});
			((DefaultComboBoxModel<String>) remoteCombo.getModel()).removeAllElements();
			((DefaultComboBoxModel<String>) remoteCombo.getModel()).addAll(filteredRemotes);
			statusLabel.setText("");
			remoteCombo.setEnabled(true);
			addButton.setEnabled(true);
			pathField.setEditable(true);

			if (!filteredRemotes.isEmpty()) {
				remoteCombo.setSelectedIndex(0);
			}
		}
		catch (IOException ex) {
			// If the command fails, the combo stays empty and the status label stays blank.
			LogManager.logError(ex);
		}
	}

	/**
	 * Gets the remote path from the input
	 * @return Rclone file object
	 * @throws IOException FS problem
	 */
	public FileObject getRemoteFile() throws IOException {
		String remotePath;
		String rcloneName = (String) remoteCombo.getSelectedItem();
		// A "--" entry is treated the same as having no selection.
		if (rcloneName == null || "--".equals(rcloneName)) {
			return null;
		}
		String rcloneLocation = pathField.getText();
		if (rcloneName.endsWith(":")) {
			rcloneName = StringUtils.stringBeforeLast(rcloneName, ":");
		}
		remotePath = "rclone://" + rcloneName + "/" + rcloneLocation;
		return VfsFileManager.resolveLocation(remotePath, model);
	}

	/**
	 * Open the configuration of Rclone to be able to add remotes
	 * @return false to cancel the dialog
	 */
	public boolean openRcloneConfig() {
		// Closes this dialog first so the shell window can come to the front.
		WindowUtils.closeWindow(this);
		ExecuteCommandAction executeAction = new ExecuteCommandAction(model);
		ViewFrame shellFrame = executeAction.openShell("rclone config", findRcloneExecutable().getAbsolutePath());
		shellFrame.toFront();
		return false; // Do not create the remote here but in the shell
	}

	/**
	 * Find the Rclone file from the saved location or in the PATH
	 * @return the Rclone location
	 */
	private File findRcloneExecutable() {
		String rcloneLocation = model.getParam("RclonePath");
		// Falls back to searching the PATH when the saved RclonePath is blank, starts with
		// "rclone" in any letter case, or does not exist on disk.
		if (!StringUtils.isNotBlank(rcloneLocation) || (rcloneLocation.toLowerCase().startsWith("rclone") || !new File(rcloneLocation).exists())) { // Allow use of default
			// The folder of the executable found, as for a saved path below.
			File rcloneExecutable = IOUtils.findInPath(RclonePanel.executableName);
			return rcloneExecutable == null ? null : rcloneExecutable.getParentFile();
		}
		// The saved value points at the executable, so its parent folder is returned, matching
		// what the PATH branch returns.
		return new File(rcloneLocation).getParentFile();
	}

}
