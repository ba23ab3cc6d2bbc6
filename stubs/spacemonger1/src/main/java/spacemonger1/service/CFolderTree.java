// Stand-in (stubs/spacemonger1): the folder tree with the size of every folder; files and folders
// below the settings' depth only count in their parent's size.
package spacemonger1.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

import spacemonger1.controller.Drive;
import spacemonger1.fs.FileSystems;

public final class CFolderTree {

    private final FileSystems fileSystems;
    private Folder root;

    public CFolderTree(FileSystems fileSystems) {
        this.fileSystems = fileSystems;
    }

    public void LoadTree(Drive drive) {
        root = load(drive.root(), new SettingsService().load().depth());
    }

    public Folder root() {
        return root;
    }

    private static Folder load(FileObject file, int depth) {
        Folder folder = new Folder(file);
        try {
            if (file.getType() == FileType.FILE) {
                folder.size = file.getContent().getSize();
            } else if (file.getType().hasChildren()) {
                for (FileObject child : file.getChildren()) {
                    Folder sub = load(child, depth - 1);
                    folder.size += sub.size;
                    if (depth > 0 && sub.size > 0) {
                        folder.children.add(sub);
                    }
                }
                folder.children.sort((a, b) -> Long.compare(b.size, a.size));
            }
        } catch (Exception e) {
            // Unreadable entries count as empty
        }
        return folder;
    }

    /** A folder or file of the tree. */
    public static final class Folder {
        public final FileObject path;
        public long size;
        public final List<Folder> children = new ArrayList<>();

        Folder(FileObject path) {
            this.path = path;
        }
    }
}
