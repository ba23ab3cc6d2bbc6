package com.quabelix.antcommander.plugins.image;

import com.quabelix.antcommander.file.FileComparators;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.PatternFileSelector2;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.antcommander.plugins.FilePopupMenu;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.image.tools.ThumbnailsActions;
import com.quabelix.antcommander.plugins.image.actions.ImageZoomUtils;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.GraphicsUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.components.ThumbnailList;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.DateUtils;
import com.quabelix.util.NoObfuscationName;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

/**
 * Panel showing thumbnail of images in a folder.
 */
@NoObfuscationName
public class ThumbnailsPanel extends ViewPanel {

	/**
	 * Keys of the model parameters read by this panel. A change to the width, height or sort key
	 * triggers a refresh through the property listener.
	 */
	public static final String THUMBNAIL_WIDTH = "ThumbnailWidth";
	public static final String THUMBNAIL_HEIGHT = "ThumbnailHeight";
	public static final String THUMBNAIL_SORT = "ThumbnailSort";
	public static final String CACHE_THUMBNAILS = "CacheThumbnails";

	private ThumbnailList<FileObject> tlImages;
	private JScrollPane scrollImage;

	/**
	 * Set only by refreshFiles. refresh() loads no files while it is null.
	 */
	private FileObject[] imageFiles; // Files to handle
	private AdvancedTextField atfSearch;
	private PatternFileSelector2 textFileSelector = new PatternFileSelector2();
	private ListSelectionListener imageSelectionListener;
	private PropertyChangeListener thumbnailPropertyListener;
	private int thumbnailWidth;
	private int thumbnailHeight;
	private Map<FileObject, ThumbnailInfo> thumbnailCache;
	private List<FileObject> paintedCache;

	private ThumbnailLoader imageLoader;
	private File imageCacheDir;
	private FileObject previousLocation;

	public ThumbnailsPanel(LocationModel model) throws PanelCreationException {
		super(model);
	}

	@Override
	public JComponent initUI() {
		registerThumbnailsActions();
		// Maps each file to its loaded info. renderThumbnail looks here first before queuing a
		// load.
		thumbnailCache = CollectionUtils.createWeakCache(20);
		// Files already queued for loading, so that a repaint does not queue them again. A file
		// listed here with no cached info is drawn without an icon.
		paintedCache = new ArrayList<>(20);
		// Thumbnails default to 50 x 70 when the model has no value. A zero in either dimension
		// turns thumbnail generation off.
		thumbnailWidth = getModel().getIntParam(THUMBNAIL_WIDTH, 50);
		thumbnailHeight = getModel().getIntParam(THUMBNAIL_HEIGHT, 70);
		tlImages = new ThumbnailList<>(thumbnailWidth, thumbnailHeight, (label, file) -> renderThumbnail(label, file));
		PanelViewUtils.applyStyle(getModel(), tlImages);
		scrollImage = PanelViewUtils.wrapInScrollPane(getModel(), tlImages);
		add(scrollImage, "center, push, grow");
		registerListeners();
		imageCacheDir = new File(IOUtils.getTempDirectory(getModel().getParent()), "AC-Thumbnails");
		// The directory is created only when caching is on, which is also the only case where
		// getThumbnail writes into it.
		if (getModel().getBoolParam(CACHE_THUMBNAILS) && !imageCacheDir.exists()) {
			imageCacheDir.mkdirs();
		}
		return scrollImage;
	}

	@Override
	public JToolBar initToolbar() {
		JToolBar bar = super.initToolbar();
		atfSearch = createSearchField();
		bar.add(atfSearch);
		return bar;
	}

	private AdvancedTextField createSearchField() {
		AdvancedTextField atfSearch;
		TextComponentUtils.link(atfSearch = new AdvancedTextField(getModel(), "SearchThumbnails"), (text) -> {
			filter(text);
		});
		atfSearch.enableBookmarkAndHistory();
		TextComponentUtils.addUndoRedoCapability(atfSearch);
		atfSearch.setAlignmentY(JComponent.CENTER_ALIGNMENT);
		registerKeyboardAction(act -> atfSearch.grabFocus(), KeyStroke.getKeyStroke(KeyEvent.VK_F, UIUtils.CTRL),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		atfSearch.setResizable(false);
		return atfSearch;
	}

	private void filter(String text) {
		refreshFiles(getModel().getLocation(), text);
		refresh();
	}

	private void registerThumbnailsActions() {
		new ThumbnailsActions(getModel());
	}

	private void registerListeners() {
		new FilePopupMenu(getModel(), tlImages, "Popup.File");
		addBrowseKeystrokes();
		// Keeps the model's selected files in step with the list selection.
		imageSelectionListener = evt -> {
			getModel().setSelectedFiles(tlImages.getSelectedValuesList().toArray(new FileObject[0]));
		};
		tlImages.addListSelectionListener(imageSelectionListener);

		thumbnailPropertyListener = evt -> {
			if (evt.getPropertyName().equals(THUMBNAIL_SORT)) {
				// Listed again, in the new order
				refreshFiles(getModel().getLocation(), atfSearch.getText());
			}
			if (evt.getPropertyName().equals(THUMBNAIL_WIDTH) || evt.getPropertyName().equals(THUMBNAIL_HEIGHT)) {
				thumbnailWidth = getModel().getIntParam(THUMBNAIL_WIDTH, 50);
				thumbnailHeight = getModel().getIntParam(THUMBNAIL_HEIGHT, 70);
				thumbnailCache.clear();
				paintedCache.clear();
			}
			if (evt.getPropertyName().equals(THUMBNAIL_WIDTH) || evt.getPropertyName().equals(THUMBNAIL_HEIGHT)
					|| evt.getPropertyName().equals(THUMBNAIL_SORT)) {
				refresh();
			}
		};
		getModel().getChangeListener().addPropertyChangeListener(thumbnailPropertyListener);

		EventUtils.onDoubleClick(tlImages, getModel().getActionContext().getAction("OpenExecute"));
	}

	@Override
	public void setNewLocation(FileObject newLocation) {
		// Deal with cache
		boolean reset = previousLocation == null || !previousLocation.getName().equals(newLocation.getName());
		if (reset) {
			atfSearch.setText("");
		}

		// Set new file
		refreshFiles(newLocation, atfSearch.getText());
		if (reset) {
			// Clean up thumbnails info
			thumbnailCache.clear();
			paintedCache.clear();
		} else {
			// Refresh changed thumbnails
			clearUpdateFiles();
		}
		refresh();

		// Refresh parent
		previousLocation = newLocation;
		super.setNewLocation(newLocation);
	}

	@Override
	public boolean accept(FileObject file) {
		return FileObjectUtils.isDirectory(file);
	}

	@Override
	public EnumSet<ViewCapability> getCapabilities() {
		return EnumSet.of(ViewCapability.ViewDirectory, ViewCapability.CopyTo, ViewCapability.SelectFiles);
	}

	/**
	 * Close the thumbnail panel and release resources.
	 */
	@Override
	public void close() {
		tlImages.removeListSelectionListener(imageSelectionListener);
		getModel().getChangeListener().removePropertyChangeListener(thumbnailPropertyListener);
		thumbnailCache.clear();
		paintedCache.clear();
		if (imageLoader != null) {
			imageLoader.stopRequested = true; // Stop images loading
		}
	}

	public ThumbnailList<FileObject> getImageList() {
		return tlImages;
	}

	public JScrollPane getScrollImage() {
		return scrollImage;
	}

	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	public int getThumbnailHeight() {
		return thumbnailHeight;
	}

	/**
	 * Search the image files in the given directory.
	 *
	 * @param location the folder in which to search for image files
	 * @param filter the filter to apply on the file names
	 */
	public void refreshFiles(FileObject location, String filter) {
		try {
			// A location that is not a folder leaves imageFiles as it was.
			if (location.getType() == FileType.FOLDER) {
				// A blank filter lists every image extension. A filter without a dot has the
				// extensions ANDed to it, and a filter with a dot is used as typed.
				if (filter.isBlank()) {
					filter = ".jpg | .jpeg | .gif | .png |.bmp";
				} else if (!filter.contains(".")) {
					filter += "& .jpg | .jpeg | .gif | .png |.bmp"; // must match extensions and filter
				}
				textFileSelector.setPattern(filter, new FileObject[0]);
				FileObject[] objects = location.findFiles(textFileSelector);
				// Sort files (by name while no order is chosen)
				Arrays.sort(objects, FileComparators.createComparator(getModel().getParam(THUMBNAIL_SORT)));
				imageFiles = objects;
			}
		} catch (IOException ex) {
			// On a read error imageFiles keeps its previous content.
			LogManager.logError(ex);
		}
	}

	/**
	 * Remove image files that have been updated from the cache.
	 */
	private void clearUpdateFiles() {
		// Without a "LastUpdateTime" client property nothing is pruned.
		Long clientProperty;
		if ((clientProperty = (Long) getClientProperty("LastUpdateTime")) == null) {
			return;
		}
		// A file is dropped if it no longer exists, was modified after that time, or cannot be
		// checked. Its next paint then queues it again.
		paintedCache.removeIf((file) -> {
			try {
				return !file.exists() ||
						file.getContent().getLastModifiedTime() > clientProperty;
			} catch (IOException e) {
				return true;
			}
		});
		thumbnailCache.entrySet().removeIf((entry) -> {
			try {
				return !entry.getKey().exists() ||
						entry.getKey().getContent().getLastModifiedTime() > clientProperty;
			} catch (IOException e) {
				return true;
			}
		});
	}

	/**
	 * Stop current thumbnail extraction, display the image files and restart thumbnail extraction.
	 */
	public void refresh() {
		// Stop an ongoing image loading
		if (imageLoader != null) {
			imageLoader.stopRequested = true;
			paintedCache.removeAll(imageLoader.fileQueue);
		}
		// Read and display info on images
		imageLoader = new ThumbnailLoader();
		imageLoader.start();

		if (imageFiles != null) {
			tlImages.getListModel().loadElements(Arrays.asList(imageFiles));
		}
	}

	/**
	 * Key stroke to stop the image loading while refresh is still going on and to restart the image loading.
	 */
	void addBrowseKeystrokes() {
		// Stop key stroke
		AbstractAction stopAction = new AbstractAction("StopBrowsing") { // NOI18N
			@Override
			public final void actionPerformed(ActionEvent evt) {
				// The flag is read between images, so loading stops after the current one.
				imageLoader.stopRequested = true;
			}
		};
		registerKeyboardAction(stopAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		registerKeyboardAction(stopAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Start key stroke
		AbstractAction restartAction = new AbstractAction("RestartBrowsing") { // NOI18N
			@Override
			public final void actionPerformed(ActionEvent evt) {
				// A new thread is started only once the previous one has ended. It begins with
				// empty queues.
				if (!imageLoader.isAlive()) {
					imageLoader = new ThumbnailLoader();
					imageLoader.start();
				}
			}
		};
		registerKeyboardAction(restartAction, KeyStroke.getKeyStroke(KeyEvent.VK_F5, UIUtils.CTRL), JComponent.WHEN_IN_FOCUSED_WINDOW);
		registerKeyboardAction(restartAction, KeyStroke.getKeyStroke(KeyEvent.VK_F5, UIUtils.CTRL), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * Load thumbnail for the given image: create thumbnail on demand and cache it.
	 *
	 * @param imageFile the image file
	 */
	ThumbnailInfo loadImageInfo(FileObject imageFile) throws Exception {
		// Folders get no info, and the loader then leaves their label untouched.
		if (FileObjectUtils.isDirectory(imageFile)) {
			return null;
		}

		// The result is null when thumbnails are disabled or ImageIO has no reader for the file.
		BufferedImage image = getLoadedImage(imageFile);

		// Get thumbnail
		BufferedImage thumbnail = getThumbnail(imageFile, image);

		// Update image info
		ThumbnailInfo info = new ThumbnailInfo();
		info.thumbnail = thumbnail;
		info.name = FileObjectNames.getDecodedBaseName(imageFile);
		info.path = FileObjectNames.getRelativePath(imageFile, getModel().getLocation());
		info.size = FileObjectUtils.formatSize(imageFile);
		info.dimension = getImageDimension(imageFile, image);
		DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
		info.date = formatter.format(DateUtils.toDateTime(FileObjectUtils2.getLastModifiedTime(imageFile)));

		// Add in the map
		thumbnailCache.put(imageFile, info);

		return info;
	}

	/**
	 * Return the thumbnail of the image, scaling it down and caching it if needed.
	 *
	 * @param imageFile the image file
	 * @param loadedImage the original image to rescale
	 */
	private BufferedImage getThumbnail(FileObject imageFile, BufferedImage loadedImage) throws Exception {
		if (loadedImage == null) {
			return null;
		}
		BufferedImage thumbnail;
		// An image that already fits both bounds is shown as is and never written to the cache.
		// This also covers images read back from the cache.
		if (loadedImage.getWidth() <= getThumbnailWidth() && loadedImage.getHeight() <= getThumbnailHeight()) {
			thumbnail = loadedImage;
		} else {
			thumbnail = ImageZoomUtils.resize(loadedImage, thumbnailWidth, thumbnailHeight);

			if (getModel().getBoolParam(CACHE_THUMBNAILS)) {
				// Only downscaled thumbnails are cached, always as JPEG. The folder is made here too, as
				// caching can be switched on from the toolbar after the panel was made.
				imageCacheDir.mkdirs();
				ImageIO.write(thumbnail, "jpg", getCacheFile(imageFile.getContent()));
			}
		}
		return thumbnail;
	}

	/**
	 * Return the loaded image, either from its content or from an existing thumbnail in the cache.
	 *
	 * @param imageFile the image file
	 * @throws Exception if image cannot be loaded
	 */
	private BufferedImage getLoadedImage(FileObject imageFile) throws Exception {
		if (getThumbnailWidth() == 0 || getThumbnailHeight() == 0) {
			return null; // no thumbnail to generate
		}

		BufferedImage image;
		try (FileContent content = imageFile.getContent()) {
			File cacheFile = getCacheFile(content);
			// A cached thumbnail takes the place of the original. Because its name encodes size,
			// modification time and thumbnail bounds, a changed file or a changed setting misses
			// the cache.
			if (cacheFile.exists()) {
				image = ImageIO.read(cacheFile);
			} else {
				try (InputStream inputStream = content.getInputStream()) {
					image = ImageIO.read(inputStream);
				}
			}
		}
		return image;
	}

	/**
	 * Return the cached thumbnail file
	 *
	 * @param content the file content
	 * @return the cached thumbnail
	 */
	private File getCacheFile(FileContent content) throws Exception {
		// For example, name "a.png", 2048 bytes, time t, and bounds 50 and 70 give
		// "a.png-2048-t-50-70".
		String name = content.getFile().getName()
				+ "-" + content.getSize()
				+ "-" + content.getLastModifiedTime()
				+ "-" + getThumbnailWidth()
				+ "-" + getThumbnailHeight();
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		byte[] bytes = messageDigest.digest(name.getBytes(StandardCharsets.UTF_8));
		// Signum 1 keeps the hex key non-negative. toString(16) drops leading zeros, so keys can
		// be shorter than 32 characters, but they stay consistent.
		BigInteger bigInt = new BigInteger(1, bytes);
		String key = bigInt.toString(16);
		return new File(imageCacheDir, key + ".jpg");
	}

	private String getImageDimension(FileObject imageFile, BufferedImage image) {
		if (image == null) {
			return "";
		}
		int width = image.getWidth();
		int height = image.getHeight();
		// A side equal to a bound suggests a scaled or cached copy, so the true size is read from
		// the original file. A failed read gives "".
		if (width == getThumbnailWidth() || height == getThumbnailHeight()) {
			try (FileContent content = imageFile.getContent();
					InputStream inputStream = content.getInputStream()) {
				Dimension imageSize = GraphicsUtils.getImageSize(inputStream);
				return imageSize.width + " x " + imageSize.height; // NOI18N
			} catch (Exception e) {
				return "";
			}
		}
		return width + " x " + height; // NOI18N
	}

	/**
	 * Refresh the UI when the image has been loaded.
	 */
	void showImageInfo(ThumbnailInfo imageInfo, JLabel imageLabel) {
		if (imageInfo == null) {
			imageLabel.setIcon(null);
		} else {
			if (imageInfo.thumbnail == null) {
				imageLabel.setIcon(null);
			} else {
				imageLabel.setIcon(new ImageIcon(imageInfo.thumbnail));
			}
			imageLabel.setText(imageInfo.name);
			imageLabel.setToolTipText(
					"<html>" //NOI18N
							+ "<body>" //NOI18N
							+ "<b>Name:</b> " + imageInfo.path + "<br>" //NOI18N
							+ "<b>Size:</b> " + imageInfo.size + "<br>" //NOI18N
							+ "<b>Dimension:</b> " + imageInfo.dimension + "<br>" //NOI18N
							+ "<b>Date:</b> " + imageInfo.date + "<br>" //NOI18N
							+ "</body>" //NOI18N
							+ "</html>"); //NOI18N
		}
	}

	/**
	 * Change the icon of the label according to the given image if in thumbnail cache. Launch the thumbnail extraction
	 * in a thread if none.
	 *
	 * @param label the renderer which must be changed
	 * @param imageFile the image for which to change
	 */
	private JLabel renderThumbnail(JLabel label, FileObject imageFile) {
		ThumbnailInfo thumbnailInfo;
		thumbnailInfo = thumbnailCache.get(imageFile);
		label.setText(FileObjectNames.getDecodedBaseName(imageFile));
		label.setToolTipText("<html><body><b>Name:</b> " //NOI18N
				+ FileObjectNames.getRelativePath(imageFile, getModel().getLocation()) + "</body></html>"); //NOI18N
		// A painted file without info has no icon yet and is not queued again.
		if (thumbnailInfo != null || paintedCache.contains(imageFile)) {
			showImageInfo(thumbnailInfo, label);
		} else {
			// Remember the image so it is only queued once
			paintedCache.add(imageFile);
			int index = tlImages.getListModel().indexOf(imageFile);
			// A local copy keeps all three entries in the same loader even if refresh swaps
			// imageLoader.
			ThumbnailLoader loader = imageLoader;
			loader.labelQueue.add(label);
			// The three deques are pushed and popped together and must stay the same length and
			// order. The index is taken at paint time. The file goes in last, as the loader waits
			// on the file queue.
			loader.indexQueue.add(index);
			loader.fileQueue.add(imageFile);
		}
		return label;
	}

	/*
	 * Thread that loads the thumbnails of the queued images until it is asked to stop.
	 */
	final class ThumbnailLoader extends Thread {

		/**
		 * These are concurrent deques because the Swing thread adds to them while the loader
		 * thread pops from them.
		 */
		ConcurrentLinkedDeque<FileObject> fileQueue = new ConcurrentLinkedDeque<>();
		ConcurrentLinkedDeque<JLabel> labelQueue = new ConcurrentLinkedDeque<>();
		ConcurrentLinkedDeque<Integer> indexQueue = new ConcurrentLinkedDeque<>();
		volatile boolean stopRequested = false;
		private ThumbnailsPanel panel;

		ThumbnailLoader() {
			panel = ThumbnailsPanel.this;
			setPriority(Thread.MIN_PRIORITY);
			setName("Thumbnail loader"); // NOI18N
		}

		@Override
		public final void run() {
			// When idle the loader polls every 500 ms, so a stop request takes effect within about
			// that time.
			while (!stopRequested) {
				if (fileQueue.isEmpty()) {
					try {
						sleep(500);
					} catch (InterruptedException ignored) {
					}
					continue;
				}
				FileObject imageFile = fileQueue.pop();
				JLabel label = labelQueue.pop();
				Integer index = indexQueue.pop();
				try {
					ThumbnailInfo info = panel.loadImageInfo(imageFile);
					if (info != null) {
						info.rowIndex = index;
						// Label and row updates must run on the Swing thread. The row change makes
						// the list repaint that row.
						SwingUtilities.invokeLater(() -> {
							panel.showImageInfo(info, label);
							panel.tlImages.getListModel().fireRowChanged(info.rowIndex);
						});
					}
				} catch (Exception ex) {
					// A failure is shown as the panel tooltip and logged, and the loop goes on
					// with the next file.
					panel.setToolTipText("Error: " + ex.getMessage()); // NOI18N
					LogManager.logError(ex);
				}
			}
		}
	}

	/**
	 * Hold information of the thumbnail.
	 */
	static final class ThumbnailInfo {
		Image thumbnail;
		String name;
		String path;
		String size;
		String dimension;
		String date;
		/**
		 * The list row at the time the file was queued, used to repaint that row.
		 */
		int rowIndex;
	}
}
