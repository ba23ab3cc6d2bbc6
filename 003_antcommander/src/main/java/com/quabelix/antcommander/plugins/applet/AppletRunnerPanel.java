/*
 * A view panel that runs an applet from the file at the model's location. initUI creates the
 * applet panel with a bridge back to this panel, and listens for string "Location" changes so the
 * model can create the file they name. setNewLocation closes the running applet and then starts
 * one from the new file's encoded URI, or from an empty string when the file is not accepted;
 * close also passes an empty string. Only non-directory files whose lower-cased extension is in
 * OpenFileAction.ALLOWED_EXTENSIONS are accepted.
 */
package com.quabelix.antcommander.plugins.applet;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.IDEInterface;
import com.quabelix.appletrunner.actions.OpenFileAction;
import com.quabelix.io.LogManager;
import com.quabelix.util.NoObfuscationName;
import com.quabelix.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.JComponent;

import org.apache.commons.vfs2.FileObject;

@NoObfuscationName
public class AppletRunnerPanel extends ViewPanel {

    /**
     * Assigned in initUI, so the other methods rely on initUI having run first.
     */
    private AppletPanel jpAppletRunner;

    public AppletRunnerPanel(LocationModel model) throws PanelCreationException {
        super(model);
    }

    @Override
    public JComponent initUI() throws PanelCreationException {
        AppletIdeBridge bridge = new AppletIdeBridge();
        jpAppletRunner = new AppletPanel(getModel(), bridge);
        // The new value is a URI string; createFile runs only when it is non-blank and differs
        // from the encoded URI of the current location, so an event that matches the current
        // location does nothing.
        getModel().getChangeListener().addPropertyChangeListener("Location", pce -> {
            String newLoc = (String) pce.getNewValue();
            String currentLoc = FileObjectNames.getEncodedUri(getModel().getLocation());
            if (StringUtils.isNotBlank(newLoc) && !newLoc.equals(currentLoc)) {
                getModel().createFile(newLoc);
            }
        });
        add(jpAppletRunner, "center, push, grow");
        return jpAppletRunner;
    }

    @Override
    public void setNewLocation(FileObject file) {
        // The previous applet is closed before the next one is started.
        jpAppletRunner.closeAppletSafe();
        try {
            boolean acceptable = accept(file);
            // A file that is not accepted yields the same empty string that close passes.
            jpAppletRunner.startApplet(acceptable ? FileObjectNames.getEncodedUri(file) : "");
        } catch (Exception ex) {
            LogManager.logError(ex);
        }
        // The base class is updated even if starting the applet failed.
        super.setNewLocation(file);
    }

    @Override
    public EnumSet<ViewCapability> getCapabilities() {
        return EnumSet.of(ViewCapability.ViewFile);
    }

    @Override
    public boolean accept(FileObject file) {
        if (file == null) {
            return false;
        }
        // Lower-casing makes the extension check case-insensitive.
        String ext = file.getName().getExtension().toLowerCase();
        if (!FileObjectUtils.isDirectory(file) && Arrays.asList(OpenFileAction.ALLOWED_EXTENSIONS).contains(ext)) {
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        jpAppletRunner.startApplet("");
        super.close();
    }

    /**
     * A bridge to enable Applet to operate in its workspace
     */
    final class AppletIdeBridge implements IDEInterface {

        /**
         * Holds the enclosing panel so the bridge can reach its model.
         */
        private AppletRunnerPanel panel;

        AppletIdeBridge() {
            panel = AppletRunnerPanel.this;
        }

        @Override
        public final void log(String msg) {
            LogManager.logInfo(msg);
        }

        @Override
        public final void log(String msg, Throwable t) {
            LogManager.logInfo(msg);
            // Exceptions go to the error log, while other throwables are logged only by class name
            // and message.
            if (t instanceof Exception) {
                LogManager.logError((Exception) t);
            } else {
                LogManager.logInfo(t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }

        @Override
        public final void setName(String name) {
        }

        @Override
        public final boolean close() {
            try {
                // Closing the model's current location file counts as success; an IOException
                // reports failure.
                panel.getModel().getLocation().close();
                return true;
            } catch (IOException ex) {
                return false;
            }
        }

    }

}
