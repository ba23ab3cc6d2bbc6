/*
 * Paints a viewport background by tiling one image. For a plain file, the file's bytes are the
 * image. For a folder, a random .jpg among its direct children is used; if there is none, a random
 * .zip there is opened as a file system and a .jpg is picked from its top level. An optional
 * brightness filter is applied once, in the constructor. Any failure is logged and leaves the
 * image null, so only the default viewport background is painted.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.io.LogManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.FileNotFoundException;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JViewport;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileType;

/**
 * A viewport for thumbnail panel that paints either an image icon
 * or a transformed RGB image.
 */
public final class ThumbnailViewport extends JViewport {
	
	private ImageIcon image;
	/**
	 * Used only to pick which matching file becomes the background.
	 */
	private Random random = new Random();
	
	public ThumbnailViewport(FileObject file) {
		this(file, 0);
	}

	public ThumbnailViewport(FileObject file, float brightness) {
		super();
		try {
			byte[] imageBytes;
			if (file.getType() == FileType.FOLDER) {
				FileObject[] tempFiles = file.findFiles(new ExtensionFileSelector("jpg"));
				if (tempFiles.length == 0) {
					FileObject[] zipFiles = file.findFiles(new ExtensionFileSelector("zip"));
					if (zipFiles.length == 0)
						throw new FileNotFoundException("# No files found in " + FileObjectNames.getDisplayName(file));
					else {
						FileObject randFile = zipFiles[random.nextInt(zipFiles.length)];
						FileObject zipRoot = randFile.getFileSystem().getFileSystemManager().createFileSystem(randFile);
						tempFiles = zipRoot.findFiles(new ExtensionFileSelector("jpg"));
					}
				}
				// If the zip holds no .jpg, nextInt(0) throws, and the catch below logs it.
				FileObject randFile = tempFiles[random.nextInt(tempFiles.length)];
				imageBytes = randFile.getContent().getByteArray();
			}
			else
				imageBytes = file.getContent().getByteArray();
			// Bytes that do not decode give an icon with non-positive size, which paintComponent
			// skips.
			image = new ImageIcon(imageBytes);
			// If brightness > 1 (percentage), lower it to use percentage instead
			if (brightness > 1 || brightness < -1)
				brightness = brightness / 100;
			// Transform the RGB image instead of painting with transparency
			if (brightness != 0) {
				RGBImageFilter filter = new BrightnessFilter(brightness);
				FilteredImageSource source = new FilteredImageSource(image.getImage().getSource(), filter);				image = new ImageIcon(createImage(source));
			}
		} catch (Exception e) {
			LogManager.logError(e);
		}
	}
	
	@Override
	public final void paintComponent(Graphics g) {
		super.paintComponent(g);
		Dimension size = getSize();
		// Each tile is placed at multiples of the icon size until the viewport is covered; the
		// last row and column are clipped.
		if (image != null && image.getIconWidth() > 0 && image.getIconHeight() > 0) {
			// Fill the viewport just like desktop background
			for (int y = 0; y < size.height; y += image.getIconHeight()) {
				for (int x = 0; x < size.width; x += image.getIconWidth()) {
					image.paintIcon(this, g, x, y);
				}
			}
		}
	}
	
	static final class BrightnessFilter extends RGBImageFilter {
		
		private float brightness;
		
		public BrightnessFilter(float brightness) {
			// filterRGB ignores x and y, so palette colors can be filtered directly.
			this.canFilterIndexColorModel = true;
			this.brightness = brightness;
		}

		@Override
		public final int filterRGB(int x, int y, int argb) {
			int r = (argb >> 16) & 0xff;
			int g = (argb >>  8) & 0xff;
			int b = (argb      ) & 0xff;
			if (brightness > 0) {
				// Moves each channel toward white by the fraction; for example r=100 with 0.5
				// gives 100+156*0.5=178. The min clamps r=255, which would otherwise reach 256.
				int newr = Math.min(255, (int) (r + (256 - r) * brightness));
				int newg = Math.min(255, (int) (g + (256 - g) * brightness));
				int newb = Math.min(255, (int) (b + (256 - b) * brightness));
				argb = argb & 0xff000000 | newr << 16 | newg << 8 | newb;
			}
			else {
				// Scales each channel toward black; for example r=200 with -0.25 gives 150, and -1
				// gives 0. Alpha is kept by the mask.
				int newr = (int) (r + r * brightness);
				int newg = (int) (g + g * brightness);
				int newb = (int) (b + b * brightness);
				argb = argb & 0xff000000 | newr << 16 | newg << 8 | newb;
			}
			return argb;
		}
	}

	static final class ExtensionFileSelector implements FileSelector {
		
		private String extension;
		
		ExtensionFileSelector(String extension) {
			this.extension = extension;
		}
		
		@Override
		public final boolean includeFile(FileSelectInfo fileSelectInfo) throws Exception {
			// A case-insensitive suffix match, so "PHOTO.JPG" matches while ".jpeg" does not.
			return fileSelectInfo.getFile().getName().getBaseName().toLowerCase().endsWith("." + extension);
		}
		
		@Override
		public final boolean traverseDescendents(FileSelectInfo fileSelectInfo) throws Exception {
			// Only the base folder (depth 0) is descended into, so matches come from its direct
			// children.
			return fileSelectInfo.getDepth() <= 0;
		}
		
	}

}
