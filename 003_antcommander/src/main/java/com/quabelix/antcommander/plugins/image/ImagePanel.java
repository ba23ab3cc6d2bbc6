/*
 * Shows a single image file in a centred label inside a scroll pane, and feeds the status bar with
 * its dimensions, zoom percent, file size, modification time and position among its siblings.
 * setNewLocation removes the old resize listener and reads the file into bufImage, then applies
 * the configured zoom. Files under 1,000,000 bytes are read on the calling thread and larger ones
 * in the background with a progress bar. bufImage keeps the decoded original and zoomedImage the
 * displayed copy, and scale is the ratio of their widths, recomputed in setZoomedImage. accept
 * limits the panel to common raster extensions, plus SVG when the application reports pro.
 */
package com.quabelix.antcommander.plugins.image;

import com.quabelix.antcommander.store.SvgRenderer;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.image.actions.ImageZoomUtils;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.io.LogManager;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.util.NoObfuscationName;
import com.quabelix.util.StringUtils;

import java.awt.Dimension;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.commons.vfs2.FileObject;

/**
 * Image panel to display images: jpeg, gif, png, bmp and, in the pro version, svg.
 */
@NoObfuscationName
public class ImagePanel extends ViewPanel {
	private final static DateTimeFormatter FILE_TIME_FORMATTER = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);
	private JLabel jlImage;
	protected BufferedImage bufImage;
	protected BufferedImage zoomedImage;
	protected JScrollPane scrollImage;
	protected double scale = 1d;
	protected ComponentListener resizeListener;

	public ImagePanel(LocationModel model) throws PanelCreationException {
		super(model);
	}

	@Override
	public JComponent initUI() {
		jlImage = new JLabel();
		jlImage.setHorizontalAlignment(SwingConstants.CENTER);
		PanelViewUtils.applyStyle(getModel(), jlImage);
		scrollImage = PanelViewUtils.wrapInScrollPane(getModel(), jlImage);
		add(scrollImage, "center, push, grow");
		return scrollImage;
	}

	@Override
	public void setNewLocation(FileObject newLocation) {
		// zoomImage registers a new resize listener for each loaded image, so the previous one
		// must go first or listeners would pile up across locations.
		if (resizeListener != null) {
			removeComponentListener(resizeListener);
			resizeListener = null;
		}
		try {
			// getSize can itself throw IOException, handled below. In the background branch,
			// failures go to the error callback instead, which clears the display and logs in the
			// same way.
			if (newLocation.getContent().getSize() < 1000000) {
				readImage(newLocation);
				zoomImage();
			} else {
				AsyncUIUtils.<BufferedImage> executeWithProgressBar(() -> readImage(newLocation), img -> zoomImage(), ex -> {
					setZoomedImage(null);
					LogManager.logInfo("# Failed to read " + FileObjectNames.getDisplayName(newLocation) + ": " + ex.getMessage());
				}, () -> {
				}, getModel().getRscString("Progress.Loading.text"));
			}
		} catch (IOException e) {
			// Clearing the display keeps the previous image from staying visible for a file that
			// could not be read.
			setZoomedImage(null);
			LogManager.logInfo("# Failed to read " + FileObjectNames.getDisplayName(newLocation) + ": " + e.getMessage());
			if (e.getCause() != null) {
				LogManager.logInfo("Cause: " + e.getCause().getMessage());
			}
		}
		// Runs after failures too, and in the background branch it runs before the image has
		// finished loading.
		super.setNewLocation(newLocation);
	}

	/**
	 * Stores the result in bufImage as well as returning it, since zoomImage, setZoomedImage and
	 * the status bar read that field; ImageIO yields null when no reader handles the format.
	 */
	private BufferedImage readImage(FileObject imageFile) throws IOException {
		try {
			// The extension test is case-insensitive, so "Logo.SVG" also goes to the SVG renderer.
			if (imageFile.getName().getBaseName().toLowerCase().endsWith(".svg")) {
				bufImage = SvgRenderer.render(imageFile);
			} else {
				bufImage = ImageIO.read(imageFile.getURL());
			}
		} catch (Exception ex) {
			// Try again another way in case VFS failed
			byte[] bytes = FileObjectUtils2.readBytes(imageFile);
			// The fallback reads the whole file into memory; a failure in this retry is not caught
			// here and reaches the caller.
			bufImage = ImageIO.read(new ByteArrayInputStream(bytes));
		}
		return bufImage;
	}

	/**
	 * When nothing was decoded, the display is cleared and no resize listener is registered;
	 * otherwise the "Zoom" parameter is applied through ImageZoomUtils.
	 */
	private BufferedImage zoomImage() {
		if (bufImage == null) {
			setZoomedImage(null);
			return null;
		}
		// Zoom if needed
		ImageZoomUtils.applyZoom(this, getModel().getParam("Zoom"));
		// Only Fit, FitLarge and Auto are reapplied on resize because they depend on the panel
		// size; fixed zoom levels stay as they are.
		resizeListener = EventUtils.onResizeFinished(this, ae -> {
			String zoom = getModel().getParam("Zoom");
			if ("Fit".equals(zoom) || "FitLarge".equals(zoom) || "Auto".equals(zoom)) {
				ImageZoomUtils.applyZoom(this, zoom);
			}
		}, 250);
		return zoomedImage;
	}

	@Override
	protected List<Supplier<String>> getStatusBarInfosSuppliers() {
		// The order of the suppliers sets the order of the status bar fields: dimensions, zoom,
		// file size, modification time, index.
		return List.of(
			() -> {
				if (bufImage == null) {
					return "";
				}
				return bufImage.getWidth() + " x " + bufImage.getHeight();
			},
			() -> {
				if (bufImage == null) {
					return "?";
				}
				// Truncates rather than rounds, e.g. scale 0.6667 shows "66 %".
				return (int)(getScale() * 100) + " %";
			}, 
			() -> {
				return FileObjectUtils.formatSize(getModel().getLocation());
			}, 
			() -> {
				LocalDateTime time = FileObjectUtils.readLastModified(getModel().getLocation());
				if (time == null) {
					return "";
				} else {
					return FILE_TIME_FORMATTER.format(time);
				}
			},
			() -> {
				if (getModel().getLocation() == null) {
					return "";
				}
				try {
					// Siblings are filtered with this panel's file selector. A location missing
					// from the list gives indexOf -1 and so "0 / n", and any exception, such as a
					// null parent, gives an empty field.
					FileObject[] files = getModel().getLocation().getParent().findFiles(PanelViewUtils.createFileSelector(this));
					int index = Arrays.asList(files).indexOf(getModel().getLocation());
					return (index+1) + " / " + files.length;
				} catch (Exception e){
					return "";
				}
			});
	}

	public double getScale() {
		return scale;
	}

	public BufferedImage getImage() {
		return bufImage;
	}

	public void setZoomedImage(BufferedImage zoomedImage) {
		// A null image clears the icon but keeps the old zoomedImage and scale fields.
		if (zoomedImage == null) {
			jlImage.setIcon(null);
			getStatusBar().refreshContent();
			return;
		}
		this.zoomedImage = zoomedImage;
		// Needs bufImage set; e.g. an 800-pixel-wide original shown 400 wide gives scale 0.5.
		scale = (double)zoomedImage.getWidth() / bufImage.getWidth();
		jlImage.setIcon(new ImageIcon(zoomedImage));
		getStatusBar().refreshContent();
	}

	public BufferedImage getZoomedImage() {
		return zoomedImage;
	}

	/**
	 * Adds visible scrollbar sizes back so the fit area is the whole pane, e.g. a 600-wide extent
	 * with a 15-wide vertical bar gives 615.
	 */
	public Dimension getFitDimension() {
		int width = scrollImage.getViewport().getExtentSize().width;
		int height = scrollImage.getViewport().getExtentSize().height;

		if (scrollImage.getVerticalScrollBar().isVisible()) {
			width += scrollImage.getVerticalScrollBar().getWidth();
		}
		if (scrollImage.getHorizontalScrollBar().isVisible()) {
			height += scrollImage.getHorizontalScrollBar().getHeight();
		}

		return new Dimension(width, height);
	}

	@Override
	public boolean accept(FileObject file) {
		if (FileObjectUtils.isDirectory(file)) {
			return false;
		}
		String s = file.getName().getBaseName().toLowerCase();
		if (getModel().getApp().isPro() && s.endsWith(".svg")) {
			return true;
		}
		// s is already lower-cased, so "PHOTO.JPG" matches ".jpg".
		return StringUtils.endsWithAny(s, ".jpg", ".jpeg", ".gif", ".png", ".bmp");
	}

	@Override
	public EnumSet<ViewCapability> getCapabilities() {
		return EnumSet.of(ViewCapability.ViewFile);
	}

	@Override
	public void close() {
		if (resizeListener != null) {
			removeComponentListener(resizeListener);
		}
	}
}
