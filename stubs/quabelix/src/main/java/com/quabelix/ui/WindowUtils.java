// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import com.quabelix.actions.DefaultAction;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shows panels in dialogs, driven by client properties of the panel:
 * <ul>
 * <li>"Window.Title" (else the resource {@code <panel name>.Window.Title}), "Window.Icon" (Image),
 * "Window.Undecorated";</li>
 * <li>"Window.Modal" (false: showDialog returns false at once, acceptance comes as a
 * "Window.Accepted" change);</li>
 * <li>"Window.OKCancelButtons" (false: no OK and Cancel buttons), "Window.OKButtonText",
 * "Window.ExtraActions" (List of Actions shown as buttons before OK);</li>
 * <li>"Window.FormErrors" (List of texts shown above the buttons; OK is disabled while there are
 * any), re-read when the panel fires "Window.ValidForm";</li>
 * <li>"Window.Pack" (true: fitted to the content even when a size was remembered),
 * "Window.RelativeComponent" (placed below it), "Window.RememberPopupsPositionAndSize" (when
 * true, a named panel's window bounds are kept in the parameter {@code Window.<name>.Bounds}),
 * "Window.DefaultFocus" (component focused on opening).</li>
 * </ul>
 * Accepting sets the panel's "Window.Accepted" to true, which fires a property change on the
 * panel. Without a display nothing is shown and the dialog counts as cancelled.
 */
public final class WindowUtils {
	private static long lastWindowClosed;

	private WindowUtils() {
	}

	/** Shows the panel in a dialog of the calling action's window; see showDialog(Model, JComponent). */
	public static boolean showDialog(Action action, JComponent panel) {
		Model model = action instanceof DefaultAction ? ((DefaultAction) action).getModel() : Model.FIRST_MODEL;
		Component source = action instanceof DefaultAction && ((DefaultAction) action).getActionEvent() != null
				&& ((DefaultAction) action).getActionEvent().getSource() instanceof Component
				? (Component) ((DefaultAction) action).getActionEvent().getSource() : null;
		Window owner = source == null ? null : SwingUtilities.getWindowAncestor(source);
		// A panel with neither name nor title is titled by the action (its text without "...")
		if (panel.getName() == null && panel.getClientProperty("Window.Title") == null && action != null
				&& action.getValue(Action.NAME) instanceof String) {
			panel.putClientProperty("Window.Title", ((String) action.getValue(Action.NAME)).replaceAll("\\.\\.\\.$", ""));
		}
		return show(model, panel, owner);
	}

	/** Shows {@code panel} in a dialog; returns true when a modal dialog was accepted. */
	public static boolean showDialog(Model model, JComponent panel) {
		return show(model, panel, null);
	}

	/** Shows the panel in a dialog owned by {@code owner} (the active window when null). */
	static boolean show(Model model, JComponent panel, Window owner) {
		String title = title(model, panel);
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logInfo("No display to show the dialog " + title);
			return false;
		}
		boolean modal = !Boolean.FALSE.equals(panel.getClientProperty("Window.Modal"));
		if (Boolean.TRUE.equals(panel.getClientProperty("Window.Accepted"))) {
			panel.putClientProperty("Window.Accepted", Boolean.FALSE);
		}
		if (owner == null) {
			owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		}
		if (owner == null && model != null && model.getApp() != null) {
			owner = model.getApp().getMainFrame();
		}
		JDialog dialog = new JDialog(owner, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		dialog.getRootPane().putClientProperty("Window.Panel", panel);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setUndecorated(Boolean.TRUE.equals(panel.getClientProperty("Window.Undecorated")));
		if (panel.getClientProperty("Window.Icon") instanceof Image) {
			dialog.setIconImage((Image) panel.getClientProperty("Window.Icon"));
		}
		dialog.add(panel, BorderLayout.CENTER);
		dialog.add(createButtonBar(dialog, panel), BorderLayout.SOUTH);
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		String boundsKey = boundsKey(panel);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				if (panel.getClientProperty("Window.DefaultFocus") instanceof JComponent) {
					((JComponent) panel.getClientProperty("Window.DefaultFocus")).requestFocusInWindow();
				}
			}

			@Override
			public void windowClosed(WindowEvent e) {
				lastWindowClosed = System.currentTimeMillis();
				if (boundsKey != null && model != null) {
					Rectangle r = dialog.getBounds();
					root(model).setParam(boundsKey, r.x + "," + r.y + "," + r.width + "," + r.height);
				}
				dialog.remove(panel);
			}
		});
		place(model, dialog, panel, owner, boundsKey, panel.getClientProperty("Window.RelativeComponent"));
		dialog.setVisible(true);
		return modal && Boolean.TRUE.equals(panel.getClientProperty("Window.Accepted"));
	}

	private static JPanel createButtonBar(JDialog dialog, JComponent panel) {
		JPanel south = new JPanel(new BorderLayout());
		JLabel errors = new JLabel();
		errors.setForeground(Color.RED.darker());
		south.add(errors, BorderLayout.NORTH);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		if (panel.getClientProperty("Window.ExtraActions") instanceof List) {
			for (Object action : (List<?>) panel.getClientProperty("Window.ExtraActions")) {
				buttons.add(new JButton((Action) action));
			}
		}
		JButton ok = new JButton(panel.getClientProperty("Window.OKButtonText") instanceof String
				? (String) panel.getClientProperty("Window.OKButtonText") : UIManager.getString("OptionPane.okButtonText"));
		if (!Boolean.FALSE.equals(panel.getClientProperty("Window.OKCancelButtons"))) {
			JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
			ok.addActionListener(e -> {
				panel.putClientProperty("Window.Accepted", Boolean.TRUE);
				dialog.dispose();
			});
			cancel.addActionListener(e -> dialog.dispose());
			buttons.add(ok);
			buttons.add(cancel);
			dialog.getRootPane().setDefaultButton(ok);
		}
		south.add(buttons, BorderLayout.CENTER);
		Runnable check = () -> {
			Object list = panel.getClientProperty("Window.FormErrors");
			List<?> messages = list instanceof List ? (List<?>) list : List.of();
			errors.setText(messages.isEmpty() ? "" : "<html>" + String.join("<br>", messages.stream().map(String::valueOf).toList()) + "</html>");
			errors.setVisible(!messages.isEmpty());
			ok.setEnabled(messages.isEmpty());
		};
		check.run();
		PropertyChangeListener listener = evt -> check.run();
		panel.addPropertyChangeListener("Window.ValidForm", listener);
		panel.addPropertyChangeListener("Window.FormErrors", listener);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				panel.removePropertyChangeListener("Window.ValidForm", listener);
				panel.removePropertyChangeListener("Window.FormErrors", listener);
			}
		});
		return south;
	}

	private static String title(Model model, JComponent panel) {
		if (panel.getClientProperty("Window.Title") instanceof String) {
			return (String) panel.getClientProperty("Window.Title");
		}
		return model == null ? "" : model.getRscString(panel.getName() + ".Window.Title");
	}

	private static String boundsKey(JComponent panel) {
		boolean remember = Boolean.TRUE.equals(panel.getClientProperty("Window.RememberPopupsPositionAndSize"));
		return remember && panel.getName() != null ? "Window." + panel.getName() + ".Bounds" : null;
	}

	private static Model root(Model model) {
		Model root = model;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	/** Sizes and places the window: remembered bounds, else packed and put below the relative component or centred. */
	private static void place(Model model, Window window, JComponent panel, Component owner, String boundsKey, Object relative) {
		window.pack();
		String bounds = boundsKey == null || model == null ? "" : root(model).getParam(boundsKey);
		String[] parts = bounds.split(",");
		if (parts.length == 4 && !Boolean.TRUE.equals(panel.getClientProperty("Window.Pack"))) {
			try {
				window.setBounds(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
						Integer.parseInt(parts[3]));
				return;
			} catch (NumberFormatException e) {
				// packed below
			}
		}
		if (relative instanceof Component && ((Component) relative).isShowing()) {
			Component c = (Component) relative;
			window.setLocation(c.getLocationOnScreen().x, c.getLocationOnScreen().y + Math.min(c.getHeight(), 40));
		} else {
			window.setLocationRelativeTo(owner);
		}
	}

	/** Closes the window holding {@code c} without accepting it. */
	public static void closeWindow(Component c) {
		Window window = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		if (window != null) {
			window.dispose();
		}
	}

	/** Closes the dialog holding {@code c} as accepted. */
	public static void acceptWindow(Component c) {
		Window window = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		if (window instanceof RootPaneContainer) {
			Object panel = ((RootPaneContainer) window).getRootPane().getClientProperty("Window.Panel");
			if (panel instanceof JComponent) {
				((JComponent) panel).putClientProperty("Window.Accepted", Boolean.TRUE);
			}
		}
		if (c instanceof JComponent) {
			((JComponent) c).putClientProperty("Window.Accepted", Boolean.TRUE);
		}
		if (window != null) {
			window.dispose();
		}
	}

	/** Whether the panel's dialog was accepted. */
	public static boolean isApproved(JComponent panel) {
		return Boolean.TRUE.equals(panel.getClientProperty("Window.Accepted"));
	}

	/** The time (System.currentTimeMillis) a dialog was last closed. */
	public static long getLastWindowClosed() {
		return lastWindowClosed;
	}

	/**
	 * Gives {@code window} (an own frame holding {@code panel}) the panel's title, icon and size,
	 * placed below {@code relativeTo}.
	 */
	public static void applyWindowProperties(Model model, Window window, JComponent panel, Component relativeTo) {
		if (window instanceof JFrame) {
			((JFrame) window).setTitle(title(model, panel));
		} else if (window instanceof Dialog) {
			((Dialog) window).setTitle(title(model, panel));
		}
		if (panel.getClientProperty("Window.Icon") instanceof Image) {
			window.setIconImage((Image) panel.getClientProperty("Window.Icon"));
		}
		place(model, window, panel, relativeTo, null, relativeTo);
	}
}
