package com.quabelix.antcommander;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTableModel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.model.Model;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileObject;

/**
 * The commander as AntCommander.main starts it, with its settings in a temporary home, driven as a
 * user does: clicks into a panel and on its rows, the actions their keys are bound to run from the
 * model's action context on the event thread, the dialogs they show answered in their fields and
 * buttons. Every wait is for a condition, with a timeout.
 */
public final class Commander {

	public static final String OK = UIManager.getString("OptionPane.okButtonText");
	public static final String CANCEL = UIManager.getString("OptionPane.cancelButtonText");
	public static final String YES = UIManager.getString("OptionPane.yesButtonText");
	private static final long TIMEOUT_MS = 30_000;

	public final Model model;

	private Commander(Model model) {
		this.model = model;
	}

	/** Starts the program on {@code home}; returns once its window shows both panels listed. */
	public static Commander start(Path home) throws Exception {
		System.setProperty("user.home", home.toString());
		AntCommander.main(new String[0]);
		waitFor(() -> Model.FIRST_MODEL != null && Model.FIRST_MODEL.getApp().getMainFrame() != null
				&& onEdt(() -> Model.FIRST_MODEL.getApp().getMainFrame().isShowing()));
		Commander commander = new Commander(Model.FIRST_MODEL);
		waitFor(() -> onEdt(() -> commander.isListed(0) && commander.isListed(1)));
		return commander;
	}

	public JFrame frame() {
		return model.getApp().getMainFrame();
	}

	public DirectoryTablePanel panel(int index) throws Exception {
		return onEdt(() -> (DirectoryTablePanel) PanelLayout.forModel(model).getPanelInTab(index));
	}

	/** Opens {@code folder} in the panel, as a location chosen anywhere in the program is loaded. */
	public void open(int index, Path folder) throws Exception {
		FileObject file = VfsFileManager.resolveLocation(folder.toString(), model);
		onEdt(() -> {
			panel(index).getModel().resolveLocation(file);
			return null;
		});
		waitForLocation(index, folder);
	}

	/** Waits until the panel has listed {@code folder}. */
	public void waitForLocation(int index, Path folder) throws Exception {
		FileObject file = VfsFileManager.resolveLocation(folder.toString(), model);
		waitFor(() -> onEdt(() -> isListed(index) && file.getName().equals(panel(index).getModel().getLocation().getName())));
	}

	private boolean isListed(int index) throws Exception {
		DirectoryTablePanel panel = panel(index);
		return panel != null && panel.getModel().getLocation() != null && panel.getClientProperty("LastUpdateTime") != null
				&& !((DirectoryTableModel) panel.getTable().getTableModel()).isLoading();
	}

	/** The names the panel shows. */
	public List<String> names(int index) throws Exception {
		return onEdt(() -> {
			List<String> names = new ArrayList<>();
			panel(index).getTable().getVisibleElements().forEach(f -> names.add(f.getName().getBaseName()));
			return names;
		});
	}

	/** Waits until the panel, done loading, shows exactly {@code names} (in any order). */
	public void waitForNames(int index, String... names) throws Exception {
		List<String> expected = List.of(names);
		try {
			waitFor(() -> onEdt(() -> {
				List<String> shown = names(index);
				return isListed(index) && shown.size() == expected.size() && shown.containsAll(expected);
			}));
		} catch (AssertionError e) {
			throw new AssertionError("Panel " + index + " shows " + names(index) + ", not " + expected, e);
		}
	}

	/** Clicks the rows of {@code names} (the first one plain, the others with Ctrl held). */
	public void select(int index, String... names) throws Exception {
		for (int i = 0; i < names.length; i++) {
			click(index, names[i], 1, i == 0 ? 0 : MouseEvent.CTRL_DOWN_MASK);
		}
	}

	/** Double-clicks the row of {@code name}. */
	public void doubleClick(int index, String name) throws Exception {
		click(index, name, 1, 0);
		click(index, name, 2, 0);
	}

	private void click(int index, String name, int count, int modifiers) throws Exception {
		// A reload may still be under way (a job's end reloads every panel showing its folder).
		try {
			waitFor(() -> onEdt(() -> isListed(index) && names(index).contains(name)));
		} catch (AssertionError e) {
			// told below, with the names shown
		}
		onEdt(() -> {
			JTable table = panel(index).getTable();
			List<String> shown = names(index);
			assertTrue(shown.contains(name), name + " not in " + shown);
			Rectangle cell = table.getCellRect(shown.indexOf(name), 0, true);
			mouse(table, cell.x + 2, cell.y + 2, count, modifiers);
			return null;
		});
	}

	/** Clicks into the panel's listing area (its viewport, not a row): the keys act on that panel, the selection stays. */
	public void focus(int index) throws Exception {
		onEdt(() -> {
			mouse(panel(index).getTable().getParent(), 2, 2, 1, 0);
			return null;
		});
	}

	private static void mouse(Component target, int x, int y, int count, int modifiers) {
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
			int buttonDown = id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0;
			target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), modifiers | buttonDown, x, y, count, false,
					MouseEvent.BUTTON1));
		}
	}

	/** Runs the action {@code id} as its key does with the focus in the panel's listing (does not wait for it). */
	public void run(String id, int index) throws Exception {
		focus(index);
		run(id, panel(index).getTable());
	}

	/** Runs the action {@code id} as its key does with the focus on {@code source} (does not wait for it). */
	public void run(String id, Component source) {
		SwingUtilities.invokeLater(() -> model.getActionContext().getAction(id)
				.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, id)));
	}

	/** The showing dialog with the title, or showing the panel named, {@code titleOrName}. */
	public static Dialog dialog(String titleOrName) throws Exception {
		AtomicReference<Dialog> found = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing() && (titleOrName.equals(((Dialog) window).getTitle())
						|| window instanceof JDialog && ((JDialog) window).getRootPane().getClientProperty("Window.Panel") instanceof JComponent
						&& titleOrName.equals(((JComponent) ((JDialog) window).getRootPane().getClientProperty("Window.Panel")).getName()))) {
					found.set((Dialog) window);
					return true;
				}
			}
			return false;
		}));
		return found.get();
	}

	/** Closes the modal dialogs still showing (questions no one answered); returns their titles and panel names. */
	public static List<String> closeDialogs() throws Exception {
		return onEdt(() -> {
			List<String> shown = showingDialogs();
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing() && ((Dialog) window).isModal()) {
					window.dispose();
				}
			}
			return shown;
		});
	}

	private static List<String> showingDialogs() {
		List<String> shown = new ArrayList<>();
		for (Window window : Window.getWindows()) {
			if (window instanceof Dialog && window.isShowing() && ((Dialog) window).isModal()) {
				Object panel = window instanceof JDialog ? ((JDialog) window).getRootPane().getClientProperty("Window.Panel") : null;
				shown.add(((Dialog) window).getTitle() + (panel instanceof JComponent ? " " + ((JComponent) panel).getName() : ""));
			}
		}
		return shown;
	}

	/** Closes the window as its close button does. */
	public static void close(Window window) throws Exception {
		onEdt(() -> {
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}

	/** Types {@code text} into the first text field of the dialog and, when {@code enter}, presses Enter in it. */
	public static void type(Container dialog, String text, boolean enter) throws Exception {
		onEdt(() -> {
			JTextComponent field = dialog instanceof JTextComponent ? (JTextComponent) dialog : find(dialog, JTextComponent.class).get(0);
			field.setText(text);
			if (enter) {
				((javax.swing.JTextField) field).postActionEvent();
			}
			return null;
		});
	}

	/** Presses the button labelled {@code label} in the dialog. */
	public static void press(Container dialog, String label) throws Exception {
		onEdt(() -> {
			for (AbstractButton button : find(dialog, AbstractButton.class)) {
				if (label.equals(button.getText())) {
					button.doClick();
					return null;
				}
			}
			throw new AssertionError("No button " + label);
		});
	}

	public static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/** Runs {@code task} on the event thread and returns its result. */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		FutureTask<T> result = new FutureTask<>(task);
		SwingUtilities.invokeLater(result);
		try {
			// The task does not return while a modal dialog it opened shows, such as an action's error message
			return result.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			throw new AssertionError("The event thread did not return; dialogs showing: " + showingDialogs());
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails after the timeout. */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out; dialogs showing: " + onEdt(Commander::showingDialogs));
			}
			Thread.sleep(20);
		}
	}
}
