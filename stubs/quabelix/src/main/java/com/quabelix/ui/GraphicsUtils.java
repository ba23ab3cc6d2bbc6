// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Image helpers. */
public final class GraphicsUtils {

	private GraphicsUtils() {
	}

	/** The size of the image in the stream, read from its header; IOException when no reader knows it. */
	public static Dimension getImageSize(InputStream in) throws IOException {
		try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
			Iterator<ImageReader> readers = stream == null ? null : ImageIO.getImageReaders(stream);
			if (readers == null || !readers.hasNext()) {
				throw new IOException("Unknown image format");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(stream);
				return new Dimension(reader.getWidth(0), reader.getHeight(0));
			} finally {
				reader.dispose();
			}
		}
	}

	/** A darker copy of the image. */
	public static Image darken(Image image) {
		BufferedImage copy = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return new RescaleOp(new float[] {0.6f, 0.6f, 0.6f, 1f}, new float[4], null).filter(copy, null);
	}
}
