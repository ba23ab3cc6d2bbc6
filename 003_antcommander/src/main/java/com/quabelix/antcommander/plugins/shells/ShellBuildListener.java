/*
 * Forwards Ant build output into a ShellPanel console. Only info and warning messages are
 * appended, one per line, after re-decoding their characters. When the first target that started
 * finishes, a prompt with the location's display name is written. Build and task events are
 * ignored.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.io.LogManager;

import java.io.UnsupportedEncodingException;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/** Listen to Ant build events to send them to the console. */
public final class ShellBuildListener implements BuildListener {

    private ShellPanel panel;
    /**
     * Set from the first targetStarted event and never reset, so only that target's finish prints
     * the prompt.
     */
    private String targetName;

    public ShellBuildListener(ShellPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void buildFinished(BuildEvent be) {
    }

    @Override
    public final void buildStarted(BuildEvent be) {
    }

    @Override
    public final void messageLogged(BuildEvent be) {
        if ((be.getPriority() == Project.MSG_INFO) || (be.getPriority() == Project.MSG_WARN)) {
            String message = be.getMessage();
            try {
                // Encodes the text to cp1252 bytes and decodes those bytes as cp850. If a charset
                // is unsupported the error is logged and the message is kept unchanged.
                message = new String(message.getBytes("cp1252"), "cp850");
            } catch (UnsupportedEncodingException ex) {
                LogManager.logError(ex);
            }
            panel.appendText(message + "\n");
        }
    }

    @Override
    public final void targetFinished(BuildEvent be) {
        // Before any target has started, targetName is null and equals gives false.
        if (be.getTarget().getName().equals(targetName)) {
            panel.appendText(FileObjectNames.getDisplayName(panel.getModel().getLocation()) + ">\n");
        }
    }

    @Override
    public final void targetStarted(BuildEvent be) {
        if (targetName == null) {
            targetName = be.getTarget().getName();
        }
    }

    @Override
    public final void taskFinished(BuildEvent be) {
    }

    @Override
    public final void taskStarted(BuildEvent be) {
    }
}
