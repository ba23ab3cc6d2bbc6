package com.quabelix.antcommander.plugins.image.actions;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.quabelix.actions.PropertyAction;
import com.quabelix.model.Model;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;

/**
 * "AutoRotate" setting: images are turned as their EXIF orientation says.
 */
public final class RotationUtils extends PropertyAction {

	public RotationUtils(Model model) {
		super(model, "AutoRotate");
	}

	/**
	 * The image turned and flipped as the EXIF orientation (1 to 8) of the file says; the image
	 * itself when the file has none.
	 */
	public static BufferedImage autoRotate(FileObject file, BufferedImage image) {
		int orientation = 1;
		try (FileContent content = file.getContent(); InputStream in = content.getInputStream()) {
			Metadata metadata = ImageMetadataReader.readMetadata(in);
			ExifIFD0Directory exif = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (exif != null && exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
				orientation = exif.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			}
		} catch (Exception e) {
			return image; // No readable metadata
		}
		return switch (orientation) {
			case 2 -> RotateFlipAction.transform(image, "FlipH");
			case 3 -> RotateFlipAction.transform(RotateFlipAction.transform(image, "FlipH"), "FlipV");
			case 4 -> RotateFlipAction.transform(image, "FlipV");
			case 5 -> RotateFlipAction.transform(RotateFlipAction.transform(image, "Rotate90CW"), "FlipH");
			case 6 -> RotateFlipAction.transform(image, "Rotate90CW");
			case 7 -> RotateFlipAction.transform(RotateFlipAction.transform(image, "Rotate90CCW"), "FlipH");
			case 8 -> RotateFlipAction.transform(image, "Rotate90CCW");
			default -> image;
		};
	}
}
