// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Shows panels in dialogs, driven by client properties of the panel: "Window.Title" (else the
 * resource {@code <panel name>.Window.Title}), "Window.Modal" (false: the call returns at once) and
 * "Window.OKCancelButtons" (false: no OK and Cancel buttons). Accepting the dialog sets the panel's
 * "Window.Accepted" property to true, which fires a property change on the panel.
 */
public final class WindowUtils {

	private WindowUtils() {
	}

	/** Shows {@code panel} in a dialog; returns true when a modal dialog was accepted with OK. */
	public static boolean showDialog(Model model, JComponent panel) {
		String title = panel.getClientProperty("Window.Title") instanceof String
				? (String) panel.getClientProperty("Window.Title")
				: model.getRscString(panel.getName() + ".Window.Title");
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logInfo("No display to show the dialog " + title);
			return false;
		}
		boolean modal = !Boolean.FALSE.equals(panel.getClientProperty("Window.Modal"));
		if (Boolean.TRUE.equals(panel.getClientProperty("Window.Accepted"))) {
			panel.putClientProperty("Window.Accepted", Boolean.FALSE);
		}
		JDialog dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), title,
				modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.add(panel, BorderLayout.CENTER);
		if (!Boolean.FALSE.equals(panel.getClientProperty("Window.OKCancelButtons"))) {
			JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
			JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
			ok.addActionListener(e -> {
				panel.putClientProperty("Window.Accepted", Boolean.TRUE);
				dialog.dispose();
			});
			cancel.addActionListener(e -> dialog.dispose());
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
			buttons.add(ok);
			buttons.add(cancel);
			dialog.add(buttons, BorderLayout.SOUTH);
			dialog.getRootPane().setDefaultButton(ok);
		}
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				dialog.remove(panel);
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
		return modal && Boolean.TRUE.equals(panel.getClientProperty("Window.Accepted"));
	}
}
