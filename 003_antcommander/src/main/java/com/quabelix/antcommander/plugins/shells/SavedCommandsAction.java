/*
 * Opens a panel of saved commands kept in the CommandsSaved parameter as one string joined with
 * '§'. A filter field narrows the list, and list edits are written back to that parameter. Running
 * an entry goes through runCommand, which substitutes <clipboard> and $variables (asking for
 * values in a dialog). The result is then sent to the action's panel if it is a JBTerminalPanel or
 * ShellPanel; otherwise a new command-line panel is opened. The list's HitEnter client property,
 * toggled through SavedCommandsHitEnterAction, decides whether the text is executed or only typed
 * in. For a JBTerminalPanel, shell history can be merged in by scraping the terminal buffer.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.actions.ActionFunction;
import com.quabelix.actions.DefaultAction;
import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.ViewFrame;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.store.TopList;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedList;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.SystemUtils;

public final class SavedCommandsAction extends DefaultAction {

	public SavedCommandsAction(Model model) {
		super(model, "CommandsFrame");
	}

	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		var self = this;
		var commandsList = new AdvancedList<String>();
		commandsList.setOnExecute(v -> runCommand(commandsList, v));
		// Editor callback: the current text s is placed in the TextField.<id>.Value parameter
		// before the input dialog and cleared after it; blank input gives null.
		commandsList.enableEditing((newItem, s) -> {
			var id = Boolean.TRUE.equals(newItem) ? "NewCommand" : "EditCommand";
			self.getModel().setParam("TextField." + id + ".Value", s);
			String text = DialogUtils.showInputDialog(self.getModel(),
					ActionUtils.getActionPanel(self), id, null, new Action[0]);
			self.getModel().setParam("TextField." + id + ".Value", null);
			if (StringUtils.isBlank(text)) {
				return null;
			}
			return text;
		}, v -> {
			var list = new ArrayList<String>();
			v.getListModel().iterator().forEachRemaining(list::add);
			self.getModel().setParam("CommandsSaved", StringUtils.join(list, '§'));
		});
		// An empty filter makes findSavedCommands return every saved command.
		commandsList.getListModel().addAll(findSavedCommands(""));
		commandsList.setToolTipText(getModel().getRscString("CommandsSaved.Tooltip.text"));
		var managementPanel = ComponentFactory.createManagementButtons(commandsList);

		var commandsField = new AdvancedTextField(getModel(), "CommandsSaved");
		// Each text change reloads the list with the entries that contain the typed text, ignoring
		// diacritics.
		TextComponentUtils.link(commandsField, t -> {
			List<String> commands = findSavedCommands(t);
			commandsList.getListModel().loadElements(commands);
		});
		// Enter in the filter field runs the first entry currently shown, and does nothing when
		// the list is empty.
		commandsField.addActionListener(e -> {
			if (!commandsList.getValues().isEmpty()) {
				runCommand(commandsList, commandsList.getValues().get(0));
			}
		});
		// Returns false unless the panel is a JBTerminalPanel. Otherwise history lines that are
		// not already saved are appended after the saved commands, and the merged list is both
		// stored and shown.
		ActionFunction readHistoryFct = () -> {
			if (!(ActionUtils.getActionPanel(self) instanceof JBTerminalPanel)) {
				return false;
			}
			var history = readTerminalHistory();
			var commands = findSavedCommands("");
			history.removeAll(commands);
			commands.addAll(history.topItems());
			self.getModel().setParam("CommandsSaved", StringUtils.join(commands, '§'));
			commandsList.getListModel().loadElements(commands);
			return true;
		};
		var commandsFromHistory = new QuickAction(getModel(), "CommandsFromHistory", readHistoryFct);
		var hitEnter = new SavedCommandsHitEnterAction(this, getModel(), "CommandsHitEnter", e2 -> {}, commandsList);
		var readHistoryButton = new JButton(commandsFromHistory);
		// The history button only works for a JBTerminalPanel, matching the check inside
		// readHistoryFct.
		readHistoryButton.setEnabled(ActionUtils.getActionPanel(self) instanceof JBTerminalPanel);
		var hitEnterButton = new JToggleButton(hitEnter);
		// The toggle starts selected and the property starts true; both are set here so they agree
		// before the first click.
		hitEnterButton.setSelected(true);
		commandsList.putClientProperty("HitEnter", true);
		var actionPanel = new JPanel(new GridLayout(1, 2));
		actionPanel.add(readHistoryButton);
		actionPanel.add(hitEnterButton);

		var internalFrame = new JPanel(new MigLayout());
		internalFrame.setName("CommandsSaved");
		internalFrame.putClientProperty("Window.Title", getModel().getRscString(internalFrame, "Window.Title"));
		internalFrame.putClientProperty("Window.Transparency", 80);
		JScrollPane scrollPane = new JScrollPane(commandsList);
		scrollPane.setOpaque(false);
		internalFrame.add(scrollPane, "grow, push");
		internalFrame.add(commandsField, "dock north");
		internalFrame.add(managementPanel, "dock south");
		internalFrame.add(actionPanel, "dock south");
		// Shown over the root pane of the frame that holds this action.
		UIUtils.showInternalFrame(internalFrame, ActionUtils.findFrame(self).getRootPane());
		return true;
	}

	@SuppressWarnings("unchecked")
	private void runCommand(AdvancedList<String> commandsList, String command) {
		boolean executeCommand = Boolean.TRUE.equals(commandsList.getClientProperty("HitEnter"));
		if (command.contains("<clipboard>")) {
			command = command.replace("<clipboard>", TransferableUtils.getStringClipboardContent());
		}
		// A $ followed by word characters is a variable; "ssh $user@$host" yields user and host.
		Pattern pattern = Pattern.compile("\\$([\\w]+)");
		Matcher matcher = pattern.matcher(command);
		if (matcher.find()) {
			var variables = new HashMap<String, JTextComponent>();
			var variablePanel = new JPanel(new MigLayout());
			variablePanel.setName("CommandVariables");
			do {
				var variable = matcher.group(1);
				// Underscores show as spaces in the label, so $db_user is labelled "db user".
				variablePanel.add(new JLabel(variable.replace('_', ' ')));
				// password variables get a field without history
				if (variable.toLowerCase().endsWith("password")) {
					var textField = new JPasswordField(20);
					variablePanel.add(textField, "wrap");
					variables.put(variable, textField);
				} else {
					// Each variable keeps its own field key CommandVariable<name>, which reuses
					// the value last entered for that name.
					var textField = new AdvancedTextField(getModel(),
							"CommandVariable" + variable);
					textField.setUseLastValue(true);
					textField.enableBookmarkAndHistory();
					textField.selectAll();
					variablePanel.add(textField, "wrap");
					variables.put(variable, textField);
				}
			} while (matcher.find());
			// If the dialog is not confirmed, nothing is run.
			if (!WindowUtils.showDialog(getModel(), variablePanel)) {
				return;
			}
			// Longer names are replaced first. With $user and $username, replacing $user first
			// would turn "$username" into "<user value>name".
			for (Map.Entry<String, JTextComponent> entry : variables.entrySet().stream()
					.sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()))
					.collect(Collectors.toList())) {
				command = command.replace("$" + entry.getKey(), entry.getValue().getText());
			}
		}
		// Only the two console panel types accept text directly; any other panel gets a new
		// command line.
		var panel = ActionUtils.getActionPanel(this);
		if (panel instanceof JBTerminalPanel || panel instanceof ShellPanel) {
			sendToTerminal(panel, command, executeCommand);
		} else {
			openTerminal(panel, command, executeCommand);
		}
	}

	/**
	 * The caller must pass a ShellPanel or a JBTerminalPanel: any other panel fails the cast
	 * below.
	 */
	private static void sendToTerminal(ViewPanel panel, String command, boolean executeCommand) {
		if (panel instanceof ShellPanel shellPanel) {
			// The free command line runs the command with its interpreter
			if (executeCommand) {
				shellPanel.getInterpreter().execute(command);
			} else {
				shellPanel.appendText(command);
			}
			return;
		}
		JBTerminalPanel terminalPanel = (JBTerminalPanel) panel;
		if (executeCommand) {
			terminalPanel.execute(command);
		} else {
			terminalPanel.appendText(command);
		}
	}

	/**
	 * Creates the command line for the edition at the selected file and shows it in its own
	 * ViewFrame. The command is sent once the LocationName client property that
	 * ShellPanel.setNewLocation sets matches the name of this panel's location, with 1500L given
	 * to waitFor as its limit. Returns null if creation fails.
	 */
	private ViewPanel openTerminal(ViewPanel panel, String command, boolean executeCommand) {
		var panelManager = ActionUtils.getPanelManager(getModel());
		try {
			// The edition's command line: CommandLinePro, in the free edition CommandLine.
			ViewPanel terminalPanel = panelManager.createPanel((getModel().getApp().isPro() ? "CommandLinePro" : "CommandLine")
					+ " Location=" + ActionUtils.getSelectedFile(getModel()));
			ViewFrame viewFrame = new ViewFrame(terminalPanel);
			viewFrame.setVisible(true);
			AsyncUIUtils.waitFor(
					() -> panel.getModel().getLocation().getName().equals(terminalPanel.getClientProperty("LocationName")),
					() -> sendToTerminal(terminalPanel, command, executeCommand), 1500L);
			return terminalPanel;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splits the saved string on '§'. Matching is by substring after removing diacritics from both
	 * sides, so "cafe" matches "echo café".
	 */
	private List findSavedCommands(String startWith) {
		var commands = getModel().getParam("CommandsSaved");
		List<String> commandList = StringUtils.toList(commands, "§", false);
		if (startWith.isEmpty()) {
			return commandList;
		}
		var keyWithoutDiacritics = StringUtils.removeDiacritics(startWith);
		return commandList.stream().filter(s -> StringUtils.removeDiacritics(s).contains(keyWithoutDiacritics))
				.collect(Collectors.toList());
	}

	/**
	 * Read the terminal history by running the shell history command and parsing its output from the terminal buffer.
	 *
	 * @return the history list
	 */
	private TopList<String> readTerminalHistory() {
		// A TopList sized 15 receives the history lines.
		var topHistory = new TopList<String>(15);

		var panel = (JBTerminalPanel) ActionUtils.getActionPanel(this);
		var buffer = panel.getTerminal().getTerminalTextBuffer();

		// read from command line history
		String historyCommand = "history -w /dev/stdout";
		// On Windows the command depends on the panel name; any other name keeps the bash-style
		// default.
		if (SystemUtils.IS_OS_WINDOWS) {
			var panelName = panel.getModel().getName();
			if (panelName.equals("CommandLinePro")) {
				historyCommand = "doskey /history";
			} else if (panelName.equals("Powershell")) {
				historyCommand = "Get-Content (Get-PSReadlineOption).HistorySavePath";
			} else if (panelName.equals("Cygwin") || panelName.equals("Wsl") || panelName.equals("Gitbash")) {
				historyCommand = "history | cut -c 8-";
			}
		}
		// The output is read from the screen buffer after a fixed 1500 ms sleep, so output that is
		// still arriving by then is not collected.
		panel.execute(historyCommand);
		try {
			Thread.sleep(1500);
		} catch (Exception e) {
		}
		// Scanning starts two lines above the bottom of the screen. It goes up through negative
		// indexes, which reach into the scrollback, down to -getHistoryLinesCount().
		int j = buffer.getScreenLinesCount() - 2;
		// read backwards until the line with the history command
		boolean found = false;
		while (!found && j >= -buffer.getHistoryLinesCount()) {
			var screenLine = buffer.getLine(j);
			var lineStr = screenLine.getText().trim();
			// The stop line is the echoed command behind a prompt: it ends with the command but is
			// not only the command. Non-blank lines above it are collected bottom-up.
			found = lineStr.endsWith(historyCommand) && !lineStr.equals(historyCommand);
			if (!found && StringUtils.isNotBlank(lineStr)) {
				topHistory.add(lineStr);
			}
			j--;
		}
		return topHistory;
	}
}
