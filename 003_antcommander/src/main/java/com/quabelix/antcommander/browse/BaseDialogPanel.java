package com.quabelix.antcommander.browse;

import com.quabelix.model.Model;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Base of the dialogs that bring their own OK and Cancel buttons. The panel stacks its rows from
 * top to bottom; an "OK" action event confirms it (onConfirm, then the window closes accepted) and
 * any other closing leaves it cancelled.
 */
public class BaseDialogPanel extends JPanel implements ActionListener {

	private final Model model;
	private boolean cancelled = true;

	/**
	 * The name keys the resources of the dialog; the title is the resource
	 * {@code <name>.Window.Title}, or the name itself when there is none.
	 */
	public BaseDialogPanel(Model model, String name) {
		this.model = model;
		setName(name);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		String title = model.getRscString(name + ".Window.Title");
		putClientProperty("Window.Title", title.isEmpty() ? name : title);
	}

	public Model getModel() {
		return model;
	}

	/** True until the dialog was confirmed with OK. */
	public final boolean isCancelled() {
		return cancelled;
	}

	/** Hook run when the dialog is confirmed, before its window closes. */
	protected void onConfirm() {
	}

	/** "OK" confirms the dialog, any other command cancels it; both close the window. */
	@Override
	public void actionPerformed(ActionEvent e) {
		cancelled = !"OK".equals(e.getActionCommand());
		if (!cancelled) {
			onConfirm();
			putClientProperty("Window.Accepted", Boolean.TRUE);
		}
		Window window = SwingUtilities.getWindowAncestor(this);
		if (window != null) {
			window.dispose();
		}
	}

	/** A label for a prompt; with {@code colon} a ':' is appended. */
	protected final JLabel createLabel(String text, boolean colon) {
		JLabel label = new JLabel(text != null && colon && !text.endsWith(":") ? text + ":" : text);
		label.setOpaque(false);
		return label;
	}

	protected final void initButton(AbstractButton button, String text, String toolTip) {
		button.setText(text);
		button.setToolTipText(toolTip);
	}

	protected final JRadioButton createRadioButton(String text, String toolTip, boolean selected) {
		JRadioButton button = new JRadioButton();
		initButton(button, text, toolTip);
		button.setActionCommand(text);
		button.setSelected(selected);
		button.setOpaque(false);
		return button;
	}

	/** Adds a row stretched to the width of the dialog. */
	protected final void addGlued(JComponent component) {
		component.setAlignmentX(LEFT_ALIGNMENT);
		add(component);
	}

	/**
	 * The OK and Cancel buttons (after the extra actions, if any). The dialog window then shows no
	 * buttons of its own.
	 */
	protected final JPanel createButtonBar(Action[] extraActions) {
		putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		bar.setOpaque(false);
		if (extraActions != null) {
			for (Action action : extraActions) {
				bar.add(new JButton(action));
			}
		}
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.setActionCommand("OK");
		ok.addActionListener(this);
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.setActionCommand("Cancel");
		cancel.addActionListener(this);
		bar.add(ok);
		bar.add(cancel);
		// Enter confirms once the dialog is shown.
		addHierarchyListener(e -> {
			if (getRootPane() != null && getRootPane().getDefaultButton() == null) {
				getRootPane().setDefaultButton(ok);
			}
		});
		return bar;
	}
}
