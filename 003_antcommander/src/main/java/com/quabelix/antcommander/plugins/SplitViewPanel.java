package com.quabelix.antcommander.plugins;

import com.quabelix.ui.EventUtils;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * A split panel that can contains several view panels.
 */
public final class SplitViewPanel extends JPanel {
	
	/**
	 * Toolbar-wrapped panels, in order. Index 0 is the panel placed right of viewPanel.
	 */
	private List<ViewToolBarPanel> subPanels = new ArrayList<ViewToolBarPanel>();
	private JSplitPane splitPane;
	private ViewPanel viewPanel;

	/**
	 * The earlier panel goes on the left. The new panel is wrapped with a toolbar and goes on the
	 * right.
	 */
	public SplitViewPanel(ViewPanel earlierPanel, ViewPanel newAddedPanel) {
		super();
		setLayout(new BorderLayout());
		initSplitPane(earlierPanel);
		addSubPanel(newAddedPanel);
		splitPane.setRightComponent(subPanels.get(0));
	}
	
	/**
	 * Nests an existing split panel on the right side. Its left view panel is rewrapped, and its
	 * sub panels are adopted in order after it.
	 */
	public SplitViewPanel(ViewPanel earlierPanel, SplitViewPanel newAddedSplitPanel) {
	   super();
	   setLayout(new BorderLayout());
	   initSplitPane(earlierPanel);
	   // Check if vertical divider is used
	   boolean dividerOrientation = splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT;
	   // Add first panels of the second SplitViewPanel
	   addSubPanel(newAddedSplitPanel.viewPanel);
	   // The wrapped panel replaces the plain view panel as the nested pane's left component.
	   newAddedSplitPanel.splitPane.setLeftComponent(subPanels.get(0));
	   // Add the existing split panels
	   for (ViewToolBarPanel panel : newAddedSplitPanel.subPanels) {
	      // Check if the panel has no toolBar at this moment
	      if (dividerOrientation && panel.getTopToolBar() == null)
	         panel.createTopToolBar(earlierPanel);
	      else if (!dividerOrientation && panel.getLeftToolBar() == null)
	         panel.createLeftToolBar(earlierPanel);
	      subPanels.add(panel);
	   }
	   splitPane.setRightComponent(newAddedSplitPanel);
	}
	
	private void initSplitPane(ViewPanel leftPanel) {
		this.viewPanel = leftPanel;
		// Create a split pane in the orientation of the model
		boolean vertical = viewPanel.getModel().getBoolParam("SplitVertical", false);
		this.splitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, true);
		// Set the one touch expandable button
		this.splitPane.setOneTouchExpandable(true);
		// Add the first view panel
		this.splitPane.setLeftComponent(viewPanel);
		// Set the continuous layout
		this.splitPane.setContinuousLayout(true);
		// Remove the F6 and F8 key bindings of the split pane
		EventUtils.removeKeyStrokes(splitPane, new String[] {"F6", "F8"});
		// Add the split pane to this panel
		this.add(splitPane, BorderLayout.CENTER);
		// Restore the saved divider position and save it when it changes
		SwingUtilities.invokeLater(() -> {
			JSplitPane splitPane1 = splitPane;
			ViewPanel currentPanel = viewPanel;
			String dividerLocation = viewPanel.getModel().getParam("SplitPos");
			double pos = 0.5;
			if (!dividerLocation.isEmpty())
				pos = Double.parseDouble(dividerLocation);
			// Values above 1.0 are pixel positions and anything else is a fraction. "250" puts the
			// divider at 250 px with weight 0.5, "0.3" puts it at 30% with weight 0.3, and an
			// empty value gives 0.5.
			if (pos > 1.0) {
				splitPane1.setDividerLocation((int) pos);
				splitPane1.setResizeWeight(0.5);
			}
			else {
				splitPane1.setDividerLocation(pos);
				splitPane1.setResizeWeight(pos);
			}
			
			splitPane1.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, event -> {
				int size = splitPane1.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ? splitPane1.getWidth() : splitPane1.getHeight();
				// The position is saved as a fraction, e.g. a divider at 300 px in a 1000 px wide
				// pane stores "0.3".
				double dividerPos = (double) splitPane1.getDividerLocation() / size;
				currentPanel.getModel().setParam("SplitPos", dividerPos + "");
			});
		});
		
	}

	/**
	 * Vertical splits get a top toolbar and horizontal splits a left one. Toolbars are always
	 * created for the left view panel.
	 */
	private void addSubPanel(ViewPanel viewPanel) {
		ViewToolBarPanel newPanel = new ViewToolBarPanel(viewPanel);
		boolean bar = splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT;
		if (bar)
			newPanel.createTopToolBar(this.viewPanel);
		else
			newPanel.createLeftToolBar(this.viewPanel);
		subPanels.add(newPanel);
	}

	public ViewPanel getViewPanel() {
		return viewPanel;
	}

	public List<ViewToolBarPanel> getSubPanels() {
		return subPanels;
	}

	public JSplitPane getSplitPane() {
		return splitPane;
	}
}
