/*
 * Copies a file or folder, chosen from a templates directory shown in a tree dialog, into the
 * target directory under the template's base name. perform finds the templates directory and
 * displays it through TemplateTreeModel. It then queues the selected node with a child lister that
 * maps it to the single new file in the target. archiveEntry copies the template into that mapped
 * file or folder.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.directorytree.FileTreeCellRenderer;
import com.quabelix.antcommander.plugins.directorytree.FileTreeModel;
import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

/**
 * Action creating a new file/folder from a template.
 * 
 */
public final class NewFromTemplateAction extends FileAction {
	
	/**
	 * Create file from template
	 * 
	 * @param model the MVC model
	 */
	public NewFromTemplateAction(Model model) {
		super(model, "NewFromTemplate", ActionTarget.CREATE_FILE);
	}

    @Override
    protected final boolean perform(ActionEvent event) throws Exception {
    	if (!checkDirectoryWritable() || isBookmarkForbidden()) {
            return false;
        }
    	// Looks for templates in this order: "templates" in the application directory, then
    	// "app/templates" there, and finally "templates" in the model's data directory.
    	File dir = new File(IOUtils.getAppDirectory(), "templates");
    	if (!dir.exists()) {
    		dir = new File(IOUtils.getAppDirectory(), "app" + File.separator + "templates");
    	}
    	if (!dir.exists()) {
    		// Use local appdata instead
    		dir = new File(IOUtils.getDataDirectory(getModel()), "templates");
    	}
    	FileObject root = VfsFileManager.toFileObject(dir);
    	TemplateTreeModel model = new TemplateTreeModel(root);
		JTree tree = new JTree(model);
		tree.setCellRenderer(new FileTreeCellRenderer(getModel()));
        JLabel label = new JLabel(getText("Header"));
        JPanel panel = new JPanel(new MigLayout());
        panel.add(label, "wrap");
        panel.add(new JScrollPane(tree), "grow, push, wrap");
    	boolean apply = WindowUtils.showDialog(this, panel);
        // A cancelled dialog or an empty selection leaves template null, and the action ends.
        FileObject template = apply && tree.getSelectionPath() != null ? (FileObject) tree.getSelectionPath().getLastPathComponent() : null;
        if (template == null) {
			return false;
		}
        FileQueue queue = new FileQueue();
    	queue.setSource(template.getParent());
		queue.addFiles(true, template);
		FileObject targetFolder = getTargetFile();
		queue.setTarget(targetFolder);
		// Only one file
		FileObject newFile = targetFolder.resolveFile(template.getName().getBaseName());
		// The lister ignores its argument and always returns the one new file, so
		// getFirstMappedChild in archiveEntry yields that file.
		queue.setChildLister(file -> List.of(newFile));
        return execute(queue);
    }

	@Override
	public final boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
		FileObject newFile = queue.getFirstMappedChild(file);
		if (newFile == null) {
			return false;
		}
		// A folder template is copied with EXCLUDE_SELF_SELECTOR, which copies everything below
		// the template folder but not the folder entry itself. A file template is copied whole.
		newFile.copyFrom(file, file.getType() == FileType.FOLDER ? FileSelectors.EXCLUDE_SELF_SELECTOR : FileSelectors.ALL_SELECTOR);
		return true;
	}
	
	/**
	 * FileTreeModel limiting the templates
	 * 
	 */
	@SuppressWarnings("serial")
	static final class TemplateTreeModel extends FileTreeModel {
		TemplateTreeModel(FileObject file) {
			// Files with the "properties" extension are hidden from the tree.
			super(file, f -> !f.getName().getExtension().equals("properties"));
		}
		@Override
		public final boolean isLeaf(Object node) {
			FileObject file = (FileObject) node;
			// Folders can be expanded unless their name ends with "+". A folder such as "Project+"
			// shows as a leaf, so it is picked as one template and copied whole.
			if (FileObjectUtils.isDirectory(file) && !file.getName().getBaseName().endsWith("+")) {
				return false;
			}
			return true;
		}
	}
	
}
