// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.text.JTextComponent;

/** Platform constants and small component helpers. */
public final class UIUtils {
	private static final String OS = System.getProperty("os.name").toLowerCase();
	public static final boolean IS_WINDOWS = OS.startsWith("windows");
	public static final boolean IS_MAC_OS = OS.startsWith("mac");
	public static final boolean IS_LINUX = OS.startsWith("linux");
	/** True in the CheerpJ browser JVM. */
	public static final boolean IS_CHEERPJ = System.getProperty("java.vendor", "").contains("Leaning Technologies");
	/** The menu shortcut modifier: Cmd on macOS, Ctrl elsewhere. */
	public static final int CTRL = IS_MAC_OS ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

	private UIUtils() {
	}

	/** The text of a label, button or text component; null for other components. */
	public static String getText(Component c) {
		if (c instanceof JLabel) {
			return ((JLabel) c).getText();
		} else if (c instanceof AbstractButton) {
			return ((AbstractButton) c).getText();
		} else if (c instanceof JTextComponent) {
			return ((JTextComponent) c).getText();
		}
		return null;
	}

	public static void setText(Component c, String text) {
		if (c instanceof JLabel) {
			((JLabel) c).setText(text);
		} else if (c instanceof AbstractButton) {
			((AbstractButton) c).setText(text);
		} else if (c instanceof JTextComponent) {
			((JTextComponent) c).setText(text);
		}
	}

	/** The nearest ancestor of {@code c} of the class {@code type}, or null. */
	public static Component getParent(Component c, Class<?> type) {
		return SwingUtilities.getAncestorOfClass(type, c);
	}

	/** Shows the component's tool tip as soon as the mouse is over it. */
	public static void immediateToolTip(JComponent c) {
		c.addMouseListener(new MouseAdapter() {
			private int delay = ToolTipManager.sharedInstance().getInitialDelay();

			@Override
			public void mouseEntered(MouseEvent e) {
				delay = ToolTipManager.sharedInstance().getInitialDelay();
				ToolTipManager.sharedInstance().setInitialDelay(0);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				ToolTipManager.sharedInstance().setInitialDelay(delay);
			}
		});
	}

	public static void setRaisedLoweredBorder(JComponent c) {
		c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createLoweredBevelBorder()));
	}

	/**
	 * Shows the panel in a closable internal frame over the window of {@code root}, titled by its
	 * "Window.Title" property and painted with the opacity percentage of its "Window.Transparency".
	 */
	public static void showInternalFrame(JComponent panel, JRootPane root) {
		Object title = panel.getClientProperty("Window.Title");
		Object transparency = panel.getClientProperty("Window.Transparency");
		float opacity = transparency instanceof Integer ? Math.max(10, Math.min(100, (Integer) transparency)) / 100f : 1f;
		JInternalFrame frame = new JInternalFrame(title == null ? "" : title.toString(), true, true, true, false) {
			@Override
			public void paint(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
				super.paint(g2);
				g2.dispose();
			}
		};
		frame.setContentPane(panel);
		frame.pack();
		JLayeredPane layers = root.getLayeredPane();
		frame.setLocation(Math.max(0, (layers.getWidth() - frame.getWidth()) / 2), Math.max(0, (layers.getHeight() - frame.getHeight()) / 2));
		layers.add(frame, JLayeredPane.PALETTE_LAYER);
		frame.setVisible(true);
		try {
			frame.setSelected(true);
		} catch (java.beans.PropertyVetoException e) {
			// stays unselected
		}
	}
}
