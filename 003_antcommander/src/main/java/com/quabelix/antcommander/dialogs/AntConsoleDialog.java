package com.quabelix.antcommander.dialogs;

import com.quabelix.antcommander.browse.BaseDialogPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Non-modal console showing the output of the Ant targets run by the actions. There is one
 * console for the application.
 */
public final class AntConsoleDialog extends BaseDialogPanel implements BuildListener {

	private static AntConsoleDialog instance;

	private final JTextArea textArea = new JTextArea(20, 80);

	private AntConsoleDialog(Model model) {
		super(model, "AntConsole");
		setLayout(new BorderLayout());
		textArea.setEditable(false);
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(700, 400));
		add(scrollPane, BorderLayout.CENTER);
		putClientProperty("Window.Modal", Boolean.FALSE);
		putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
	}

	public static synchronized AntConsoleDialog getInstance(Model model) {
		if (instance == null) {
			instance = new AntConsoleDialog(model);
		}
		return instance;
	}

	/** The console of the application model. */
	public static AntConsoleDialog getInstance() {
		return getInstance(Model.FIRST_MODEL);
	}

	/** True while the console is open, so that every Ant run writes to it. */
	public static synchronized boolean isOpen() {
		return instance != null && instance.isShowing();
	}

	/** Appends the text at the end of the console, from any thread. */
	public void appendText(String text) {
		SwingUtilities.invokeLater(() -> {
			textArea.append(text);
			textArea.setCaretPosition(textArea.getDocument().getLength());
		});
	}

	/** Appends the error and opens the console when it is closed. */
	public void showError(String error) {
		appendText(error + "\n");
		SwingUtilities.invokeLater(() -> {
			if (!isShowing()) {
				WindowUtils.showDialog(getModel(), this);
			}
		});
	}

	@Override
	public void buildStarted(BuildEvent event) {
	}

	@Override
	public void buildFinished(BuildEvent event) {
		appendText(event.getException() == null ? "BUILD SUCCESSFUL\n" : "BUILD FAILED: " + event.getException().getMessage() + "\n");
	}

	@Override
	public void targetStarted(BuildEvent event) {
		appendText(event.getTarget().getName() + ":\n");
	}

	@Override
	public void targetFinished(BuildEvent event) {
	}

	@Override
	public void taskStarted(BuildEvent event) {
	}

	@Override
	public void taskFinished(BuildEvent event) {
	}

	/** Messages up to the information level, prefixed by their task as Ant prints them. */
	@Override
	public void messageLogged(BuildEvent event) {
		if (event.getPriority() <= Project.MSG_INFO) {
			String prefix = event.getTask() == null ? "" : "[" + event.getTask().getTaskName() + "] ";
			appendText(prefix + event.getMessage() + "\n");
		}
	}
}
