package com.quabelix.antcommander.plugins.image.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.image.ImagePanel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

/**
 * Zoom of the image panel. A zoom is "a:b" (scale a/b of the image), "a/b" (current scale times
 * a/b), "Fit" (the whole image in the panel), "FitLarge" or "Auto" (fit only images larger than
 * the panel) or "Ask" (a zoom entered by the user). The empty zoom is "Auto".
 */
public final class ImageZoomUtils extends DefaultAction {

	private final String zoom;

	public ImageZoomUtils(Model model, String id, String zoom) {
		super(model, id);
		this.zoom = zoom;
		ActionUtils.setPanelClass(this, ImagePanel.class);
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		ImagePanel panel = (ImagePanel) ActionUtils.getActionPanel(this);
		String value = zoom;
		if ("Ask".equals(zoom)) {
			value = DialogUtils.showInputDialog(getModel(), "ZoomAsk", text -> toScale(text, 1d, null) > 0 ? "" : "ZoomAsk.Invalid");
			if (value == null) {
				return false;
			}
		}
		applyZoom(panel, value);
		// Relative steps are not kept; other zooms stay for the next images
		if (!value.contains("/")) {
			panel.getModel().setParam("Zoom", value);
		}
		return true;
	}

	/**
	 * Shows the panel image at the given zoom.
	 */
	public static void applyZoom(ImagePanel panel, String zoom) {
		BufferedImage image = panel.getImage();
		if (image == null) {
			return;
		}
		double scale = toScale(zoom, panel.getScale(), fitScale(image, panel.getFitDimension()));
		if (scale <= 0) {
			return;
		}
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		panel.setZoomedImage(scale == 1d ? image : scaled(image, width, height));
	}

	/**
	 * Scales the image down to fit in width x height, keeping its proportions.
	 */
	public static BufferedImage resize(BufferedImage image, int width, int height) {
		double scale = Math.min(1d, fitScale(image, new Dimension(width, height)));
		return scaled(image, Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)));
	}

	/** The scale for a zoom, -1 when the zoom cannot be read; fit is null when not known. */
	private static double toScale(String zoom, double current, Double fit) {
		String value = zoom == null ? "" : zoom.trim();
		try {
			if (value.contains(":")) {
				String[] parts = value.split(":");
				return Double.parseDouble(parts[0].trim()) / Double.parseDouble(parts[1].trim());
			}
			if (value.contains("/")) {
				String[] parts = value.split("/");
				return current * Double.parseDouble(parts[0].trim()) / Double.parseDouble(parts[1].trim());
			}
		} catch (RuntimeException e) {
			return -1;
		}
		if (fit == null) {
			return -1;
		}
		if (value.equalsIgnoreCase("Fit")) {
			return fit;
		}
		if (value.isEmpty() || value.equalsIgnoreCase("FitLarge") || value.equalsIgnoreCase("Auto")) {
			return Math.min(1d, fit);
		}
		return -1;
	}

	private static double fitScale(BufferedImage image, Dimension area) {
		if (area.width <= 0 || area.height <= 0) {
			return 1d;
		}
		return Math.min((double) area.width / image.getWidth(), (double) area.height / image.getHeight());
	}

	private static BufferedImage scaled(BufferedImage image, int width, int height) {
		// Opaque images stay opaque: the thumbnail cache writes them as JPEG, which has no alpha.
		BufferedImage result = new BufferedImage(width, height, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return result;
	}
}
