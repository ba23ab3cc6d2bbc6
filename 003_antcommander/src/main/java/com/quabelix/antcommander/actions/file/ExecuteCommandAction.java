/*
 * Shows a non-modal dialog for typing a shell command, picking a shell and a working directory. It
 * then opens a new shell panel in its own frame and sends the command once that panel has reached
 * the directory. perform builds the dialog and handles acceptance in a property listener;
 * runInPanel creates the panel and sends the command later; openShell takes the same path without
 * the dialog. The directoryField field is shared by perform and updateEnabled, so the directory
 * text follows the active panel's location until the dialog's command is accepted.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.browse.PathCompletionAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewFrame;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.shells.ShellInterpreter;
import com.quabelix.antcommander.plugins.shells.ShellPanel;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.CollectionUtils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * Execute command in a console
 */
public final class ExecuteCommandAction extends FileAction {

	/**
	 * Set each time the dialog is built and cleared once that dialog's command is accepted. While it is
	 * non-null, updateEnabled rewrites its text.
	 */
	private AdvancedTextField directoryField;

	/**
	 * Constructor
	 */
	public ExecuteCommandAction(Model model) {
		super(model, "ExecuteCommand", ActionTarget.LOCAL_FILE);
	}

	@Override
	protected boolean perform(ActionEvent ae) throws Exception {
		PanelLayout.forModel(getModel());
		JPanel panel = new JPanel(new MigLayout());
		panel.setName("ExecuteCommand");
		JLabel commandLabel = new JLabel(getModel().getRscString(panel, "Command"));
		AdvancedTextField commandField = new AdvancedTextField(getModel(), "ExecuteCommand");
		AdvancedTextField dirField = new AdvancedTextField(getModel(), "ExecuteCommandDir");
		TextComponentUtils.acceptOnEnter(commandField, panel);
		// Ctrl+Shift+V inserts the active panel's selected files at the caret as paths built by
		// buildCommandPath, joined by single spaces; with no selection it returns false and
		// inserts nothing.
		QuickAction pasteAction = new QuickAction("PasteSelection", () -> {
			FileObject[] files = ActionUtils.getSelectedFiles(getModel());
			if (files.length == 0) {
				return false;
			}
			String sel = Stream.of(files).map(file -> buildCommandPath(file, dirField)).collect(Collectors.joining(" "));
			commandField.replaceSelection(sel);
			return true;
		});
		pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtils.CTRL | InputEvent.SHIFT_DOWN_MASK));
		EventUtils.addShortcut(commandField, pasteAction);
		PathCompletionAction completionAction = new PathCompletionAction(getModel(), commandField, file -> true);
		// Ctrl+Space runs path completion, registered in both the input map and the action map
		// under the action's Action.DEFAULT value as key; the filter file -> true accepts every
		// file.
		commandField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK), completionAction.getValue(Action.DEFAULT));
		commandField.getActionMap().put(completionAction.getValue(Action.DEFAULT), completionAction);
		// The edition's command line (CommandLinePro, in the free edition CommandLine) is always
		// first and is also the default when no shell has been saved; any Windows shells that are
		// found follow it.
		List<String> shells = CollectionUtils.toList(commandLine());
		shells.addAll(PanelLayout.findWindowsShells());
		JComboBox<String> shellCombo = ParamComponentFactory.getComboBox(getModel(), "ExecuteCommandShell", shells.toArray(new String[shells.size()]));
		JLabel directoryLabel = new JLabel(getModel().getRscString(panel, "InDirectory"));
		// Opening the dialog again replaces this reference, so only the newest dialog's field
		// receives updateEnabled's refreshes.
		directoryField = dirField;
		directoryField.setText(currentDirectory());
		// Completion starts from the same directory the field is prefilled with; the link below
		// passes later field values to it.
		completionAction.setCurrentDirectory(currentDirectory());
		TextComponentUtils.link(directoryField, path -> completionAction.setCurrentDirectory(path));
		JButton dirButton = JFileChooserUtils.selectFileButton(getModel(), directoryField, new String[0], "");

		panel.add(commandLabel, "span, wrap");
		panel.add(commandField, "span, growx, pushx, wrap");
		panel.add(shellCombo, "split 4");
		panel.add(directoryLabel);
		panel.add(directoryField, "growx, pushx");
		panel.add(dirButton, "wrap");
		// As the dialog is non-modal, the command runs from the Window.Accepted listener below,
		// and the result of showDialog is not used.
		panel.putClientProperty("Window.Modal", false);
		WindowUtils.showDialog(this, panel);
		panel.addPropertyChangeListener("Window.Accepted", event -> {
			if ((Boolean) event.getNewValue()) {
				// The shell comes from the saved parameter, not from the combo box, falling back
				// to the edition's command line; the panel name has the form "<shell>
				// Location=<dir>", e.g. "CommandLine Location=/home/user".
				String shell = getModel().getParamOrDefault("ExecuteCommandShell", commandLine());
				String command = commandField.getText();
				String dirPath = dirField.getText();
				runInPanel(shell + " Location=" + dirPath, dirPath, command);
				// Cleared only if no later dialog has taken the field, so accepting an older
				// dialog does not stop updates for a newer one.
				if (directoryField == dirField) {
					directoryField = null;
				}
			}
		});
		return true;
	}

	@Override
	public boolean archiveEntry(FileObject file, FileQueue fileQueue) throws IOException {
		// Returns false for every queued entry; commands are run through runInPanel.
		return false;
	}

	/**
	 * Uses the last shell saved in the dialog, or the edition's command line if none was saved.
	 */
	public final ViewFrame openShell(String command, String dirPath) {
		String shell = getModel().getParamOrDefault("ExecuteCommandShell", commandLine());
		return runInPanel(shell + " Location=" + dirPath, dirPath, command);
	}

	/**
	 * Returns the visible frame at once, before the command has been sent, or null after logging
	 * when the panel cannot be created.
	 */
	private ViewFrame runInPanel(String panelName, String dirPath, String command) {
		try {
			PanelLayout layout = PanelLayout.forModel(getModel());
			ViewPanel panel = layout.createPanel(panelName);
			ViewFrame frame = new ViewFrame(panel);
			frame.setVisible(true);
			// The command is sent only once the new panel reports a location whose display name
			// equals dirPath exactly. The wait is limited to 20000 ms. A command line panel runs it
			// with its interpreter, any other panel must implement ShellInterpreter.
			AsyncUIUtils.waitFor(() -> {
				FileObject location = panel.getModel().getLocation();
				if (location == null) {
					return false;
				}
				return FileObjectNames.getDisplayName(location).equals(dirPath);
			}, () -> (panel instanceof ShellPanel ? ((ShellPanel) panel).getInterpreter() : (ShellInterpreter) panel).execute(command), 20000L);
			return frame;
		} catch (PanelCreationException e) {
			LogManager.logError(e);
			return null;
		}
	}

	@Override
	protected boolean updateEnabled(ViewPanel panel) {
		// Enablement is left to the superclass; this only adds the directory refresh, which is
		// skipped while the panel has no location.
		boolean ok = super.updateEnabled(panel);
		// keep the directory field in sync with the current location while the dialog is open
		if (directoryField != null && panel.getModel().getLocation() != null) {
			directoryField.setText(currentDirectory());
		}
		return ok;
	}

	private String buildCommandPath(FileObject file, AdvancedTextField dirField) {
		try {
			// Paths are made relative to the location typed in the directory field, not to the
			// panel's location.
			String relativePath = FileObjectNames.getRelativePath(file, VfsFileManager.resolveLocation(dirField.getText(), getModel()));
			String shell = getModel().getParamOrDefault("ExecuteCommandShell", commandLine());
			// On Windows with Powershell or CommandLinePro, separators are turned around, so
			// "a/b.txt" becomes "a\b.txt".
			if (UIUtils.IS_WINDOWS && (shell.equals("Powershell") || shell.equals("CommandLinePro"))) {
				relativePath = relativePath.replace('/', '\\');
			}
			return relativePath;
		} catch (IOException e) {
			// When the directory text cannot be resolved, only the file's base name is inserted.
			return file.getName().getBaseName();
		}
	}

	private String commandLine() {
		// This key is the first combo entry and the fallback value of the ExecuteCommandShell
		// parameter.
		return getModel().getApp().isPro() ? "CommandLinePro" : "CommandLine";
	}

	private String currentDirectory() {
		// Used to prefill the directory field and to refresh it in updateEnabled.
		return FileObjectNames.getDisplayName(getTargetFile());
	}

}
