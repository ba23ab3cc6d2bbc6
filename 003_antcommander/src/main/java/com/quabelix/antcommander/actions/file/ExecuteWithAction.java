/*
 * Runs a user-chosen executable on the selected files, either as one process given all files or as
 * one process per file. perform shows a dialog for the executable, its arguments and an
 * "individually" option, then checks that the executable exists and is executable. It then either
 * starts one process directly or queues a request whose Executable and Arguments properties
 * archiveEntry reads back for each file. startProcess builds the command line and starts the
 * process without waiting for it.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.store.PropertyParser;
import com.quabelix.io.IOUtils;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jiconfont.icons.font_awesome.FontAwesome5;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * Execute a command for selected files
 */
public final class ExecuteWithAction extends FileAction {

	/**
	 * Constructor
	 */
	public ExecuteWithAction(Model model) {
		super(model, "ExecuteWith", ActionTarget.SELECTION);
		putValue("ChooseButton", getText("Button"));
	}

	@Override
	protected boolean perform(ActionEvent ae) throws Exception {
		ViewPanel panel = ActionUtils.getActionPanel(this);
		LocationModel model = panel.getModel();
		FileObject[] files = model.getSelectedFiles();
		// Fixed before the dialog opens, so the "individually" option is disabled when zero or one
		// file is selected.
		final boolean manyFiles = files.length > 1;
		JPanel innerPanel = new JPanel(new MigLayout());
		innerPanel.setName("ExecuteWith");
		JLabel commandLabel = new JLabel(getModel().getRscString(innerPanel, "Executable"));
		AdvancedTextField commandField = new AdvancedTextField(getModel(), "ExecuteWithExecutable");
		JButton commandButton = IconFontSwing.buildButton(FontAwesome5.FOLDER_OPEN);
		commandButton.addActionListener(e -> {
			JFileChooser fileChooser = JFileChooserUtils.showFileChooser(getModel(), true, false, null, "Executable", IOUtils.getHome());
			if (fileChooser != null) {
				File file = fileChooser.getSelectedFile();
				// A non-executable pick only shows an error and leaves the field unchanged; a
				// typed path is checked again after the dialog.
				if (Files.isExecutable(file.toPath())) {
					commandField.setText(file.getAbsolutePath());
				} else {
					JOptionPane.showMessageDialog(innerPanel, "File is not executable", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		JLabel argumentsLabel = new JLabel(getModel().getRscString(innerPanel, "Arguments"));
		AdvancedTextField argumentsField = new AdvancedTextField(getModel(), "ExecuteWithArguments");
		AbstractButton individuallyYesNoButton = ParamComponentFactory.getYesNoComponent(getModel(), "ExecuteWithIndividually");
		if (!manyFiles) {
			individuallyYesNoButton.setEnabled(false); // not useful for single file
		}

		innerPanel.add(commandLabel);
		innerPanel.add(commandField, "split 2, growx, pushx");
		innerPanel.add(commandButton, "wrap");
		innerPanel.add(argumentsLabel);
		innerPanel.add(argumentsField, "growx, pushx, wrap");
		innerPanel.add(individuallyYesNoButton, "span 2, wrap");
		boolean ok = WindowUtils.showDialog(this, innerPanel);
		// Cancelling, or leaving the executable empty or blank, ends the action with false and
		// starts nothing.
		if (!ok || StringUtils.isBlank(commandField.getText())) {
			return false;
		}
		File commandFile = new File(commandField.getText());
		if (!commandFile.exists() || !Files.isExecutable(commandFile.toPath())) {
			JOptionPane.showMessageDialog(ActionUtils.getActionPanel(this), "File does not exist or is not executable", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		File executable = commandFile;
		String arguments = argumentsField.getText();
		// The choice is read from the saved parameter, not from the button, so a single file still
		// follows the saved value.
		boolean individually = getModel().getBoolParam("ExecuteWithIndividually");
		FileQueue request = createRequest();
		String[] argsArray = PropertyParser.tokenize(arguments);
		// Both branches set these properties, but only the queued path reads them, in
		// archiveEntry.
		request.setProperty("Executable", executable);
		request.setProperty("Arguments", argsArray);
		boolean exec;
		if (individually) {
			exec = execute(request);
		} else {
			// Without "individually", all files follow the arguments in one command, e.g.
			// "/usr/bin/diff -u a.txt b.txt".
			exec = startProcess(executable, argsArray, files);
		}
		return exec;
	}

	@Override
	public boolean archiveEntry(FileObject f, FileQueue fileQueue) throws IOException {
		File executable = (File) fileQueue.getProperty("Executable");
		String[] args = (String[]) fileQueue.getProperty("Arguments");
		return startProcess(executable, args, f);
	}

	/**
	 * Command order is the executable path, then the arguments, then each file's display name. The
	 * working directory is the executable's parent, and the process inherits this JVM's standard
	 * streams. True is returned without waiting for the process or reading its exit code; a start
	 * failure surfaces as IOException.
	 */
	private static boolean startProcess(File executable, String[] arguments, FileObject... files) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(executable.getAbsolutePath());
		command.addAll(Arrays.asList(arguments));
		for (FileObject file : files) {
			command.add(FileObjectNames.getDisplayName(file));
		}
		ProcessBuilder procBuilder = new ProcessBuilder(command);
		procBuilder.directory(executable.getParentFile());
		procBuilder.inheritIO();
		procBuilder.start();
		return true;
	}

}
