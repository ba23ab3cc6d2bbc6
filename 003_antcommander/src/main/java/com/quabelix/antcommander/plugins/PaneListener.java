/*
 * Listens for resizes of a split pane and tab changes of a tabbed pane on behalf of one model.
 * Each resize places the divider from the "SplitPos" parameter of the left view panel's model, or
 * in the middle when that parameter is blank. A tab change stores the selected index in the
 * model's "SelectedTab" parameter and asks the panel manager for the panel at that tab.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class PaneListener implements ComponentListener, ChangeListener {

    private Model model;

    public PaneListener(Model model) {
        this.model = model;
    }

    @Override
    public final void componentHidden(ComponentEvent e) {
    }

    @Override
    public final void componentMoved(ComponentEvent e) {
    }

    @Override
    public final void componentResized(ComponentEvent e) {
        // The source must be a JSplitPane whose left component is a ViewPanel, since both casts
        // depend on it.
        JSplitPane splitPane = (JSplitPane) e.getComponent();
        ViewPanel viewPanel = (ViewPanel) splitPane.getLeftComponent();
        String splitPos = viewPanel.getModel().getParam("SplitPos");
        // Used when "SplitPos" is null or blank, putting the divider in the middle.
        double splitPosValue = 0.5;
        if (StringUtils.isNotBlank(splitPos)) {
            splitPosValue = Double.parseDouble(splitPos);
        }
        // Values above 1 are pixel positions, others are proportions
        if (splitPosValue > 1) {
            // For example, "300" places the divider at 300 pixels and "0.3" at 30 percent of the
            // pane; a value of exactly 1 counts as a proportion.
            splitPane.setDividerLocation((int) splitPosValue);
        } else {
            splitPane.setDividerLocation(splitPosValue);
        }
    }

    @Override
    public final void componentShown(ComponentEvent e) {
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // Runs later on the event thread and reads the tab pane's selection at that time.
        SwingUtilities.invokeLater(() -> {
            JTabbedPane tabPane = (JTabbedPane) e.getSource();
            int selectedIndex = tabPane.getSelectedIndex();
            // An index of -1 means no tab is selected; then nothing is stored.
            if (selectedIndex == -1) {
                return;
            }
            model.setParam("SelectedTab", selectedIndex + "");
            ActionUtils.getPanelManager(model).getPanelAt(0, tabPane.getSelectedIndex());
        });
    }

}
