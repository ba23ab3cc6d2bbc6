/*
 * Holds the files of one file operation, hands them out through an iterator that a background
 * worker walks, and shows a Swing progress panel for it. The selected files feed the iterator, or
 * the pending files when none are selected, each list with its own cursor. confirmMappings asks
 * the user about existing targets first and records each choice in mappings, which
 * getMappedChildren and resolveTarget later consult. Pause and cancel buttons set volatile flags
 * that the iterator polls on the worker thread, while a timer on the event thread redraws progress
 * from the cursors.
 */
package com.quabelix.antcommander.file;

import com.quabelix.antcommander.browse.FileConflictPanel;
import com.quabelix.antcommander.browse.FilesConflictPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.DoubleProgressBar;
import com.quabelix.util.UnsafeFunction;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;
import jiconfont.swing.Theme;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

public final class FileQueue implements Iterable<FileObject> {

	// Source and target root folder
	private FileObject source;
	private FileObject target;

	private String operationName;
	private long totalSize;

	// Ordered selected files
	private List<FileObject> selectedFiles = new ArrayList<>();
	private int selectedIndex;

	/**
	 * Lists the target-side children of a selected file; the default lists none, so no child
	 * conflicts are found until setChildLister supplies one.
	 */
	private Function<FileObject, List<FileObject>> childLister = f -> Collections.emptyList();

	// Map of target files
	private Map<FileObject, FileObject> mappings = new HashMap<>();

	// Optional pending files when selectedFiles is empty
	private int pendingIndex;
	private List<FileObject> pendingFiles = new ArrayList<>();

	/**
	 * Concurrent because the worker and the event-thread timer both use it; the timer reads the
	 * "SwingWorker" entry to know when to stop.
	 */
	private Map<String, Object> properties = new ConcurrentHashMap<>();

	/**
	 * Volatile since the buttons set these flags on the event thread while the iterator reads them
	 * on the worker thread.
	 */
	private volatile boolean paused; // transient UI state
	private volatile boolean cancelled; // transient UI state

	// Cached UI panel
	private JPanel panel;
	private DoubleProgressBar progressBar;

	/**
	 * Set whenever the iterator hands out a selected file; it starts the clock for the estimated
	 * progress.
	 */
	private long startTime;

	public final void setSource(FileObject source) {
		this.source = source;
	}

	public final FileObject getSource() {
		return source;
	}

	public final FileObject getTarget() {
		return target;
	}

	public final void setTarget(FileObject target) {
		this.target = target;
	}

	public final void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public final void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	/**
	 * Percent done from the active cursor, e.g. selectedIndex 3 of 4 selected files gives 75; a
	 * single selected file with a known totalSize uses the time estimate instead.
	 */
	private int computeProgress() {
		if (selectedFiles.isEmpty()) {
			return pendingIndex * 100 / pendingFiles.size();
		} else if (selectedFiles.size() == 1 && totalSize > 0) {
			// Compute partial progress using totalSize if single file
			return computeEstimatedProgress();
		}
		return selectedIndex * 100 / selectedFiles.size();
	}

	/**
	 * Works on the file most recently handed out and gives 0 before the first one or when that
	 * file is smaller than totalSize. Otherwise elapsed milliseconds are divided by the size ratio
	 * scaled by 1000: a file equal to totalSize gives 1000, so 500 ms elapsed yields 50, capped at
	 * 100.
	 */
	private int computeEstimatedProgress() {
		if (selectedIndex == 0)
			return 0;
		FileObject selectedFile = selectedFiles.get(selectedIndex - 1);
		long fileSize = FileObjectUtils.getSize2(selectedFile);
		if (fileSize < totalSize)
			return 0;
		long percent = fileSize * 1000 / totalSize;
		long elapsedTime = System.currentTimeMillis() - startTime;
		percent = (elapsedTime) * 100 / percent;
		if (percent > 100)
			return 100;
		return (int) percent;
	}

	/**
	 * Built once and cached; next() uses the progress bar created here, so this must run before
	 * iteration starts.
	 */
	final JPanel createProgressPanel() {
		if (panel != null)
			return panel;
		JLabel statusLabel = new JLabel(buildStatusText());
		progressBar = new DoubleProgressBar();
		progressBar.setString(computeProgress() + " %");
		progressBar.setStringPainted(true);
		JToggleButton pauseButton = new JToggleButton();
		IconFontSwing.decorateButton(pauseButton, GoogleMaterialDesignIcons.PAUSE_CIRCLE_FILLED,
			Theme.buildTheme(12.0f, pauseButton.getForeground()));
		pauseButton.setHideActionText(true);
		pauseButton.addActionListener(e -> paused = !paused);
		JButton cancelButton = IconFontSwing.buildButton(GoogleMaterialDesignIcons.CANCEL,
			Theme.buildTheme(12.0f, pauseButton.getForeground()));
		cancelButton.setHideActionText(true);
		// Clearing paused as well as setting cancelled lets an iterator sleeping in hasNext wake
		// up and stop.
		cancelButton.addActionListener(e -> {
			cancelButton.setEnabled(false);
			pauseButton.setEnabled(false);
			this.cancelled = true;
			this.paused = false;
			progressBar.setString("...");
		});
		panel = new JPanel(new MigLayout());
		panel.add(new JLabel(operationName), "span, wrap");
		panel.add(statusLabel, "span, growx, pushx, wrap");
		panel.add(progressBar, "growx, pushx");
		panel.add(pauseButton);
		panel.add(cancelButton, "wrap");
		// Every 100 ms the status text, percentage and secondary estimate are redrawn; the
		// estimate shows only when more than one file is selected and the clock has started.
		Timer timer = new Timer(100, e -> {
			statusLabel.setText(buildStatusText());
			int progress = computeProgress();
			progressBar.setString(progress + " %");
			progressBar.setValue(progress);
			int estimateProgress = totalSize != 0 && startTime != 0 && selectedFiles.size() > 1
				? computeEstimatedProgress()
				: 0;
			progressBar.setSecondValue(estimateProgress);
			// Check if dialog needs to grow
			int preferredWidth = panel.getPreferredSize().width;
			int currentWidth = panel.getWidth();
			if (preferredWidth > currentWidth) {
				JInternalFrame dialog =
					(JInternalFrame) UIUtils.getParent(panel, JInternalFrame.class);
				if (dialog != null) {
					Point location = dialog.getLocation();
					dialog.pack();
					// The packed frame moves left by the width it gained so its right edge stays
					// put, unless that would push it past the left edge.
					int newX = location.x - (preferredWidth - currentWidth);
					if (newX >= 0) {
						dialog.setLocation(newX, location.y);
					}
				}
			} else {
				progressBar.repaint();
			}
			SwingWorker<?, ?> worker = (SwingWorker<?, ?>) getProperty("SwingWorker");
			if (cancelled || (worker != null && worker.isDone())) {
				((Timer) e.getSource()).stop();
			}
		});
		timer.start();
		return panel;
	}

	/**
	 * Review target file conflicts and ask the user if needed
	 * 
	 * @return true if there is no conflict or the user confirmed
	 */
	final boolean confirmMappings(Model model) throws IOException {
		// An unwritable target, or a failing check, ends with a message before any conflict is
		// looked for.
		if (target != null) {
			try {
				if (!target.isWriteable()) {
					DialogUtils.showMessage(model, "MappingNotWritable",
						new String[] {FileObjectNames.getDisplayName(target)});
					return false;
				}
			} catch (IOException e) {
				DialogUtils.showMessage(model, "MappingFailed", new String[] {operationName, e.getMessage()});
				return false;
			}
		}
		// Collect the pending files that exist
		Map<FileObject, FileObject> originalMappings = new LinkedHashMap<>();
		// Existing pending files are keyed with a null local file; the LinkedHashMap keeps the
		// order in which conflicts reach the dialog.
		for (FileObject targetObject : pendingFiles) {
			if (targetObject.exists()) {
				originalMappings.put(targetObject, null);
			}
		}
		// Collect the conflicting children of the selected files
		for (FileObject local : selectedFiles) {
			List<FileObject> remoteChildren = childLister.apply(local);
			for (FileObject remote : remoteChildren) {
				if (isConflicting(local, remote)) {
					// Each conflicting target-side child is keyed to the selected file it came
					// from.
					originalMappings.put(remote, local);
				}
			}
		}
		if (originalMappings.isEmpty()) { // No conflicts
			return true;
		}
		// Ask user about conflicts
		FilesConflictPanel panel = new FilesConflictPanel(model, originalMappings);
		boolean confirmed = WindowUtils.showDialog(model, panel);
		if (confirmed) {
			for (FileConflictPanel entry : panel.getEntries()) {
				FileObject targetFile = entry.getTargetFile();
				// A null target means skip: the local file leaves selectedFiles, and the null
				// mapping later makes getMappedChildren drop the remote.
				if (targetFile == null) {
					// No copy needed
					this.selectedFiles.remove(entry.getLocalFile());
				}
				this.addMapping(entry.getRemoteFile(), targetFile);
			}
		}
		return confirmed;
	}

	private static boolean isConflicting(FileObject localFile, FileObject remoteFile) throws IOException {
		// An existing target conflicts unless both sides are folders.
		if (remoteFile.exists() && !(FileObjectUtils.isDirectory(localFile) && FileObjectUtils.isDirectory(remoteFile))) {
			return true;
		}
		return false;
	}

	/**
	 * Resolve a target conflict just before writing a file
	 * 
	 * @return target file, or null on error
	 */
	final FileObject resolveTarget(Model model, FileObject local, FileObject remote) {
		// Remotes already in mappings were settled by confirmMappings and come back unchanged, as
		// do non-conflicting remotes and existing folders.
		if (mappings.containsKey(remote)) {
			return remote;
		}
		try {
			if (!isConflicting(local, remote))
				return remote;
			if (remote.getType() == FileType.FOLDER)
				return remote;
			FileObject[] target = new FileObject[1];
			// The dialog runs on the event thread while the worker blocks in invokeAndWait, taking
			// the answer from a one-slot array; any failure, including an interrupt, returns null.
			SwingUtilities.invokeAndWait(() -> {
				target[0] = FileConflictPanel.showConflictDialog(model, local, remote);
			});
			return target[0];
		} catch (Exception e) {
			return null; // Error
		}
	}

	private String buildStatusText() {
		if (selectedFiles.isEmpty() && pendingFiles.isEmpty())
			return "";
		int index, size;
		String relativeFileName;
		FileObject file;
		if (selectedFiles.isEmpty()) { // Use pending
			// Shows the file most recently handed out, or the first before iteration; pending
			// paths are relative to source, or to target when source is null.
			index = pendingIndex == 0 ? 0 : pendingIndex - 1;
			file = pendingFiles.get(index);
			relativeFileName =
				FileObjectNames.getRelativePath(file, source == null ? target : source);
			if (relativeFileName.equals(".") || relativeFileName.equals("/"))
				relativeFileName = FileObjectNames.getDisplayName(file);
			size = pendingFiles.size();
			// Names over 40 characters keep their first 5 and last 30 around "...", so a
			// 50-character path becomes 38 characters.
			if (relativeFileName.length() > 40) {
				relativeFileName = relativeFileName.substring(0,
					5) + "..." + relativeFileName.substring(relativeFileName.length() - 30);
			}
			return relativeFileName + " (" + (index + 1) + "/" + size + ")";
		}
		index = selectedIndex == 0 ? 0 : selectedIndex - 1;
		file = selectedFiles.get(index);
		relativeFileName = FileObjectNames.getRelativePath(file, source);
		size = selectedFiles.size();
		return relativeFileName + " (" + (index + 1) + "/" + size + ")";
	}

	public final void addFiles(boolean selected, FileObject... files) {
		if (selected) {
			selectedFiles.addAll(List.of(files));
		} else {
			pendingFiles.addAll(List.of(files));
		}
	}

	public final List<FileObject> getSelectedFiles() {
		// The live list is returned, so changes by callers alter what the iterator hands out.
		return selectedFiles;
	}

	public final List<FileObject> getPendingFiles() {
		return pendingFiles;
	}

	public final List<FileObject> getMappedChildren(FileObject localFile) {
		List<FileObject> children = childLister.apply(localFile);
		// A child is swapped for its mapping, followed one step further if that is mapped too;
		// with a→b and b→c, child a becomes c, and a null mapping drops the child.
		return children.stream().map(c -> {
			if (!mappings.containsKey(c)) {
				return c;
			}
			FileObject mapped = mappings.get(c);
			if (!mappings.containsKey(mapped)) {
				return mapped;
			}
			return mappings.get(mapped);
		}).filter(Objects::nonNull).collect(Collectors.toList());
	}

	public final void addMapping(FileObject origin, FileObject mapping) {
		mappings.put(origin, mapping);
	}

	public final FileObject getFirstMappedChild(FileObject localFile) {
		List<FileObject> children = getMappedChildren(localFile);
		return children.isEmpty() ? null : children.get(0);
	}

	public final void setChildLister(UnsafeFunction<FileObject, List<FileObject>> childLister) {
		this.childLister = childLister;
	}

	public final void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public final Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Build a key for the operation time from the operation name and the source and target volumes.
	 */
	public final String buildCacheKey() {
		// A "Copy" operation yields "FileOperationTime1s.Copy#" plus the source and target volume
		// keys joined by "#".
		String cacheKey = new StringBuilder("FileOperationTime1s.").append(operationName).append("#")
			.append(FileObjectNames.getVolumeKey(source)).append("#")
			.append(FileObjectNames.getVolumeKey(target)).toString();
		return cacheKey;
	}

	@Override
	public final Iterator<FileObject> iterator() {
		return new FileQueueIterator();
	}

	final class FileQueueIterator implements Iterator<FileObject> {

		private FileQueue owner;

		FileQueueIterator() {
			this.owner = FileQueue.this;
		}

		@Override
		public final boolean hasNext() {
			// Polls every 250 ms while paused; interrupts are ignored, so only unpausing or
			// cancelling ends the wait.
			while (owner.paused) {
				try {
					Thread.sleep(250); // Wait the user unpauses or cancels
				} catch (InterruptedException e) {
					// Ignore
				}
			}
			if (owner.cancelled)
				return false;
			// Pending files count only when nothing is selected, matching the choice made in
			// next().
			if (owner.selectedFiles.isEmpty()) {
				if (owner.pendingIndex < owner.pendingFiles.size()) {
					return true;
				}
				return false;
			}
			if (owner.selectedIndex < owner.selectedFiles.size()) {
				return true;
			}
			return false;
		}

		@Override
		public final FileObject next() {
			// Clears the secondary bar for the new file, which needs the bar from
			// createProgressPanel.
			owner.progressBar.setSecondValue(0); // Reset estimated progress to 0
			FileObject file;
			if (owner.selectedFiles.isEmpty()) { // Use pending
				file = owner.pendingFiles.get(owner.pendingIndex);
				owner.pendingIndex++;
				return file;
			}
			file = owner.selectedFiles.get(owner.selectedIndex);
			owner.selectedIndex++;
			// Only selected files restart the estimate clock.
			owner.startTime = System.currentTimeMillis();
			return file;
		}
	}
}
