// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import com.quabelix.model.Model;

import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Logs to the standard error stream; the show methods also show the error in a dialog (on the
 * event thread, without waiting) when there is a display.
 */
public final class LogManager {

	private LogManager() {
	}

	public static void logError(Exception e) {
		System.err.println(LocalTime.now() + " ERROR " + e);
		e.printStackTrace();
	}

	public static void logInfo(String msg) {
		System.err.println(LocalTime.now() + " INFO " + msg);
	}

	/** Logs the error and shows its message with the stack trace below. */
	public static void showError(Exception e) {
		showError(Model.FIRST_MODEL, e);
	}

	public static void showError(Model model, Exception e) {
		logError(e);
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		JTextArea details = new JTextArea(trace.toString(), 12, 60);
		details.setEditable(false);
		show(model, new Object[] {message(e), new JScrollPane(details)});
	}

	/** Logs the error and shows only its message. */
	public static void showSimpleError(Model model, Exception e) {
		logError(e);
		show(model, message(e));
	}

	private static String message(Exception e) {
		return e.getLocalizedMessage() == null ? e.getClass().getSimpleName() : e.getLocalizedMessage();
	}

	private static void show(Model model, Object message) {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		String title = model == null ? "" : model.getRscString("Error.Window.Title");
		Runnable dialog = () -> JOptionPane.showMessageDialog(model == null || model.getApp() == null ? null
				: model.getApp().getMainFrame(), message, title, JOptionPane.ERROR_MESSAGE);
		if (SwingUtilities.isEventDispatchThread()) {
			dialog.run();
		} else {
			SwingUtilities.invokeLater(dialog);
		}
	}
}
