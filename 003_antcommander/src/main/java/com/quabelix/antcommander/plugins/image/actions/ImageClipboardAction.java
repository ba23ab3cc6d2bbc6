/*
 * Provides the CopyImage action for image panels. When run, it puts the panel's full loaded image,
 * not the zoomed one, on the clipboard.
 */
package com.quabelix.antcommander.plugins.image.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.image.ImagePanel;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

/**
 * Copies the image of the image panel to the clipboard.
 */
public final class ImageClipboardAction extends DefaultAction {

	public ImageClipboardAction(Model model) {
		super(model, "CopyImage");
		ActionUtils.setPanelClass(this, ImagePanel.class);
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		ImagePanel panel = (ImagePanel) ActionUtils.getActionPanel(this);
		// Returns false without touching the clipboard when the panel has no image.
		if (panel.getImage() == null) {
			return false;
		}
		TransferableUtils.copyToClipboard(panel.getImage());
		return true;
	}
}
