/*
 * Shows the root folders from VfsFileManager in a single-selection list, with the first entry
 * preselected. A double click acts like pressing OK, and closeWindow returns the selected root.
 * The renderer labels each row with the platform's display name and icon, and repaints a row when
 * its icon finishes loading.
 */
package com.quabelix.antcommander.dialogs;

import com.quabelix.antcommander.browse.BaseDialogPanel;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.IconProvider;
import com.quabelix.antcommander.store.FileIcon;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.vfs2.FileObject;

/**
 * Dialog showing the list of root folders.
 */
public final class RootsDialog extends BaseDialogPanel {

	private JList list;
	private FileSystemView fileSystemView;

	public RootsDialog(Model model) {
		super(model, "Roots");
		list = new JList();
		list.setCellRenderer(new RootCellRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		RootListModel listModel = new RootListModel();
		listModel.addAll(VfsFileManager.listRootFolders());
		list.setModel(listModel);
		// Turns a double click into an "OK" action event for the dialog's own actionPerformed,
		// confirming with the clicked row selected.
		EventUtils.onDoubleClick(list, e -> actionPerformed(new ActionEvent(e.getSource(), e.getID() + 1, "OK")));
		if (listModel.getSize() > 0) {
			list.setSelectedIndex(0);
		}
		setLayout(new BorderLayout());
		add(new JScrollPane(list), BorderLayout.CENTER);
		add(createButtonBar(null), BorderLayout.SOUTH);
		putClientProperty("Window.RememberPopupsPositionAndSize", Boolean.FALSE);
	}

	public final FileObject closeWindow() {
		return (FileObject) list.getSelectedValue();
	}

	@SuppressWarnings("serial")
	final class RootListModel extends DefaultListModel<FileObject> {
		/**
		 * Fires a change for just one row so the list repaints it.
		 */
		public final void refreshItem(int index) {
			fireContentsChanged(this, index, index);
		}
	}

	final class RootCellRenderer extends DefaultListCellRenderer {

		@Override
		public final Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			FileObject root = (FileObject) value;
			File systemRoot = VfsFileManager.toLocalFile(root, false);
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			Icon icon = IconProvider.getInstance().getIcon(root);
			if (icon instanceof FileIcon) {
				((FileIcon) icon).whenIconReady((i) -> ((RootListModel) list.getModel()).refreshItem(index));
			}
			label.setIcon(icon);
			// Created on first render and then reused by every later cell.
			if (fileSystemView == null) {
				fileSystemView = FileSystemView.getFileSystemView();
			}
			String caption = fileSystemView.getSystemDisplayName(systemRoot);
			if (caption == null || caption.equals("")) {
				// When the system gives no display name, the file name is used, and the absolute
				// path is used if that is empty too.
				caption = systemRoot.getName();
				// For C:
				if (caption.equals("")) {
					caption = systemRoot.getAbsolutePath();
				}
			}
			label.setText(caption);
			return label;
		}
	}
}
