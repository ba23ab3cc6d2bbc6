/*
 * Runs a command once in a new operating-system shell process, started in the local directory of
 * the panel's current location, and streams its output into the shell panel. On Windows the
 * command is passed to cmd.exe /c; elsewhere it is passed to the $SHELL program with -c, or to
 * /usr/bin/bash when SHELL is unset. readOutput hands the process output to a SwingWorker. The
 * worker reads the output off the event thread and appends it line by line on the event thread,
 * then prints a prompt when the stream ends. The boolean result of execute only reports whether
 * the process exited with code 0 within one second of starting.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;
import com.quabelix.ui.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

public class ExecShellInterpreter implements ShellInterpreter {

    private ShellPanel shellPanel;

    public ExecShellInterpreter(ShellPanel shellPanel) {
        this.shellPanel = shellPanel;
    }

    @Override
    public boolean execute(String command) {
        // The location is converted to a java.io.File so that it can serve as the process working
        // directory.
        File dir = VfsFileManager.toLocalFile(shellPanel.getModel().getLocation(), false);
        ProcessBuilder builder = new ProcessBuilder();
        builder.directory(dir);
        // Standard error is merged into standard output here, so every line of output, including
        // errors, reaches the single reader in readOutput.
        builder.redirectErrorStream(true);
        if (UIUtils.IS_WINDOWS) {
            builder.command("cmd.exe", "/c", command);
        } else {
            String shell = System.getenv("SHELL");
            if (shell == null) {
                shell = "/usr/bin/bash";
            }
            builder.command(shell, "-c", command);
        }
        try {
            Process p = builder.start();
            // Closing the child's standard input gives the command end-of-file at once, so a
            // command that reads input does not wait for more.
            p.getOutputStream().close();
            p.getErrorStream().close();
            readOutput(p);
            // The output reader runs asynchronously, so this wait of at most one second is
            // independent of the text shown. A command still running after one second makes
            // execute return false, while its output keeps arriving.
            boolean completed = p.waitFor(1, TimeUnit.SECONDS);
            if (completed && (p.exitValue() == 0)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Start failures and an interrupted wait are logged with the command text and reported
            // as false.
            LogManager.logInfo("# Command failed (" + e.getMessage() + "):" + command);
            return false;
        }
    }

    private void readOutput(Process p) throws IOException {
        // doInBackground reads lines off the event thread and publishes each line. Swing then
        // delivers batches of published lines to process on the event thread, and done runs there
        // after the stream closes.
        SwingWorker sw = new SwingWorker<List<String>, String>() {
            @Override
            protected final List<String> doInBackground() throws Exception {
                List<String> out = new ArrayList<>();
                try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = stdInput.readLine()) != null) {
                        publish(line);
                        out.add(line);
                    }
                }
                return out;
            }

            @Override
            protected final void process(List<String> lines) {
                // The output is read as UTF-8 above, so each line is shown as it is.
                for (String line : lines) {
                    shellPanel.appendText(line + "\n");
                }
            }

            @Override
            protected final void done() {
                // After the last line, a prompt made from the location's display name followed by
                // ">" is printed.
                shellPanel.appendText(FileObjectNames.getDisplayName(shellPanel.getModel().getLocation()) + ">\n");
            }
        };
        sw.execute();
    }
}
