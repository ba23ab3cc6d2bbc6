// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.appletrunner;

import com.quabelix.model.Model;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Host of an applet (an embedded tool) for a file. The maker's applets are not part of this
 * build, so the stand-in host shows which file an applet was asked for and that none can run.
 */
public class AppletPanel extends JPanel {
	private final Model model;
	private final IDEInterface ide;
	private final JLabel status = new JLabel("", SwingConstants.CENTER);

	public AppletPanel(Model model, IDEInterface ide) {
		super(new BorderLayout());
		this.model = model;
		this.ide = ide;
		add(status, BorderLayout.CENTER);
	}

	/** Starts the applet for {@code location} ("" for none). */
	public void startApplet(String location) {
		if (location == null || location.isEmpty()) {
			status.setText("");
			return;
		}
		String text = model.getRscString("AppletRunner.NoApplet.text");
		status.setText((text.isEmpty() ? "No applet can run" : text) + ": " + location);
		ide.log("No applet available for " + location);
	}

	/** Stops the running applet, if any, without failing. */
	public void closeAppletSafe() {
		status.setText("");
	}
}
