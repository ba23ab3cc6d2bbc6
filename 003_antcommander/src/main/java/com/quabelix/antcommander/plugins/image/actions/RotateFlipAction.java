/*
 * Runs the quarter-turn or flip that its action id names on the zoomed image of an image panel,
 * and shows the result. transform does the work with an AffineTransform and is also used by
 * RotationUtils. An unknown operation returns the image unchanged.
 */
package com.quabelix.antcommander.plugins.image.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.image.ImagePanel;
import com.quabelix.model.Model;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Turns or flips the shown image: "Rotate90CW", "Rotate90CCW", "FlipH" or "FlipV" (the id).
 */
public final class RotateFlipAction extends DefaultAction {

	private final String operation;

	public RotateFlipAction(Model model, String id) {
		super(model, id);
		this.operation = id;
		ActionUtils.setPanelClass(this, ImagePanel.class);
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		ImagePanel panel = (ImagePanel) ActionUtils.getActionPanel(this);
		// Works on the zoomed image, so the change applies to what is shown while the loaded image
		// stays as it was.
		if (panel.getZoomedImage() == null) {
			return false;
		}
		panel.setZoomedImage(transform(panel.getZoomedImage(), operation));
		return true;
	}

	static BufferedImage transform(BufferedImage image, String operation) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Quarter turns swap the width and height of the result; flips keep them.
		boolean turn = operation.startsWith("Rotate");
		AffineTransform transform = new AffineTransform();
		switch (operation) {
			case "Rotate90CW" -> {
				// Transforms apply last-added first. The rotation sends (x, y) to (-y, x), then
				// the shift by height moves it back into view. A 4x2 image becomes 2x4, and its
				// corner (0, 2) lands at (0, 0).
				transform.translate(height, 0);
				transform.rotate(Math.PI / 2);
			}
			case "Rotate90CCW" -> {
				// Rotating by -PI/2 sends (x, y) to (y, -x), and the shift by width brings it back
				// into view. The corner (0, 0) lands at (0, width), the bottom-left.
				transform.translate(0, width);
				transform.rotate(-Math.PI / 2);
			}
			case "FlipH" -> {
				// Mirrors x to -x and shifts by width, so column x moves to width - x. The FlipV
				// case does the same for rows.
				transform.translate(width, 0);
				transform.scale(-1, 1);
			}
			case "FlipV" -> {
				transform.translate(0, height);
				transform.scale(1, -1);
			}
			default -> {
				return image;
			}
		}
		// The result is always ARGB, so any transparency of the source survives the transform.
		BufferedImage result = new BufferedImage(turn ? height : width, turn ? width : height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, transform, null);
		g.dispose();
		return result;
	}
}
