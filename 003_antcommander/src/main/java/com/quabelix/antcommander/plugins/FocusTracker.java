package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.ui.WindowUtils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Track the focus panel on the model.
 * The focus is set only if the focused panel is a ViewPanel. 
 */
public final class FocusTracker implements AWTEventListener {
	
	/**
	 * Single tracker, created lazily under the class lock by getInstance.
	 */
	private static FocusTracker instance;
	
	private ViewPanel focusedPanel;
	private Component lastFocusedComponent, savedFocusComponent;
	private boolean activated;
	
	private FocusTracker() {
		super();
	}
	
	/**
	 * Return the main instance of the focus tracker.
	 */
	public synchronized static FocusTracker getInstance() {
		if (instance != null)
			return instance;
		
		instance = new FocusTracker();
		// Watch for focus and mouse events
		Toolkit.getDefaultToolkit().addAWTEventListener(instance, AWTEvent.FOCUS_EVENT_MASK);
		Toolkit.getDefaultToolkit().addAWTEventListener(instance, AWTEvent.MOUSE_EVENT_MASK);
		
		return instance;
	}
	
	@Override
	public final void eventDispatched(final AWTEvent event) {
		// Detect mouse presses, clicks and focus gain on panel
		if (event.getID() != MouseEvent.MOUSE_PRESSED && event.getID() != MouseEvent.MOUSE_CLICKED && event.getID() != FocusEvent.FOCUS_GAINED)
			return;
		ViewPanel viewPanel = findViewPanel(event.getSource());
		// The source is not in an ViewPanel
		if (viewPanel == null)
			return;
		// Check event cause
		if (event instanceof FocusEvent && ((FocusEvent) event).getCause() == FocusEvent.Cause.UNKNOWN && !(((FocusEvent) event).getOppositeComponent() instanceof ViewFrame))
			return;
		// Focus gained by a window activation after the first focus
		boolean activate = event instanceof FocusEvent && ((FocusEvent) event).getCause() == FocusEvent.Cause.ACTIVATION && activated;
		// Window activations are handled only after the first tracked event. They are ignored
		// within 100 ms of the last window closing, so closing a dialog gives no reload.
		if (activate && System.currentTimeMillis() - WindowUtils.getLastWindowClosed() > 100) {
			// Reload is needed only for standard view panels
			if (PanelViewUtils.isStandardModel(viewPanel)) {
				// The window is taken from the event's panel model.
				var listWindow = viewPanel.getModel().getParent();
				PanelLayout pm = ActionUtils.getPanelManager(listWindow);
				int selIndex = pm.getSelectedIndex2();
				// The predicate always returns false, so it is used only to run the reload check
				// on the visited panels.
				pm.findPanel(panel -> {
					PanelViewUtils.autoReloadIfChanged(panel);
					return false;
				}, selIndex);
				return;
			}
			// Reload focus panel
			else if (viewPanel.isFocused()) {
				PanelViewUtils.autoReloadIfChanged(focusedPanel);
				return;
			}
		}
		// Skip if just activate for standard view
		if (activate && PanelViewUtils.isStandardModel(viewPanel))
			return;
		// Save last component focused
		if (!viewPanel.isFocused()) {
			lastFocusedComponent = (Component) event.getSource();
			if (PanelViewUtils.isStandardModel(viewPanel))
				savedFocusComponent = lastFocusedComponent;
		}
		setFocusedPanel(viewPanel);
		// From here on, activations may reload and setFocusedPanel reloads the newly focused
		// panel.
		activated = true;
	}

	/**
	 * Returns false when nothing was saved, or when the saved component's panel is already the
	 * focused one.
	 */
	public final boolean restoreFocus() {
		if (savedFocusComponent != null) {
			savedFocusComponent.requestFocus();
			ViewPanel panel = findViewPanel(savedFocusComponent);
			return setFocusedPanel(panel);
		}
		return false;
	}
	
	public final Component getLastFocusedComponent() {
		return lastFocusedComponent;
	}
	
	/**
	 * Set the focused panel.
	 */
	final boolean setFocusedPanel(ViewPanel viewPanel) {
		// Null, unchanged or non-focusable panels return false and fire no "SelectedPanel" change.
		if (viewPanel == null || viewPanel == focusedPanel || !viewPanel.isFocusable())
			return false;
		// Unfocus previous
		if (focusedPanel != null)
			focusedPanel.setFocused(false);
		// Not focused : check saved focus
		if (!viewPanel.isFocused() && viewPanel != lastFocusedComponent && !viewPanel.isAncestorOf(lastFocusedComponent)) {
			lastFocusedComponent = PanelViewUtils.getViewComponent(viewPanel);
			if (PanelViewUtils.isStandardModel(viewPanel))
				savedFocusComponent = lastFocusedComponent;
		}
		// Focus on panel
		ViewPanel previousFocusedPanel = focusedPanel;
		focusedPanel = viewPanel;
		focusedPanel.setFocused(true);
		var frame = focusedPanel.getModel().getParent();
		// The old value is null on the first focus.
		frame.getChangeListener().firePropertyChange("SelectedPanel", previousFocusedPanel, focusedPanel);
		// Reload focus panel
		if (activated) {
			// Reload the panel if its content changed
			PanelViewUtils.autoReloadIfChanged(focusedPanel);
			// Set the focus on the component itself (tree, table) to be able to navigate in it
			if ((lastFocusedComponent instanceof JToolBar || lastFocusedComponent instanceof JScrollPane || lastFocusedComponent instanceof JPanel) && !focusedPanel.isAncestorOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()))
				PanelViewUtils.getViewComponent(focusedPanel).requestFocus();
		}
		return true;
	}
	
	/**
	 * Walks up the parents. Returns null for non-components or components outside any ViewPanel.
	 */
	private static ViewPanel findViewPanel(Object source) {
		if (!(source instanceof Component))
			return null;
		Component comp = (Component) source;
		while (comp != null && !(comp instanceof ViewPanel)) {
			comp = comp.getParent();
		}
		return (ViewPanel) comp;
	}

	/**
	 * Return the focused panel.
	 */
	final ViewPanel getFocusedPanel() {
		return focusedPanel;
	}
}
