/*
 * Embeds a JediTerm terminal running a local shell in a pseudo-terminal and keeps the
 * application's current folder in step with the shell's directory in both directions. initUI
 * builds the widget with TerminalSettings for colors. createTtyConnector starts the process,
 * picking the executable from the operating system and the model name. When the application moves
 * to a folder, setNewLocation types a cd command. When commands are sent or Enter is pressed, a
 * delayed updateBreadcrumbs reads the prompt line back from the screen and moves the model to that
 * directory. startUpDirectory links the connector to the first setNewLocation call. That call
 * skips the cd when the shell already started in the same folder and runs the EXEC_COMMAND
 * start-up command once. Most methods use term, so initUI must run before them.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.ui.ColorUtils;
import com.quabelix.ui.LookAndFeelManager;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.NoObfuscationName;
import com.quabelix.util.StringUtils;
import com.jediterm.pty.PtyProcessTtyConnector;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.LinesBuffer;
import com.jediterm.terminal.model.TerminalLine;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.vfs2.FileObject;

@NoObfuscationName
public class JBTerminalPanel extends ViewPanel implements ShellInterpreter, Terminal {

    /**
     * Names of model parameters read by this panel.
     */
    public final static String USER_HOST = "UserHost";
    public final static String FORWARD_SHORTCUTS = "ForwardShortcuts";
    public final static String USE_BASH = "UseBash";
    public final static String EXEC_COMMAND = "ExecCommand"; // command to run when the shell is opened

    private JediTermWidget term;
    private KeyListener mainShortcutsListener;
    /**
     * Set to the directory the shell was started in, and cleared by the first setNewLocation.
     * While it is non-null, the start-up command is still pending.
     */
    private File startUpDirectory;

    public JBTerminalPanel(LocationModel model) throws PanelCreationException {
        super(model);
    }

    @Override
    public JComponent initUI() {
        term = new JediTermWidget(new TerminalSettings());
        term.setTtyConnector(createTtyConnector());
        term.start();
        // With forwarding enabled, the application's shortcut keys are passed on from the
        // terminal, see forwardShortcuts.
        if (getModel().getBoolParam(FORWARD_SHORTCUTS)) {
            forwardShortcuts();
        }
        add(term, "center, push, grow");
        return term;
    }

    private TtyConnector createTtyConnector() {
        try {
            String[] command;
            // On Windows the process gets the environment map as returned. Elsewhere a copy is
            // made so that TERM can be set and the shell can use 256-color xterm output.
            Map<String, String> envs = System.getenv();
            if (SystemUtils.IS_OS_WINDOWS) {
                command = new String[]{getWindowsExecutable()};
            } else {
                String executable = getUnixExecutable();
                // --login makes the Unix shell run as a login shell.
                command = new String[]{executable, "--login"};
                envs = new HashMap<>(System.getenv());  // Make mutable copy
                envs.put("TERM", "xterm-256color");
            }
            PtyProcessBuilder builder = new PtyProcessBuilder().setCommand(command).setEnvironment(envs);
            // When the "Location" parameter gives no existing directory, no working directory is
            // set, and startUpDirectory stays null.
            startUpDirectory = ShellPaths.toExistingDirectory(getModel().getParam("Location"));
            if (startUpDirectory != null) {
                builder.setDirectory(startUpDirectory.getAbsolutePath());
            }
            PtyProcess process = builder.start();
            return new PtyProcessTtyConnector(process, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any start failure is rethrown unchecked, so initUI fails instead of showing a dead
            // terminal.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setNewLocation(FileObject newLocation) {
        String shellType = getModel().getName();
        // The cd is skipped only when the new folder is the one the shell was started in, which is
        // the first call after start-up. Cygwin shells always get the cd, in the form converted by
        // ShellPaths.toShellLocation.
        if (startUpDirectory == null
                || !startUpDirectory.equals(VfsFileManager.toLocalFile(newLocation, false))
                || shellType.equals("Cygwin")) {
            String shellLocation = ShellPaths.toShellLocation(newLocation, shellType);
            // The breadcrumb update is suppressed because the caller already knows the new
            // location.
            execute("cd " + shellLocation, false);
        }
        super.setNewLocation(newLocation);
        putClientProperty("LocationName", newLocation.getName());
        // This must run before startUpDirectory is cleared, since executeStartUpCommand checks it.
        // If no start-up directory was found, the command never runs.
        executeStartUpCommand();
        startUpDirectory = null; // so the start-up command only runs once
    }

    private void executeStartUpCommand() {
        // The command is skipped when the start-up directory is already consumed, when the
        // parameter is blank, or when the application runs as an applet.
        if (startUpDirectory != null && !getModel().getParam(EXEC_COMMAND).isBlank() && !getModel().getApp().isApplet()) {
            String startUpCommand = getModel().getParam(EXEC_COMMAND);
            try {
                // A relative command path is resolved against the model's parent. On IOException
                // the command is kept as written.
                startUpCommand = FileObjectNames.resolvePath(getModel().getParent(), startUpCommand);
            } catch (IOException e) {
                // no parent
            }
            execute(startUpCommand);
        }
    }

    @Override
    public boolean execute(String command) {
        return execute(command, true);
    }

    private boolean execute(String command, boolean updateBreadcrumbs) {
        // The key that submits a line depends on the shell. CommandLinePro on Windows gets CRLF,
        // Powershell on Windows gets a bare CR, and every other case, including plain cmd.exe,
        // gets LF.
        String lineEnding = "\n";
        if (UIUtils.IS_WINDOWS && getModel().getName().equals("CommandLinePro")) {
            lineEnding = "\r\n";
        } else if (UIUtils.IS_WINDOWS && getModel().getName().equals("Powershell")) {
            lineEnding = "\r";
        }

        // The command is written to the terminal as if typed, so the shell echoes it and runs it.
        // No result is awaited, and execute always returns true.
        term.getTerminalPanel().getTerminalOutputStream().sendString(command + lineEnding, true);
        term.requestFocusInWindow();
        if (updateBreadcrumbs) {
            updateBreadcrumbsLater();
        }
        return true;
    }

    @Override
    public String getLastLine() {
        // The last line of the scroll-back history is read, not the last visible line on screen.
        LinesBuffer buffer = term.getCurrentSession().getTerminalTextBuffer().getHistoryBuffer();
        TerminalLine line = buffer.getLine(buffer.getLineCount() - 1);
        return line.getText();
    }

    @Override
    public void appendText(String text) {
        appendText(text, false);
    }

    @Override
    public void appendText(String text, boolean replace) {
        // The text is written through the same stream that execute uses, so it reaches the shell
        // as typed input without a line ending. The replace flag is not used.
        term.getTerminalPanel().getTerminalOutputStream().sendString(text, true);
    }

    @Override
    public void clearScreen() {
        // The widget's screen is cleared first, then the shell's own clear command is sent so that
        // the shell redraws its prompt.
        term.getTerminal().clearScreen();
        String clearCommand;
        if (UIUtils.IS_WINDOWS && StringUtils.equalsAny(getModel().getName(), "CommandLinePro", "Powershell")) {
            clearCommand = "cls";
        } else {
            clearCommand = "clear";
        }
        execute(clearCommand);
        if (UIUtils.IS_WINDOWS && getModel().getName().equals("CommandLinePro")) {
            // For CommandLinePro on Windows, a bare CRLF is also sent, without a breadcrumb
            // update.
            execute("", false);
        }
    }

    private void forwardShortcuts() {
        // Matching shortcuts are re-dispatched to this panel so that the application can handle
        // them while the terminal has focus. Enter schedules a breadcrumb check because the typed
        // command may have changed the directory.
        mainShortcutsListener = new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent ke) {
                if (isMainShortcuts(ke)) {
                    dispatchEvent(ke);
                }
                if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    updateBreadcrumbsLater();
                }
            }
        };
        term.getTerminalPanel().addCustomKeyListener(mainShortcutsListener);
    }

    private boolean isMainShortcuts(KeyEvent ke) {
        boolean ctrl = ke.isControlDown();
        // Most shortcuts use Cmd on macOS and Ctrl elsewhere, but Ctrl+T always means Ctrl. F9
        // matches with any modifiers.
        boolean cmdCtrl = UIUtils.IS_MAC_OS ? ke.isMetaDown() : ke.isControlDown();
        int keyCode = ke.getKeyCode();
        if ((ke.isShiftDown() && keyCode == KeyEvent.VK_F12)
                || (cmdCtrl && keyCode == KeyEvent.VK_W)
                || (ctrl && keyCode == KeyEvent.VK_T)
                || (ke.isAltDown() && (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_UP))
                || (cmdCtrl && keyCode == KeyEvent.VK_G)
                || (cmdCtrl && keyCode == KeyEvent.VK_N)
                || (cmdCtrl && keyCode == KeyEvent.VK_1)
                || (cmdCtrl && keyCode == KeyEvent.VK_2)
                || (cmdCtrl && keyCode == KeyEvent.VK_3)
                || keyCode == KeyEvent.VK_F9) {
            return true;
        }
        return false;
    }

    public JediTermWidget getTerminal() {
        return term;
    }

    private void updateBreadcrumbsLater() {
        updateBreadcrumbsLater(false);
    }

    private void updateBreadcrumbsLater(boolean retry) {
        // A one-shot Swing timer runs the check on the event thread after 250 ms, or after 1500 ms
        // for the retry. Because the retry passes true, at most one retry follows each request.
        Timer t = new Timer(retry ? 1500 : 250, ae -> updateBreadcrumbs(retry));
        t.setRepeats(false);
        t.start();
    }

    private void updateBreadcrumbs(boolean retry) {
        TerminalTextBuffer buffer = term.getTerminalPanel().getTerminalTextBuffer();
        // The line read is at index cursorY - 1, clamped to the buffer. For example, cursorY 0
        // gives -1, which becomes 0. With a height of 24, cursorY 30 gives 29, which becomes 23.
        int line = Math.max(0, Math.min(term.getTerminal().getCursorY() - 1, buffer.getHeight() - 1));
        TerminalLine tl = term.getTerminalTextBuffer().getLine(line);
        String path = tl.getText().trim();
        // An empty line means the prompt has not been drawn yet, so the check is tried once more
        // later.
        if (path.isEmpty()) {
            if (!retry) {
                updateBreadcrumbsLater(true);
            }
            return;
        }
        // a bare $ prompt: the path is on the line before
        if (path.equals("$")) {
            path = term.getTerminalTextBuffer().getLine(line - 1).getText().trim();
        }
        // ShellPaths.toShellPath turns the prompt text into a local path, using the current
        // location as context. Only an existing directory moves the model.
        String l = ShellPaths.toShellPath(path, getModel().getLocation());
        File dir = new File(l);
        if (dir.exists() && dir.isDirectory() && getModel().getLocation() != null) {
            FileObject newLoc = VfsFileManager.toFileObject(dir);
            // Comparing names avoids resetting the breadcrumb and model when the shell is still in
            // the current folder.
            if (!newLoc.getName().equals(getModel().getLocation().getName())) {
                breadcrumb.setCurrentFolder(newLoc);
                getModel().setLocation(newLoc);
            }
        } else if (!retry) {
            updateBreadcrumbsLater(true);
        }
    }

    /**
     * Return the OS dependent executable to launching the real shell
     */
    public String getWindowsExecutable() {
        // Any other model name, CommandLinePro among them, falls back to cmd.exe.
        String model = getModel().getName();
        if (model.equals("Gitbash")) {
            return getGitbashExe();
        } else if (model.equals("Powershell")) {
            return "powershell.exe";
        } else if (model.equals("Wsl")) {
            return "wsl.exe";
        } else if (model.equals("Cygwin")) {
            return getCygwinBat();
        } else {
            return "cmd.exe";
        }
    }

    private String getGitbashExe() {
        // PATH is split on the Windows separator. The first folder that PanelLayout.isGitBashDir
        // accepts supplies bash.exe. If none is accepted, a bare name is returned for the process
        // to look up.
        String[] pathDirs = System.getenv("PATH").split(";");
        for (String p : pathDirs) {
            File dir = new File(p);
            if (PanelLayout.isGitBashDir(dir)) {
                File bashExe = new File(dir, "bash.exe");
                return bashExe.getAbsolutePath();
            }
        }
        return "bash.exe";
    }

    private String getCygwinBat() {
        // Cygwin.bat is looked for beside cygcheck.exe found on PATH, then in CYGWIN_HOME, and
        // otherwise left to lookup by name.
        File f = IOUtils.findInPath("cygcheck.exe");
        if (f != null) {
            return new File(f.getParentFile(), "Cygwin.bat").getAbsolutePath();
        }
        String cygHome = System.getenv("CYGWIN_HOME");
        if (StringUtils.isNotBlank(cygHome)) {
            return new File(cygHome, "Cygwin.bat").getAbsolutePath();
        }
        return "Cygwin.bat";
    }

    /**
     * Return the OS dependent shell to launch with jediterm
     */
    private String getUnixExecutable() {
        // Get shell from OS else use zsh on Mac or bash on others
        String model = getModel().getName();
        // For Powershell, the first pwsh found in /usr/local/bin or /usr/bin is used, or else the
        // bare name pwsh.
        if (model.equals("Powershell")) {
            if (new File("/usr/local/bin/pwsh").exists()) {
                return "/usr/local/bin/pwsh";
            } else if (new File("/usr/bin/pwsh").exists()) {
                return "/usr/bin/pwsh";
            }
            return "pwsh";
        }
        String shell = System.getenv("SHELL");
        if (StringUtils.isBlank(shell) || !new File(shell).exists()) {
            // $SHELL is used only when set and present on disk. On macOS, USE_BASH switches the
            // default from zsh to bash.
            if (SystemUtils.IS_OS_MAC_OSX && !getModel().getBoolParam(USE_BASH)) {
                shell = "/bin/zsh";
            } else {
                shell = "/bin/bash";
            }
        }
        // A missing shell is only logged. The path is still returned, and a failed start surfaces
        // through createTtyConnector.
        if (!new File(shell).exists()) {
            LogManager.logInfo("Error: " + shell + " file not found.");
        }
        return shell;
    }

    @Override
    public boolean accept(FileObject file) {
        // Only directories on the local file system are accepted, because the shell's working
        // directory must be a local folder.
        if (FileObjectUtils.isDirectory(file) && FileObjectUtils.isOnLocalFileSystem(file)) {
            return true;
        }
        return false;
    }

    @Override
    public EnumSet<ViewCapability> getCapabilities() {
        return EnumSet.of(ViewCapability.ViewDirectory, ViewCapability.CopyText);
    }

    @Override
    public void close() {
        // The key listener exists only when shortcut forwarding was enabled. The session and the
        // connector are closed before the panel itself, which ends the shell process's terminal.
        if (mainShortcutsListener != null) {
            term.getTerminalPanel().removeCustomKeyListener(mainShortcutsListener);
        }
        if (term.getCurrentSession() != null) {
            term.getCurrentSession().close();
        }
        if (term.getTtyConnector() != null) {
            term.getTtyConnector().close();
        }
        super.close();
    }

    /**
     * Supplies the terminal's default text colors from the model's ForegroundColor and
     * BackgroundColor parameters and caches the resulting style.
     */
    final class TerminalSettings extends DefaultSettingsProvider {

        private TextStyle style;
        private JBTerminalPanel terminalPanel;

        public TerminalSettings() {
            terminalPanel = JBTerminalPanel.this;
            // The constructor runs from initUI before term is assigned. A color change clears the
            // cached style, so the next getDefaultStyle call builds it again from the new
            // parameters.
            getModel().getChangeListener().addPropertyChangeListener((PropertyChangeEvent event)
                    -> {
                if (event.getPropertyName().equals("BackgroundColor") || event.getPropertyName().equals("ForegroundColor")) {
                    style = null;
                }
            });
        }

        @Override
        public final TextStyle getDefaultStyle() {
            if (style == null) {
                style = new TextStyle(createColor(true), createColor(false));
            }
            return style;
        }

        private TerminalColor createColor(boolean foreground) {
            String colorCode = terminalPanel.getModel().getParam(foreground ? "ForegroundColor" : "BackgroundColor");
            Color color;
            // An empty color parameter in a light theme gets fixed colors. An empty parameter in a
            // dark theme takes the panel's own colors. Otherwise the code is parsed by
            // ColorUtils.stringToColor.
            if (colorCode.isEmpty() && !LookAndFeelManager.isDarkTheme()) {
                // Use some reasonable default
                color = ColorUtils.stringToColor(foreground ? "#BBBBBB" : "#000000"); // grey / black
            } else if (colorCode.isEmpty()) {
                // default colors depending on the white/dark mode
                color = foreground ? terminalPanel.getForeground() : terminalPanel.getBackground();
            } else {
                color = ColorUtils.stringToColor(colorCode);
            }
            return TerminalColor.awt(color);
        }
    }
}
