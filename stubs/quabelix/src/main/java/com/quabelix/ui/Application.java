// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import com.quabelix.io.LicenseManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Base of the Swing applications. {@code main} calls {@link #startUpApplication(String[])}, which
 * creates the calling subclass, its model (with the arguments and the saved settings) and then,
 * on the event thread, its main window: look and feel (parameter LookAndFeel), the framework's
 * default actions, createUserInterface(), getMenuBar() and getToolBar(), in this order.
 * The pro edition is on only when the licence check passes (the stand-in licence never does).
 */
public abstract class Application {
	protected boolean isPro;
	protected JMenuBar menuBar;
	protected JToolBar toolBar;
	private String[] arguments = new String[0];
	private Model model;
	private JPanel userInterface;
	private MainFrame mainFrame;

	public Application() {
	}

	/** Starts the application whose {@code main} calls this method. */
	public static void startUpApplication(String[] args) {
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		try {
			Application app = caller.asSubclass(Application.class).getDeclaredConstructor().newInstance();
			app.arguments = args;
			app.isPro = LicenseManager.getLicenseManager(app.getModel()).isLicenseKeyValid();
			SwingUtilities.invokeLater(app::createMainFrame);
		} catch (ReflectiveOperationException e) {
			LogManager.logError(e);
		}
	}

	/** The application model, created with the arguments and the saved settings at the first call. */
	public synchronized Model getModel() {
		if (model == null) {
			model = new Model(null, getClass().getSimpleName());
			model.setApp(this);
			Model.FIRST_MODEL = model;
			model.init(arguments);
			Arrays.stream(arguments).map(arg -> arg.split("=")[0])
					.filter(name -> !Arrays.asList(getParameterNames()).contains(name))
					.forEach(name -> LogManager.logInfo("Unknown parameter " + name));
		}
		return model;
	}

	/** Names of the parameters that can be given as "name=value" arguments. */
	public String[] getParameterNames() {
		return new String[] {"LookAndFeel"};
	}

	protected abstract JPanel createUserInterface();

	/** The panel built by createUserInterface, or null before the main window exists. */
	public JPanel getUserInterface() {
		return userInterface;
	}

	/** File and help menus. */
	public JMenuBar getMenuBar() {
		if (menuBar == null) {
			menuBar = new JMenuBar();
			menuBar.add(getModel().getActionContext().createFileMenu());
			menuBar.add(getModel().getActionContext().createHelpMenu());
		}
		return menuBar;
	}

	/** No tool bar unless the application has one. */
	public JToolBar getToolBar() {
		return toolBar;
	}

	public boolean isPro() {
		return isPro;
	}

	/** False: this stand-in always runs as a desktop program. */
	public boolean isApplet() {
		return false;
	}

	/** The main window (a MainFrame), or null before it exists. */
	public JFrame getMainFrame() {
		return mainFrame;
	}

	/** Updates the main window to the current look and feel and lays it out again. */
	public void refreshUI() {
		if (mainFrame != null) {
			SwingUtilities.updateComponentTreeUI(mainFrame);
			mainFrame.revalidate();
			mainFrame.repaint();
		}
	}

	/** Saves the window bounds and the settings and ends the application. */
	public boolean exit() {
		if (mainFrame != null) {
			Rectangle r = mainFrame.getBounds();
			getModel().setParam("Window.MainFrame.Bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
		}
		getModel().saveSettings();
		if (mainFrame != null) {
			mainFrame.dispose();
		}
		System.exit(0);
		return true;
	}

	private void createMainFrame() {
		String lookAndFeel = getModel().getParam("LookAndFeel");
		if (!lookAndFeel.isEmpty()) {
			try {
				UIManager.setLookAndFeel(lookAndFeel);
			} catch (Exception e) {
				LogManager.logError(e);
			}
		}
		getModel().getActionContext().registerDefaultActions();
		userInterface = createUserInterface();
		JMenuBar bar = getMenuBar();
		JToolBar tools = getToolBar();
		mainFrame = new MainFrame(getModel().getRscString("Application.FullName"));
		mainFrame.setJMenuBar(bar);
		if (tools != null) {
			mainFrame.add(tools, BorderLayout.NORTH);
		}
		mainFrame.add(userInterface, BorderLayout.CENTER);
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		mainFrame.pack();
		mainFrame.setSize(new Dimension(Math.max(900, mainFrame.getWidth()), Math.max(600, mainFrame.getHeight())));
		mainFrame.setLocationRelativeTo(null);
		String[] bounds = getModel().getParam("Window.MainFrame.Bounds").split(",");
		if (bounds.length == 4) {
			try {
				mainFrame.setBounds(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]),
						Integer.parseInt(bounds[3]));
			} catch (NumberFormatException e) {
				LogManager.logInfo("Bad main window bounds " + Arrays.toString(bounds));
			}
		}
		mainFrame.setVisible(true);
	}
}
