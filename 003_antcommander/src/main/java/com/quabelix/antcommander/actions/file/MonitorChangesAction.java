/*
 * Opens a window that lists live changes to the chosen local files, newest first. finish converts
 * the request's selected file objects to java.io.File and hands them to IOUtils.monitorFiles with
 * three callbacks. Each callback pushes a ChangeEntry onto the top of an AdvancedList, and the
 * list is shown in a new frame whose closing closes the returned WatchService. ChangeCellRenderer
 * draws each entry as name, parent folder and time, with one icon per event kind. Double-clicking
 * an entry moves the action's panel to that file.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedList;
import com.quabelix.ui.components.table.AdvancedTableModel;
import com.quabelix.util.CollectionUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchService;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jiconfont.swing.IconFactory;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.local.LocalFile;

/**
 * Monitor changes happening to selected or local file(s).
 */
public final class MonitorChangesAction extends FileAction {

	/**
	 * ISO_LOCAL_TIME prints seconds and omits the fraction when it is zero, so the
	 * second-truncated times of ChangeEntry print as, for example, 14:05:09.
	 */
	private static final DateTimeFormatter timeFormatter = DateTimeFormatter.ISO_LOCAL_TIME;

	/**
	 * Monitor changes
	 */
	public MonitorChangesAction(Model model) {
		// The action works on the current selection and on local files.
		super(model, "MonitorChanges", ActionTarget.SELECTION, ActionTarget.LOCAL_FILE);
	}

	@Override
	protected boolean perform(ActionEvent ae) throws Exception {
		FileQueue request = createRequest();
		return execute(request);
	}

	@Override
	public boolean archiveEntry(FileObject archiveEntry, FileQueue request) throws IOException {
		// Answers true only when the archive entry is backed by the local file provider, since
		// only such files can be handed to the watch service as java.io.File.
		return archiveEntry instanceof LocalFile;
	}

	@Override
	public void finish(FileQueue request) {
		// Each selected file object becomes a java.io.File; these are the paths handed to the
		// watcher below.
		List<File> files = CollectionUtils.convert(request.getSelectedFiles(), object -> VfsFileManager.toLocalFile(object, false));
		AdvancedList list = new AdvancedList();
		JPanel panel = new JPanel(new BorderLayout());
		panel.setName("MonitorChanges");
		// The cast requires the action's SMALL_ICON to be an ImageIcon; any other Icon type throws
		// ClassCastException here.
		panel.putClientProperty("Window.Icon", ((ImageIcon) getValue(SMALL_ICON)).getImage());
		panel.putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
		panel.putClientProperty("Window.RememberPopupsPositionAndSize", Boolean.TRUE);
		list.setCellRenderer(new ChangeCellRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Double-click navigation: a directory table is cleared of selection and search text so
		// the file cannot be filtered out, then moved to the file's location. Other panels are
		// only moved there.
		EventUtils.onDoubleClick(list, event -> {
			ChangeEntry changeEntry = (ChangeEntry) list.getSelectedValue();
			if (changeEntry != null) {
				FileObject object = VfsFileManager.toFileObject(changeEntry.file);
				try {
					ViewPanel actionPanel = ActionUtils.getActionPanel(MonitorChangesAction.this);
					if (actionPanel instanceof DirectoryTablePanel) {
						DirectoryTablePanel tablePanel = (DirectoryTablePanel) actionPanel;
						tablePanel.getTable().clearSelection();
						tablePanel.getSearchField().setText("");
						tablePanel.getModel().resolveLocation(object);
						AdvancedTableModel tableModel = tablePanel.getTable().getTableModel();
						// Listen to changes in the source panel to select file(s)
						tableModel.addTableModelListener(new TableModelListener() {
							@Override
							public void tableChanged(TableModelEvent tme) {
								// Rows appear only once the new location has loaded, so selection
								// waits for a change event with a non-empty table; invokeLater
								// lets the model finish firing before the listener removes itself.
								if (tableModel.getRowCount() > 0) {
									SwingUtilities.invokeLater(() -> {
											tablePanel.selectFiles(new FileObject[] {object}, false);
											tableModel.removeTableModelListener(this); // Remove listener
									});
								}
							}
						});
					} else {
						// Panels other than the directory table are only moved to the file's
						// location, without selecting it.
						actionPanel.getModel().resolveLocation(object);
					}
				} catch (IllegalStateException e) {
					// Failures here are logged rather than shown, so a bad double-click leaves the
					// window open.
					LogManager.logError(e);
				}
			}
		});
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		// Index 0 keeps the newest change at the top; all three consumers differ only in the event
		// kind they record.
		Consumer<File> onModify = file -> list.getListModel().add(0, new ChangeEntry(file, StandardWatchEventKinds.ENTRY_MODIFY)); // Add at top
		Consumer<File> onAdd = file -> list.getListModel().add(0, new ChangeEntry(file, StandardWatchEventKinds.ENTRY_CREATE)); // Add at top
		Consumer<File> onDelete = file -> list.getListModel().add(0, new ChangeEntry(file, StandardWatchEventKinds.ENTRY_DELETE)); // Add at top
		try {
			// If the watcher cannot be created, the IOException skips the frame entirely and is
			// reported by the catch below.
			WatchService service = IOUtils.monitorFiles(files, onModify, onAdd, onDelete);
			JFrame frame = new JFrame();
			frame.setContentPane(panel);
			// The panel's client properties set earlier (icon, no OK/Cancel buttons, remembered
			// size and position) are consumed here.
			WindowUtils.applyWindowProperties(getModel(), frame, panel, ActionUtils.getActionPanel(this));
			// Stop watching when the window is closed
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					try {
						// Closing the service ends the monitoring tied to this window.
						service.close();
					} catch (IOException e) {
						LogManager.logError(e);
					}
				}
			});
			frame.setVisible(true);
		} catch (IOException ex) {
			LogManager.showError(getModel(), ex);
		}
	}

	/**
	 * One recorded change: the file, its watch event kind and the local time it was recorded,
	 * truncated to whole seconds.
	 */
	final class ChangeEntry {
		private File file;
		private WatchEvent.Kind kind;
		private LocalTime time;

		ChangeEntry(File file, WatchEvent.Kind kind) {
			this.file = file;
			this.kind = kind;
			this.time = LocalTime.now().truncatedTo(ChronoUnit.SECONDS);
		}
	}

	/**
	 * Renderer that reuses one panel of three stacked labels for every cell, following the usual
	 * Swing renderer pattern of returning the same component.
	 */
	final class ChangeCellRenderer extends DefaultListCellRenderer {

		private JPanel panel = new JPanel(new MigLayout());
		private JLabel nameLabel = new JLabel();
		private JLabel pathLabel;
		private JLabel timeLabel;

		private Icon modifiedIcon;
		private Icon addedIcon;
		private Icon deletedIcon;

		ChangeCellRenderer() {
			FontUtils.resizeFont(nameLabel, 2f);
			pathLabel = new JLabel();
			pathLabel.setBorder(null);
			timeLabel = new JLabel();
			timeLabel.setBorder(null);
			panel.add(nameLabel, "wrap 0");
			panel.add(pathLabel, "wrap 0");
			panel.add(timeLabel, "wrap 0");

			modifiedIcon = IconFactory.buildFontIcon("FontAwesome5.SQUARE|32,GoogleMaterialDesignIcons.AUTORENEW|Middle;16;bold");
			addedIcon = IconFactory.buildFontIcon("FontAwesome5.PLUS_SQUARE|32");
			deletedIcon = IconFactory.buildFontIcon("FontAwesome5.MINUS_SQUARE|32");
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass call is used only to obtain the list's selection and focus background
			// and border, which are copied onto the panel.
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			panel.setBackground(label.getBackground());
			panel.setBorder(label.getBorder());
			ChangeEntry changeEntry = (ChangeEntry) value;
			nameLabel.setText(changeEntry.file.getName());
			// Kinds are compared by identity against the StandardWatchEventKinds constants;
			// entries are only ever built with these three kinds.
			if (changeEntry.kind == StandardWatchEventKinds.ENTRY_MODIFY) {
				panel.setToolTipText("Modified");
				nameLabel.setIcon(modifiedIcon);
			} else if (changeEntry.kind == StandardWatchEventKinds.ENTRY_CREATE) {
				panel.setToolTipText("Added");
				nameLabel.setIcon(addedIcon);
			} else if (changeEntry.kind == StandardWatchEventKinds.ENTRY_DELETE) {
				panel.setToolTipText("Deleted");
				nameLabel.setIcon(deletedIcon);
			}
			pathLabel.setText(changeEntry.file.getParent());
			timeLabel.setText("at " + timeFormatter.format(changeEntry.time));
			return panel;
		}
	}
}
