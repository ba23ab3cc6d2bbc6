package com.quabelix.antcommander.plugins.image;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import javax.swing.JTextArea;

import org.jdesktop.swingx.JXImageView;
import org.jdesktop.swingx.color.ColorUtil;

/**
 * A {@code JXImageView} extension that paints a checker board under the image.
 */
public final class CheckeredImageView extends JXImageView {

	private Paint checkerPaint; // The paint used to draw the checker texture

	/**
	 * Create an image view using the default checkered board colors and tile size.
	 */
	public CheckeredImageView() {
		// Squares alternate between the text area background and light gray, with 50-pixel tiles.
		Color bgColor = new JTextArea().getBackground(); // Background color of text areas
		Color fgColor = new Color(215, 215, 215); // Light gray
		int tileSize = 50;
		checkerPaint = ColorUtil.getCheckerPaint(bgColor, fgColor, tileSize);

	}

	@Override
	protected final void paintComponent(Graphics g) {
		// paint the checkered background
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(checkerPaint);
		// The checker fills the whole component first, so it shows through transparent pixels and
		// around the image.
		g.fillRect(0, 0, getWidth(), getHeight());
		Image image = getImage();
		if (image != null) {
			// Paint the image if it's not null
			// use the default rendering for large images, quality rendering otherwise
			Object renderHint = image.getWidth(null) > 2000 ?
					RenderingHints.VALUE_RENDER_DEFAULT :
					RenderingHints.VALUE_RENDER_QUALITY;
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, renderHint);
			// The image is centered on this point, or on getImageLocation() when set. For example,
			// a 400x300 view with a 200x100 image at scale 1 gives a top-left of (100, 100).
			Point2D location = new Point2D.Double(getWidth() / 2d, getHeight() / 2d);
			if (getImageLocation() != null) {
				location = getImageLocation();
			}
			Point2D finalLocation = new Point2D.Double();
			double width = getImage().getWidth(null) * getScale();
			double height = getImage().getHeight(null) * getScale();
			finalLocation.setLocation(location.getX() - width / 2d, location.getY() - height / 2d);
			g.drawImage(image, (int) finalLocation.getX(), (int) finalLocation.getY(), (int) width, (int) height, null);
		}
	}

}
