/*
 * Static helpers that let actions find the Swing frame and the view panel they act on, read the
 * current and selected files from a model, and keep action state in step with the panels. When the
 * action's model is a LocationModel, it is consulted first. Otherwise the panel comes from the
 * triggering event's source component, and then from the panel layout's active panel. The transfer
 * helpers read the source panel's selection and the neighbour panel's location. They refresh both
 * panels after a change and tag actions with a source, a destination and a direction arrow icon.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.dialogs.AppUserInterface;
import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.plugins.FocusTracker;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.ColorUtils;
import com.quabelix.ui.LookAndFeelManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jiconfont.swing.IconFactory;

import org.apache.commons.vfs2.FileObject;

public final class ActionUtils {

    public enum Direction {LEFT, RIGHT, UP, DOWN}

    /**
     * Tries three sources in order. First the frame held by a LocationModel, then the window
     * containing the panel found from an event whose source is a JComponent, and last the
     * application's main frame.
     */
    public static JFrame findFrame(DefaultAction action) {
        Model m = action.getModel();
        ActionEvent ae = action.getActionEvent();
        if (m instanceof LocationModel) {
            JFrame frame = ((LocationModel) m).getFrame();
            if (frame != null) {
                return frame;
            }
        }
        // findPanel itself falls back to the layout's active panel, so an event source outside any
        // view panel can still yield that panel's frame.
        if (ae != null && ae.getSource() instanceof JComponent) {
            ViewPanel panel = findPanel(m, ae);
            if (panel != null) {
                Window w = SwingUtilities.windowForComponent(panel);
                if (w instanceof JFrame) {
                    return (JFrame) w;
                }
            }
        }
        return m.getApp().getMainFrame();
    }

    /**
     * Prefers the panel containing the last component FocusTracker saw focused, so keyboard focus
     * decides the panel. When focus is outside any view panel, it falls back to the action's own
     * panel, including that method's panel class check.
     */
    public static ViewPanel getActivePanel(DefaultAction action) throws IllegalStateException {
        Component c = FocusTracker.getInstance().getLastFocusedComponent();
        if (c instanceof JComponent) {
            ViewPanel panel = DialogUtils2.findViewPanel((JComponent) c);
            if (panel != null) {
                return panel;
            }
        }
        return getActionPanel(action);
    }

    public static ViewPanel getActionPanel(DefaultAction action) throws IllegalStateException {
        Model m = action.getModel();
        ActionEvent ae = action.getActionEvent();
        ViewPanel actionPanel = findPanel(m, ae);
        // An action restricted with setPanelClass stores its allowed class under this key. A panel
        // of any other class makes the action fail with an IllegalStateException whose message
        // names the action and the panel's simple class name.
        Class<?> forPanel = (Class<?>) action.getValue("ActionForPanelClass");
        if (forPanel != null && !forPanel.isInstance(actionPanel)) {
            throw new IllegalStateException(action.getValue("Name") + " is not possible for panel " + actionPanel.getClass().getSimpleName());
        }
        return actionPanel;
    }

    /**
     * Resolves in priority order: the panel of a LocationModel, then the view panel enclosing the
     * event's JComponent source, then the layout's active panel. The event may be null.
     */
    private static ViewPanel findPanel(Model m, ActionEvent ae) {
        if (m instanceof LocationModel) {
            return ((LocationModel) m).getViewPanel();
        }
        JComponent comp = (ae != null && ae.getSource() instanceof JComponent) ? (JComponent) ae.getSource() : null;
        if (comp != null) {
            ViewPanel panel = DialogUtils2.findViewPanel(comp);
            if (panel != null) {
                return panel;
            }
        }
        return getPanelManager(m).getActivePanel();
    }

    public static PanelLayout getPanelManager(Model m) {
        AppUserInterface ui = (AppUserInterface) m.getApp().getUserInterface();
        return ui.getPanelLayout();
    }

    /**
     * Returns a location, not a selected entry: the LocationModel's own location, or else the
     * active panel's location.
     */
    public static FileObject getSelectedFile(Model m) {
        if (m instanceof LocationModel) {
            return ((LocationModel) m).getLocation();
        } else {
            return getPanelManager(m).getActivePanel().getModel().getLocation();
        }
    }

    public static FileObject[] getSelectedFiles(Model m) {
        if (m instanceof LocationModel) {
            return ((LocationModel) m).getSelectedFiles();
        } else {
            ViewPanel fv = getPanelManager(m).getActivePanel();
            // A missing active panel yields an empty array rather than null, so callers can test
            // the length.
            return fv == null ? new FileObject[0] : fv.getModel().getSelectedFiles();
        }
    }

    /**
     * The target is the location of the neighbour of the action's panel, as in a two-pane copy.
     * With no neighbour, the action panel's own location is used instead.
     */
    public static FileObject getTargetFile(DefaultAction action) {
        PanelLayout panelLayout = getPanelManager(action.getModel());
        ViewPanel otherPanel = panelLayout.getNeighbourPanel(getActionPanel(action));
        if (otherPanel == null) {
            return getActionPanel(action).getModel().getLocation();
        } else {
            return otherPanel.getModel().getLocation();
        }
    }

    /**
     * Keeps the action enabled only while at least one file is selected. For a LocationModel it
     * listens to SelectedFiles changes. Otherwise it listens for SelectedPanel changes.
     */
    public static void bindEnabledState(Model m, DefaultAction action) {
        boolean isLoc = m instanceof LocationModel;
        if (isLoc) {
            m.getChangeListener().addPropertyChangeListener("SelectedFiles", e -> action.setEnabled(((LocationModel) m).getSelectedFiles().length > 0));
        } else {
            m.getChangeListener().addPropertyChangeListener("SelectedPanel", e -> {
                ViewPanel pv = (ViewPanel) e.getNewValue();
                LocationModel newModel = pv.getModel();
                action.setEnabled(newModel.getSelectedFiles().length > 0);
                // The new panel's model is a LocationModel, so this recursion takes the first
                // branch and adds a SelectedFiles listener on that model.
                bindEnabledState(newModel, action);
            });
        }
    }

    /**
     * True only when the source has a selection and the target location is not read-only. When
     * moveOrRename is false, the source location must also not be read-only; when it is true, that
     * source check is skipped.
     */
    public static boolean canTransfer(ViewPanel fromPanel, ViewPanel toPanel, boolean moveOrRename) {
        return fromPanel.getModel().getSelectedFiles().length > 0 &&
                !FileObjectUtils.isReadOnly(toPanel.getModel().getLocation()) &&
                (moveOrRename || !FileObjectUtils.isReadOnly(fromPanel.getModel().getLocation()));
    }

    public static void setDirectionIcon(DefaultAction action, ViewPanel source, ViewPanel target, Direction direction) {
        action.putValue("SourcePanel", source);
        action.putValue("DestinationPanel", target);
        String actionIcon = action.getModel().getRscString("Action." + action.getValue(Action.DEFAULT) + ".icon");
        // An empty resource icon, or one already containing a comma, leaves the icon unchanged;
        // only the panel values are set.
        if (!actionIcon.isEmpty() && !actionIcon.contains(",")) {
            Color iconColor = LookAndFeelManager.getRepaintToolBarIconColor();
            String iconSpec;
            // Example: with resource icon X and no repaint color, LEFT gives
            // "X,FontAwesomeSolid5.LONG_ARROW_ALT_LEFT|COMPACT;Below". With color string C it
            // gives "X|C,FontAwesomeSolid5.LONG_ARROW_ALT_LEFT|COMPACT;Below;C", and ';' replaces
            // the first '|' when X already has a '|' part.
            if (iconColor == null) {
                iconSpec = actionIcon + "," + directionIconSpec(direction);
            } else {
                iconSpec = actionIcon + (actionIcon.contains("|") ? ";" : "|") + ColorUtils.colorToString(iconColor) + "," +
                        directionIconSpec(direction) + ";" + ColorUtils.colorToString(iconColor);
            }
            action.putValue(Action.SMALL_ICON, IconFactory.buildLazyFontIcon(iconSpec, 16f));
        }
    }

    /**
     * LEFT and RIGHT use the Below option, while UP and DOWN use Suffix. The switch covers every
     * Direction constant, so it needs no default.
     */
    private static String directionIconSpec(Direction direction) {
        return switch (direction) {
            case LEFT -> "FontAwesomeSolid5.LONG_ARROW_ALT_LEFT|COMPACT;Below";
            case RIGHT -> "FontAwesomeSolid5.LONG_ARROW_ALT_RIGHT|COMPACT;Below";
            case UP -> "FontAwesomeSolid5.LONG_ARROW_ALT_UP|COMPACT;Suffix";
            case DOWN -> "FontAwesomeSolid5.LONG_ARROW_ALT_DOWN|COMPACT;Suffix";
        };
    }

    public static void setPanelClass(Action a, Class<? extends ViewPanel> panelClass) {
        a.putValue("ActionForPanelClass", panelClass);
    }

    /**
     * Refreshes the file object and clears the FileObjectUtils caches for it before setting the
     * location again, so the panel reloads current content. setNewLocation runs on the Event
     * Dispatch Thread: directly when already there, otherwise through invokeAndWait, which blocks
     * the caller until it finishes. Any exception, including interruption, is logged and not
     * rethrown.
     */
    public static void refreshPanel(ViewPanel panel) {
        try {
            FileObject loc = panel.getModel().getLocation();
            loc.refresh();
            FileObjectUtils.clearCaches(loc);
            if (SwingUtilities.isEventDispatchThread()) {
                panel.setNewLocation(loc);
            } else {
                SwingUtilities.invokeAndWait(() -> panel.setNewLocation(loc));
            }
        } catch (Exception e) {
            LogManager.logError(e);
        }
    }

    /**
     * src refreshes the active panel, and dst refreshes its neighbour if one exists. With both
     * false, nothing is refreshed.
     */
    public static void refreshPanels(Model m, boolean src, boolean dst) {
        PanelLayout pm = PanelLayout.forModel(m);
        ViewPanel panel = pm.getActivePanel();
        if (src) {
            refreshPanel(panel);
        }
        ViewPanel dstPanel;
        if (dst && (dstPanel = pm.getNeighbourPanel(panel)) != null) {
            refreshPanel(dstPanel);
        }
    }

    /**
     * Always saves the panel layout; b additionally saves the model's settings.
     */
    public static void updatePanelAndSave(Model m, boolean b) {
        getPanelManager(m).saveLayout();
        if (b) {
            m.saveSettings();
        }
    }
}
