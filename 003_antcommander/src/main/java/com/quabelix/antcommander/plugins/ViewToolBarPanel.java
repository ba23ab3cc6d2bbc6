/*
 * Wraps a ViewPanel with optional top and left toolbars holding actions between it and another
 * panel. Each toolbar has two groups split by a separator: actions from the source panel to this
 * one, then from this panel to the source. A group holds ChangeLocationAction when both panels
 * view files or directories. It holds Copy and Move when the first panel can select files and the
 * second views directories. The direction given to each action depends on the toolbar it sits on
 * and on which panel it starts from.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.actions.ChangeLocationAction;
import com.quabelix.antcommander.actions.file.CopyFilesAction;
import com.quabelix.antcommander.actions.file.MoveFilesAction;
import com.quabelix.ui.LookAndFeelManager;
import com.quabelix.ui.components.ComponentFactory;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public final class ViewToolBarPanel extends JPanel {

    private ViewPanel viewPanel;
    private JToolBar topToolBar;
    private JToolBar leftToolBar;

    public ViewToolBarPanel(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        setLayout(new BorderLayout());
        add(viewPanel, BorderLayout.CENTER);
    }

    public final ViewPanel getViewPanel() {
        return viewPanel;
    }

    public final JToolBar getTopToolBar() {
        return topToolBar;
    }

    public final JToolBar getLeftToolBar() {
        return leftToolBar;
    }

    /**
     * Create the top toolbar containing the actions related to the given panel as source
     */
    public final void createTopToolBar(ViewPanel sourcePanel) {
        // The field is assigned before populateToolBar runs, because getDirection and addGlue
        // recognise the toolbar by comparing it with this field.
        topToolBar = new JToolBar();
        if (leftToolBar != null) {
            // Force width
            topToolBar.add(Box.createHorizontalStrut(25));
        }
        populateToolBar(topToolBar, sourcePanel);
        add(topToolBar, BorderLayout.NORTH);
    }

    /**
     * Create the left toolbar containing the actions related to the given panel as source
     */
    public final void createLeftToolBar(ViewPanel sourcePanel) {
        leftToolBar = new JToolBar(JToolBar.VERTICAL);
        populateToolBar(leftToolBar, sourcePanel);
        add(leftToolBar, BorderLayout.WEST);
        // Whichever toolbar is created second adds the strut, so when each is created once, the
        // top toolbar gets exactly one 25-pixel strut at its start in either order.
        if (topToolBar != null) {
            // Force height
            topToolBar.add(Box.createHorizontalStrut(25), 0);
        }
    }

    /**
     * Populate a toolbar with the given panel as source
     */
    private void populateToolBar(JToolBar toolBar, ViewPanel sourcePanel) {
        toolBar.invalidate();
        toolBar.setFloatable(false);
        toolBar.setOpaque(false);
        // The first group goes from the source panel to this panel; the second, after the
        // separator, goes the other way.
        addActions(toolBar, sourcePanel, viewPanel);
        toolBar.add(ComponentFactory.createToolBarSeparator(toolBar));
        addActions(toolBar, viewPanel, sourcePanel);
        toolBar.revalidate();
    }

    /**
     * Add the actions from the first panel to the second panel to the given toolbar
     */
    private void addActions(JToolBar toolBar, ViewPanel panel1, ViewPanel panel2) {
        // panel1 != viewPanel is true for the source-to-this group, which therefore gets the
        // inverted direction: RIGHT on the left bar and DOWN on the top bar, while the reverse
        // group gets LEFT and UP.
        List<Action> actions = createActions(panel1, panel2, getDirection(toolBar, panel1 != viewPanel));
        for (Action action : actions) {
            JButton button = toolBar.add(action);
            // Mnemonic 0 removes any key underline from the button, and the action name becomes
            // its tooltip.
            button.setMnemonic(0);
            button.setToolTipText((String) action.getValue(Action.NAME));
            if (LookAndFeelManager.isIntelliJLnF()) {
                button.putClientProperty("JButton.buttonType", "square");
            }
        }
        // Glue after each group pushes its buttons towards the start of the bar.
        addGlue(toolBar);
    }

    private List<Action> createActions(ViewPanel panel1, ViewPanel panel2, ActionUtils.Direction direction) {
        List<Action> actions = new ArrayList<>();
        EnumSet<ViewPanel.ViewCapability> capabilities = panel1.getCapabilities();
        EnumSet<ViewPanel.ViewCapability> capabilities2 = panel2.getCapabilities();
        if (capabilities.contains(ViewPanel.ViewCapability.ViewDirectory) || capabilities.contains(ViewPanel.ViewCapability.ViewFile)) {
            if (capabilities2.contains(ViewPanel.ViewCapability.ViewDirectory) || capabilities2.contains(ViewPanel.ViewCapability.ViewFile)) {
                // The action is always built with this panel's model, whichever panel comes first.
                actions.add(new ChangeLocationAction(viewPanel.getModel(), panel1, panel2, direction));
            }
        }
        if (capabilities.contains(ViewPanel.ViewCapability.SelectFiles) && capabilities2.contains(ViewPanel.ViewCapability.ViewDirectory)) {
            // Copy/ Move files
            actions.add(new CopyFilesAction(viewPanel.getModel(), panel1, panel2, direction));
            actions.add(new MoveFilesAction(viewPanel.getModel(), panel1, panel2, direction));
        }
        return actions;
    }

    private void addGlue(JToolBar toolBar) {
        if (toolBar == topToolBar) {
            toolBar.add(Box.createHorizontalGlue());
        } else {
            toolBar.add(Box.createVerticalGlue());
        }
    }

    /**
     * Return the direction matching the containing toolbar, inverted when requested
     */
    private ActionUtils.Direction getDirection(JToolBar toolBar, boolean invert) {
        if (toolBar == leftToolBar) {
            if (invert) {
                return ActionUtils.Direction.RIGHT;
            } else {
                return ActionUtils.Direction.LEFT;
            }
        } else if (toolBar == topToolBar) {
            if (invert) {
                return ActionUtils.Direction.DOWN;
            } else {
                return ActionUtils.Direction.UP;
            }
        }
        // Any toolbar other than the two fields gets RIGHT.
        return ActionUtils.Direction.RIGHT;
    }

}
