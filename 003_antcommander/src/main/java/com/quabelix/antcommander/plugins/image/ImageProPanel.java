/*
 * Shows images in a CheckeredImageView instead of the inherited label and scroll pane, adding
 * wheel, click and Ctrl-key zoom and Ctrl-arrow navigation, with optional auto-rotation. Loading
 * and the status bar come from ImagePanel. setZoomedImage and getFitDimension are overridden to
 * target the view, because initUI never builds the parent's label or scroll pane. initUI calls
 * initListeners, which creates the zoom helpers that mouseWheelMoved uses.
 */
package com.quabelix.antcommander.plugins.image;

import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.image.actions.ImageZoomUtils;
import com.quabelix.antcommander.plugins.image.actions.RotationUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.UIUtils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Image panel with zoom shortcuts, mouse wheel zoom and optional auto-rotation.
 */
public class ImageProPanel extends ImagePanel implements MouseWheelListener {
	private CheckeredImageView jivPreview;
	private ImageZoomUtils zoomIn;
	private ImageZoomUtils zoomOut;

	public ImageProPanel(LocationModel model) throws PanelCreationException {
		super(model);
	}

	@Override
	public JComponent initUI() {
		jivPreview = new CheckeredImageView();
		jivPreview.setFocusable(true);
		initListeners();
		add(jivPreview, "center, push, grow");
		return jivPreview;
	}

	public void initListeners() {
		// Sets the AutoRotate action's selected state from the stored parameter so its toggle
		// matches the current setting.
		getModel().getActionContext().getAction("AutoRotate").putValue(Action.SELECTED_KEY, getModel().getBoolParam("AutoRotate"));
		// Listeners and shortcuts for zoom
		EventUtils.onDoubleClick(jivPreview, getModel().getActionContext().getAction("ZoomFit"));
		jivPreview.addMouseWheelListener(this);
		EventUtils.onClick(jivPreview, me -> {
			// A triple click resets to ZoomOne, while a double click is bound to ZoomFit above;
			// popup-trigger clicks are ignored.
			if (!me.isPopupTrigger() && me.getClickCount() == 3) {
				getModel().getActionContext().getAction("ZoomOne").actionPerformed(new ActionEvent(me.getSource(), me.getID() + 1, me.paramString()));
			}
		});
		// The in and out step strings are reciprocal, and each step is bound to two key codes
		// (main keyboard and keypad).
		zoomIn = new ImageZoomUtils(getModel(), "ZoomIn", "9/8");
		addShortcut(KeyEvent.VK_PLUS, zoomIn);
		addShortcut(KeyEvent.VK_ADD, zoomIn);
		zoomOut = new ImageZoomUtils(getModel(), "ZoomOut", "8/9");
		addShortcut(KeyEvent.VK_MINUS, zoomOut);
		addShortcut(KeyEvent.VK_SUBTRACT, zoomOut);
		addShortcut(KeyEvent.VK_1, getModel().getActionContext().getAction("ZoomOne"));
		// Listeners and shortcuts to navigate between images
		addShortcut(KeyEvent.VK_LEFT, getModel().getActionContext().getAction("PreviousDirFile"));
		addShortcut(KeyEvent.VK_RIGHT, getModel().getActionContext().getAction("NextDirFile"));
	}

	private void addShortcut(int keyCode, Action action) {
		// Every shortcut needs Ctrl and is registered under the action's Action.DEFAULT value,
		// e.g. Ctrl+Right runs NextDirFile.
		EventUtils.addShortcut(this, 1, keyCode, UIUtils.CTRL, (String)action.getValue(Action.DEFAULT), action);
	}

	@Override
	public void setZoomedImage(BufferedImage zoomedImage) {
		if (zoomedImage == null) {
			jivPreview.setImage((Image) null);
			getStatusBar().refreshContent();
			return;
		}
		this.zoomedImage = zoomedImage;
		// scale is taken before rotation, so an auto-rotated image still reports the zoom against
		// the original width.
		scale = (double)zoomedImage.getWidth() / bufImage.getWidth();
		if (getModel().getBoolParam("AutoRotate")) {
			zoomedImage = RotationUtils.autoRotate(getModel().getLocation(), zoomedImage);
		}
		jivPreview.setImage(zoomedImage);
		getStatusBar().refreshContent();
	}

	@Override
	public Dimension getFitDimension() {
		// The view has no scrollbars, so its full size is the fit area.
		return jivPreview.getSize();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		double scale = jivPreview.getScale();
		// Negative rotation zooms in; zero or positive zooms out. The actions get a null event.
		if (mwe.getWheelRotation() < 0) { // up
			zoomIn.actionPerformed(null);
		} else {
			zoomOut.actionPerformed(null);
		}
		scale = jivPreview.getScale();
		// Update status bar
		statusBar.refreshContent();
	}
}
