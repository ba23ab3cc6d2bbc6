// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import com.quabelix.model.Model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Image files. */
public final class IOImage {

	private IOImage() {
	}

	/**
	 * Writes the image in the format of the file's extension (png when it has none ImageIO knows);
	 * returns whether it was written.
	 */
	public static boolean saveImage(Model model, BufferedImage image, File f) {
		String name = f.getName();
		String format = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "png";
		try {
			BufferedImage toWrite = image;
			if (format.matches("jpe?g|bmp") && image.getColorModel().hasAlpha()) {
				toWrite = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				toWrite.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
			}
			if (ImageIO.write(toWrite, format, f)) {
				return true;
			}
			return ImageIO.write(image, "png", f);
		} catch (IOException e) {
			LogManager.logError(e);
			return false;
		}
	}
}
